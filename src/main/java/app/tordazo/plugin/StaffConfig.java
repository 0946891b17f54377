/*
 * Reads the staff part of the plugin configuration: whether reports are on, a report cooldown, and
 * a list of staff-action templates. The constructor reads every value once. A null section yields
 * the defaults: reports on, a 30 second cooldown and no templates. parse checks each entry of
 * "staff-actions" in order, drops any entry that fails a rule with a logged warning, and stops
 * after MAX_TEMPLATES accepted entries.
 */
package app.tordazo.plugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

public class StaffConfig {

    /**
     * Counts accepted templates only; rejected entries do not use up the cap.
     */
    public static final int MAX_TEMPLATES = 10;
    /**
     * Length limit in characters on a template's command.
     */
    public static final int MAX_COMMAND_LENGTH = 100;

    private final boolean reports;
    private final int reportCooldownSeconds;
    private final List<Template> templates;

    /**
     * One configured staff action. target is "player" or "alert", and confirm is true unless the
     * config sets it to false.
     */
    public static class Template {
        public final String id;
        public final String label;
        public final String command;
        public final String target;
        public final boolean confirm;

        Template(final String id, final String label, final String command, final String target,
                final boolean confirm) {
            this.id = id;
            this.label = label;
            this.command = command;
            this.target = target;
            this.confirm = confirm;
        }
    }

    public StaffConfig(final ConfigurationSection section, final Logger logger) {
        // Reports are on when the section is null or the key is absent.
        this.reports = section == null || section.getBoolean("reports", true);
        // A negative cooldown is clamped, so -5 becomes 0.
        this.reportCooldownSeconds = section == null ? 30 : Math.max(0, section.getInt("report-cooldown-seconds", 30));
        this.templates = parse(section, logger);
    }

    public boolean reportsEnabled() {
        return this.reports;
    }

    public int reportCooldownSeconds() {
        return this.reportCooldownSeconds;
    }

    public List<Template> getTemplates() {
        return this.templates;
    }

    public static List<Template> parse(final ConfigurationSection section, final Logger logger) {
        final List<Template> out = new ArrayList<>();
        if (section == null) {
            return out;
        }
        final Set<String> seenIds = new HashSet<>();
        for (final Map<?, ?> raw : section.getMapList("staff-actions")) {
            // The check runs before the next entry is validated, so ten accepted entries followed
            // by any further entry, even an invalid one, log this warning.
            if (out.size() >= MAX_TEMPLATES) {
                logger.warning("[TordaZo] more than " + MAX_TEMPLATES + " staff-actions configured, the rest are ignored");
                break;
            }
            final Object idO = raw.get("id");
            final Object cmdO = raw.get("command");
            if (!(idO instanceof String) || ((String) idO).isEmpty() || !(cmdO instanceof String)) {
                logger.warning("[TordaZo] staff-action without id or command dropped");
                continue;
            }
            final String id = (String) idO;
            final String command = (String) cmdO;
            // An id is recorded before the later checks run, so an entry rejected below still
            // claims its id, and a later valid entry with that id is dropped as a duplicate.
            if (!seenIds.add(id)) {
                logger.warning("[TordaZo] duplicate staff-action id '" + id + "' dropped");
                continue;
            }
            // A command containing a CR or LF is rejected whole rather than trimmed.
            if (command.contains("\n") || command.contains("\r")) {
                logger.warning("[TordaZo] staff-action '" + id + "' has a newline in its command, dropped");
                continue;
            }
            // Commands must be written without a leading slash.
            if (command.startsWith("/")) {
                logger.warning("[TordaZo] staff-action '" + id + "' starts with '/', dropped");
                continue;
            }
            if (command.length() > MAX_COMMAND_LENGTH) {
                logger.warning("[TordaZo] staff-action '" + id + "' command is longer than "
                        + MAX_COMMAND_LENGTH + " characters, dropped");
                continue;
            }
            // The label falls back to the id when it is missing or not a string.
            final String label = raw.get("label") instanceof String ? (String) raw.get("label") : id;
            final Object targetO = raw.get("target");
            // The target defaults to "player", and the comparison is case-sensitive, so "Player"
            // is dropped.
            final String target = targetO instanceof String ? (String) targetO : "player";
            if (!target.equals("player") && !target.equals("alert")) {
                logger.warning("[TordaZo] staff-action '" + id + "' has unknown target '" + target + "', dropped");
                continue;
            }
            // Only a real boolean false turns confirmation off; a string "false" or any other
            // non-boolean leaves it true.
            final boolean confirm =
                    !(raw.get("confirm") instanceof Boolean) || (Boolean) raw.get("confirm");
            out.add(new Template(id, label, command, target, confirm));
        }
        return out;
    }
}
