package app.tordazo.plugin.api;

/**
 * Options for a notification: the default behaviour or {@link #always()}.
 */
public final class NotifyOptions {

    /**
     * The constructor is private, so these two shared instances are the only options that exist.
     */
    private static final NotifyOptions DEFAULTS = new NotifyOptions(false);
    private static final NotifyOptions ALWAYS = new NotifyOptions(true);

    private final boolean always;

    private NotifyOptions(boolean always) {
        this.always = always;
    }

    /** The default options. */
    public static NotifyOptions defaults() {
        return DEFAULTS;
    }

    /** Options with the {@code always} flag set. */
    public static NotifyOptions always() {
        return ALWAYS;
    }

    public boolean isAlways() {
        return always;
    }
}
