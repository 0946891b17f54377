package app.tordazo.plugin;

/**
 * Compares dotted version numbers such as 1.2.10.
 */
final class Versions {

    private Versions() {}

    /**
     * True when {@code candidate} is a higher version than {@code current}, part by part, a
     * missing part counting as 0. A null or unreadable candidate is not newer; an unreadable
     * current version is older than any readable candidate.
     */
    static boolean isNewer(String candidate, String current) {
        int[] a = parse(candidate);
        if (a == null) {
            return false;
        }
        int[] b = parse(current);
        if (b == null) {
            return true;
        }
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    /** The numeric parts, ignoring a suffix such as "-SNAPSHOT"; null when unreadable. */
    private static int[] parse(String version) {
        if (version == null) {
            return null;
        }
        String[] parts = version.trim().split("-", 2)[0].split("\\.");
        int[] out = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                out[i] = Integer.parseInt(parts[i]);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return out;
    }
}
