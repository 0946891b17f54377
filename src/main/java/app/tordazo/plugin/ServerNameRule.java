/*
 * Validates a candidate server name and returns either the NFC-normalised name or a reason for the
 * player. check runs its tests in a fixed order: colour codes, line breaks, characters outside the
 * BMP or control characters, length, spacing, then the per-character classes and the letter
 * requirement. The first failing test decides the message.
 */
package app.tordazo.plugin;

import java.text.Normalizer;

/**
 * The rules a server name has to follow before the plugin will send it, so the
 * failure happens under the moderator's eyes.
 */
final class ServerNameRule {

    /**
     * The bounds count Unicode code points of the normalised name, not chars: an e followed by a
     * combining acute becomes one code point after NFC.
     */
    static final int MIN_CODE_POINTS = 2;
    static final int MAX_CODE_POINTS = 32;

    /**
     * The only punctuation a server name may contain, beyond spaces, letters,
     * digits and combining marks.
     */
    private static final String ALLOWED_PUNCTUATION = ".-_'&!:+(),|";

    /**
     * The characters that, after {@code &}, make a colour or formatting code.
     */
    private static final String CODE_CHARS = "0123456789abcdefklmnorx#";

    /** The outcome of validating a candidate name. */
    static final class Result {
        /** The accepted name, in the normalised form worth storing, or null. */
        final String name;
        /** Why it was refused, or null when it was not. */
        final String reason;

        private Result(String name, String reason) {
            this.name = name;
            this.reason = reason;
        }

        /**
         * The name field alone decides success; reason is set exactly when name is null.
         */
        boolean ok() {
            return name != null;
        }
    }

    private ServerNameRule() {}

    /** Validates {@code raw}, which is the whole argument line as the player typed it. */
    static Result check(String raw) {
        // A null input gets the length message, as if it were empty.
        if (raw == null) return bad("use " + MIN_CODE_POINTS + " to " + MAX_CODE_POINTS + " characters");
        // Stored in normalised (NFC) form.
        String name = Normalizer.normalize(raw, Normalizer.Form.NFC);

        // Reject colour codes before the character loop so the message is
        // about colours.
        if (name.indexOf('\u00A7') >= 0 || hasColourAmpersand(name)) {
            return bad("names cannot contain colour codes (§ or &6)");
        }
        // The two literal characters backslash and n are refused as well as real line breaks.
        if (name.indexOf('\n') >= 0 || name.indexOf('\r') >= 0 || name.contains("\\n")) {
            return bad("names cannot span several lines");
        }

        // Counted here but only checked after the loop, so an over-long name full of emoji gets
        // the emoji message.
        int codePoints = name.codePointCount(0, name.length());
        // Any code point above U+FFFF is refused in this loop, and so is a control character such
        // as a tab.
        for (int i = 0; i < name.length(); ) {
            int cp = name.codePointAt(i);
            i += Character.charCount(cp);
            // Anything above the BMP (emoji and most special glyphs) is
            // excluded outright.
            if (cp > 0xFFFF) return bad("emoji and other special symbols are not allowed");
            if (Character.isISOControl(cp)) return bad("control characters are not allowed");
        }

        if (codePoints < MIN_CODE_POINTS || codePoints > MAX_CODE_POINTS) {
            return bad("use " + MIN_CODE_POINTS + " to " + MAX_CODE_POINTS + " characters");
        }
        // Example: " Spawn", "Spawn " and "My  Server" are all refused here.
        if (name.startsWith(" ") || name.endsWith(" ") || name.contains("  ")) {
            return bad("leading, trailing or double spaces are not allowed");
        }

        // Per code point, with letters of any script allowed.
        boolean hasLetter = false;
        for (int i = 0; i < name.length(); ) {
            int cp = name.codePointAt(i);
            i += Character.charCount(cp);
            // Character.isLetter accepts letters of any script, so a Cyrillic or CJK name passes.
            if (Character.isLetter(cp)) {
                hasLetter = true;
            } else if (cp == ' ' || isMark(cp)) {
                // Spaces and combining marks are fine.
            } else if (Character.getType(cp) == Character.DECIMAL_DIGIT_NUMBER
                        || ALLOWED_PUNCTUATION.indexOf(cp) >= 0) {
                // Decimal digits and the small name punctuation.
            } else {
                // Anything else, e.g. '#', '/' or '@', ends the check with the punctuation list as
                // the reason.
                return bad("allowed punctuation is . - _ ' & ! : + ( ) | ,");
            }
        }
        // Example: "123" or "--" passes every earlier test but is refused here.
        if (!hasLetter) return bad("include at least one letter");
        return new Result(name, null);
    }

    /**
     * {@code &} followed by a code character is the shape of a colour or
     * formatting code.
     */
    private static boolean hasColourAmpersand(String name) {
        // Stops one short of the end, so a trailing & is allowed, and the next char is
        // lower-cased, so &A and &a both count. Example: "Gold&Co" is refused because c follows
        // the &, while "Tom & Jerry" passes because a space follows.
        for (int i = 0; i + 1 < name.length(); i++) {
            if (name.charAt(i) == '&'
                    && CODE_CHARS.indexOf(Character.toLowerCase(name.charAt(i + 1))) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Covers all three Unicode mark categories, so accents that NFC cannot compose still pass.
     */
    private static boolean isMark(int cp) {
        int type = Character.getType(cp);
        return type == Character.NON_SPACING_MARK
                || type == Character.COMBINING_SPACING_MARK
                || type == Character.ENCLOSING_MARK;
    }

    private static Result bad(String reason) {
        return new Result(null, reason);
    }
}
