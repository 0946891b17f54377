package app.tordazo.plugin;

/**
 * Cleans free text before it is sent to the notifications backend:
 * <ul>
 *   <li>surrounding whitespace is trimmed;</li>
 *   <li>ISO control characters (newlines, tabs, escapes, ...) become plain
 *       spaces;</li>
 *   <li>the result is bounded in Unicode code points, so a surrogate pair is
 *       never cut in half.</li>
 * </ul>
 */
final class NotifyText {

    /** Default bound in code points. */
    static final int MAX_LENGTH = 200;

    private NotifyText() {
    }

    static String clean(String text) {
        return clean(text, MAX_LENGTH);
    }

    /** Cleans {@code text} and bounds it to {@code maxCodePoints} Unicode code points. */
    static String clean(String text, int maxCodePoints) {
        // Null comes back as "", which callers report as EMPTY.
        if (text == null) {
            return "";
        }
        String trimmed = text.trim();
        StringBuilder flattened = new StringBuilder(trimmed.length());
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            flattened.append(Character.isISOControl(c) ? ' ' : c);
        }

        String result = flattened.toString().trim();
        int codePoints = result.codePointCount(0, result.length());
        if (codePoints > maxCodePoints) {
            // Trimmed after the cut. With a bound of 5, "abcd efg" gives "abcd " and ends as
            // "abcd".
            result = result.substring(0, result.offsetByCodePoints(0, maxCodePoints)).trim();
        }
        return result;
    }
}
