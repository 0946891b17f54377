/*
 * Decides whether a listed server is missing its name, and turns that into a warning for given
 * recipients and a line for the status command. listing, name and source are suppliers evaluated
 * on each call, so the reminder follows config and name changes without being rebuilt.
 */
package app.tordazo.plugin;

import java.util.Collection;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.bukkit.command.CommandSender;

/**
 * Reminds about a missing server name: a server meant to be listed is not in
 * the TordaZo app until it has one.
 */
class NameReminder {

    private final BooleanSupplier listing;
    private final Supplier<String> name;
    private final Supplier<String> source;

    NameReminder(BooleanSupplier listing, Supplier<String> name, Supplier<String> source) {
        this.listing = listing;
        this.name = name;
        this.source = source;
    }

    /** True when a listed server has no name and is therefore not in the app yet. */
    boolean needed() {
        // A server with listing off is never reminded, even without a name.
        return listing.getAsBoolean() && name.get() == null;
    }

    /**
     * Tells the recipients how to set a name. Silent once the server has one,
     * or once it is not meant to be listed at all.
     */
    void remind(Collection<? extends CommandSender> to) {
        if (!needed()) return;
        // Every recipient gets the same warning; an empty collection sends nothing.
        for (CommandSender recipient : to) {
            Msg.warn(recipient, "This server has no name, so it is not listed in the TordaZo app."
                    + " Run /tordazo name <text> to set one, or set listing: false in config.yml to stop this reminder.");
        }
    }

    /**
     * The current name and where it comes from for {@code /tordazo status},
     * or, when none is set, whether that keeps the server off the listing.
     */
    String statusText() {
        String current = name.get();
        if (current != null) {
            // Any source other than "config" is shown as set with the command.
            return current + ("config".equals(source.get()) ? " (config.yml)" : " (/tordazo name)");
        }
        return listing.getAsBoolean()
                ? "not set - the server is not listed, run /tordazo name <text>"
                : "not set (listing is off)";
    }
}
