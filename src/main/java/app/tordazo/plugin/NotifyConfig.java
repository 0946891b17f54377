/*
 * Reads the notifications section of the plugin configuration into immutable values: three flags
 * and at most MAX_TOPICS validated topics. A flag of the wrong type falls back to its default with
 * a warning. Each topic is validated on its own, and a bad one is dropped with a warning that
 * names the failing field, while the rest load. find gives the lookup by exact id that the command
 * code relies on.
 */
package app.tordazo.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class NotifyConfig {

    /**
     * Valid, distinct topics beyond the tenth are ignored.
     */
    public static final int MAX_TOPICS = 10;

    private static final int MAX_NAME_LENGTH = 40;
    private static final int MAX_DESCRIPTION_LENGTH = 100;
    private static final int MAX_PER_DAY = 99;
    /**
     * Lower-case letters, digits and '-', 1 to 24 long. An id such as "Events" is rejected, which
     * fits find callers that lowercase their input first.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9-]{1,24}");

    /**
     * These match command words of /tordazo notify, so a topic id can never be mistaken for a
     * subcommand.
     */
    private static final Set<String> RESERVED_IDS =
            new HashSet<String>(Arrays.asList("personal", "player", "link", "rotate"));

    public final boolean enabled;

    public final List<Topic> topics;

    public final boolean personal;

    public final boolean skipIfOnline;

    public static class Topic {

        public final String id;

        public final String name;

        public final String description;

        /**
         * The empty string stands for no permission; restricted() is true for any other value.
         */
        public final String permission;

        public final int maxPerDay;

        /**
         * True when the entry has no "listed" key.
         */
        public final boolean listed;

        Topic(String id, String name, String description, String permission,
                int maxPerDay, boolean listed) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.permission = permission;
            this.maxPerDay = maxPerDay;
            this.listed = listed;
        }

        public boolean restricted() {
            return !permission.isEmpty();
        }
    }

    /**
     * Defaults when a key is missing or invalid: enabled false, personal false and skip-if-online
     * true.
     */
    public NotifyConfig(PluginConfig.ConfigSource source, Logger logger) {
        this.enabled = readFlag(source, "notifications.enabled", false, logger);
        this.topics = readTopics(source, logger);
        this.personal = readFlag(source, "notifications.personal", false, logger);
        this.skipIfOnline = readFlag(source, "notifications.skip-if-online", true, logger);
    }

    /**
     * Exact, case-sensitive comparison over the list; returns null when no topic has the id.
     */
    public Topic find(String id) {
        for (Topic t : topics) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Only a real Boolean is accepted. A quoted "true" or the number 1 logs a warning and returns
     * the fallback.
     */
    private static boolean readFlag(PluginConfig.ConfigSource source, String path,
            boolean fallback, Logger logger) {
        Object v = source.get(path);
        if (v == null) {
            return fallback;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        logger.warning("[TordaZo] config '" + path + "' must be true or false, got '" + v
                + "' - using default " + fallback);
        return fallback;
    }

    /**
     * Entries are filtered in order: invalid entries are skipped, then repeated ids, and then the
     * cap applies. Dropped entries therefore never use one of the MAX_TOPICS slots, and reading
     * stops at the eleventh valid, distinct topic.
     */
    private static List<Topic> readTopics(PluginConfig.ConfigSource source, Logger logger) {
        Object v = source.get("notifications.topics");
        if (v == null) {
            return Collections.emptyList();
        }
        if (!(v instanceof List)) {
            logger.warning("[TordaZo] config 'notifications.topics' must be a list - "
                    + "using default (empty)");
            return Collections.emptyList();
        }
        List<Topic> out = new ArrayList<Topic>();
        Set<String> seenIds = new HashSet<String>();
        for (Object item : (List<?>) v) {
            Topic topic = readTopic(item, logger);
            if (topic == null) {
                continue;
            }
            if (!seenIds.add(topic.id)) {
                logger.warning("[TordaZo] duplicate notification topic id '" + topic.id
                        + "' dropped");
                continue;
            }
            if (out.size() >= MAX_TOPICS) {
                logger.warning("[TordaZo] more than " + MAX_TOPICS
                        + " notification topics configured, the rest are ignored");
                break;
            }
            out.add(topic);
        }
        // Wrapped so that callers holding this config cannot change its topic list.
        return Collections.unmodifiableList(out);
    }

    /**
     * Checks the fields in order and drops the whole topic at the first failure. {id: "events",
     * name: "Events", max-per-day: 5} loads with an empty description, no permission and listed
     * true.
     */
    private static Topic readTopic(Object item, Logger logger) {
        if (!(item instanceof Map)) {
            logger.warning("[TordaZo] notification topic '" + item
                    + "' has no fields, dropped");
            return null;
        }
        Map<?, ?> raw = (Map<?, ?>) item;

        Object id = raw.get("id");
        if (!(id instanceof String) || !ID.matcher((String) id).matches()
                || RESERVED_IDS.contains(id)) {
            logger.warning("[TordaZo] notification topic id '" + id + "' dropped: it must be "
                    + "1 to " + 24 + " of a-z, 0-9 and '-', and not one of " + RESERVED_IDS);
            return null;
        }

        String name = readText(raw.get("name"), 1, MAX_NAME_LENGTH);
        if (name == null) {
            return drop(id, "'name' must be 1 to " + MAX_NAME_LENGTH + " characters", logger);
        }

        Object rawDescription = raw.get("description");
        // A missing description counts as empty, which the minimum of 0 allows. A description of
        // another type, such as a number, still drops the topic.
        String description = readText(rawDescription == null ? "" : rawDescription,
                0, MAX_DESCRIPTION_LENGTH);
        if (description == null) {
            return drop(id, "'description' must be at most " + MAX_DESCRIPTION_LENGTH
                    + " characters", logger);
        }

        Object maxPerDay = raw.get("max-per-day");
        // Must be an Integer between 1 and MAX_PER_DAY inclusive; a quoted "5" or 5.0 is rejected.
        if (!(maxPerDay instanceof Integer) || (Integer) maxPerDay < 1
                || (Integer) maxPerDay > MAX_PER_DAY) {
            return drop(id, "'max-per-day' must be a number from 1 to " + MAX_PER_DAY, logger);
        }

        Object listed = raw.get("listed");
        if (listed != null && !(listed instanceof Boolean)) {
            return drop(id, "'listed' must be true or false", logger);
        }

        Object permission = raw.get("permission");
        if (permission != null && !(permission instanceof String)) {
            return drop(id, "'permission' must be a permission node in quotes", logger);
        }

        return new Topic((String) id, name, description,
                permission == null ? "" : (String) permission,
                (Integer) maxPerDay, listed == null || (Boolean) listed);
    }

    private static Topic drop(Object id, String reason, Logger logger) {
        logger.warning("[TordaZo] notification topic '" + id + "' dropped: " + reason);
        return null;
    }

    /**
     * Returns null for non-strings or a length outside [min, max]. Control characters are turned
     * into spaces before counting, so "A\tB" becomes "A B" of length 3. Length is counted in code
     * points, so a character outside the Basic Multilingual Plane counts once.
     */
    private static String readText(Object v, int min, int max) {
        if (!(v instanceof String)) {
            return null;
        }
        String s = (String) v;

        // Control characters become spaces; the length is counted in code points.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append(Character.isISOControl(c) ? ' ' : c);
        }
        int length = sb.codePointCount(0, sb.length());
        return (length < min || length > max) ? null : sb.toString();
    }
}
