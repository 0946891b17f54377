/*
 * Holds the player- and staff-facing text for phone notifications and the helpers that send it
 * through the Msg levels (ok, warn, error, detail). Send results and backend or link error codes
 * are turned into one line each, with reason translating backend codes. Links and subscribe rows
 * are sent as clickable chat components to players and as plain text to every other sender.
 * Epoch-second times are shown in server-local time by time.
 */
package app.tordazo.plugin;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Every message the push-notifications feature shows a player or a staff member, in one
 * place.
 */
final class NotifyMessages {

    /**
     * Shown for DISABLED send outcomes and for three different link error codes, which all mean
     * the feature is off.
     */
    static final String FEATURE_OFF = "Phone notifications are not enabled on this server.";

    static final String NOT_VERIFIED = "This server is not verified with TordaZo yet (/tordazo verify).";
    static final String PAUSED = "Phone notifications are paused on this server right now.";
    static final String NOTHING = "This server has no phone notifications yet.";
    static final String LIST_HEADING = "Notifications you can get on your phone:";
    static final String LINK_FAILED = "Couldn't get a link right now. Try again in a minute.";
    static final String NETWORK = "Couldn't reach TordaZo. It will retry for a few minutes.";
    static final String BAD_DELAY = "Couldn't read that delay. Use days, hours and minutes in that order, "
            + "at most 30d: --in 90m, --in 24h, --in 1d12h.";
    static final String APPEAL_USAGE = "Usage: /tordazo appeal <text>. Explain what your server sends "
            + "and why. Don't include player names or other player data.";
    static final String APPEAL_SENT = "Appeal sent. You'll see the result in /tordazo status.";
    static final String ROTATE_WARNING = "This removes every phone subscription to this server. Players must "
            + "subscribe again. Type /tordazo notify rotate confirm to go ahead.";
    static final String ROTATE_DONE = "Notify secret replaced. Every subscription was removed.";
    static final String OFF_NOTICE = "Phone notifications are off for this server after a second pause. "
            + "Use /tordazo appeal <text> to ask for a review.";

    /**
     * All members are static, so no instance is ever made.
     */
    private NotifyMessages() {}

    /**
     * A pause always comes with the way out of it.
     */
    static String pauseNotice(long untilEpochSeconds) {
        // Longer form of pauseAlert; NotifyNotices logs this one and repeats it to admins who join
        // during the pause, so it carries the full explanation and the appeal command.
        return "Phone notifications are paused until " + time(untilEpochSeconds)
                + ": too many players reported them. They resume on their own with half the daily "
                + "limits for 30 days. Use /tordazo appeal <text> if you think this is wrong.";
    }

    /**
     * Shorter form of pauseNotice for the staff alert, with the same end time formatted by time.
     */
    static String pauseAlert(long untilEpochSeconds) {
        return "Phone notifications paused until " + time(untilEpochSeconds) + ": too many reports. "
                + "They resume with half limits for 30 days. /tordazo appeal <text> to contest.";
    }

    static void unknownTopic(CommandSender to, String id) {
        // The id is shown exactly as the sender typed it, and the message points to the full topic
        // list.
        Msg.error(to, "Unknown topic '" + id + "'. Type /tordazo subscribe to see the list.");
    }

    static void restricted(CommandSender to, String id) {
        // The id appears twice: once as the restricted topic and once inside the command players
        // use to get their single-use link.
        Msg.warn(to, "'" + id + "' is restricted: players get single-use links with /tordazo subscribe "
                + id + ".");
    }

    static void neverJoined(CommandSender to, String player) {
        Msg.error(to, player + " has never joined this server.");
    }

    /**
     * Tells the sender what became of a send: whether it happened, and if not, why.
     */
    static void outcome(CommandSender to, NotifyService.SendOutcome outcome, String topic,
                        String recipientName, String when) {
        // Each listed kind sends exactly one line; a kind not listed here falls to default and the
        // sender hears nothing.
        switch (outcome.kind) {
            case SENT:
                // A non-null topic marks a topic broadcast, so topic "events" gives "Sent to
                // events subscribers."; otherwise the send was personal and the recipient is
                // named.
                Msg.ok(to, topic != null ? "Sent to " + topic + " subscribers." : "Sent to " + recipientName + ".");
                break;
            case SCHEDULED:
                Msg.ok(to, "Scheduled for " + recipientName + " at " + when + ".");
                break;
            case NOT_ON_LIST:
                Msg.warn(to, recipientName + " has not asked for personal notifications.");
                break;
            case SKIPPED_ONLINE:
                Msg.warn(to, "Not pushed: " + recipientName + " is online (skip-if-online).");
                break;
            case NETWORK:
                Msg.warn(to, "Couldn't reach TordaZo. It will retry for a few minutes.");
                break;
            case NOT_VERIFIED:
                Msg.error(to, "This server is not verified with TordaZo yet (/tordazo verify).");
                break;
            case DISABLED:
                Msg.error(to, FEATURE_OFF);
                break;
            case EMPTY:
                notSent(to, "the text is empty");
                break;
            case TOO_LONG:
                notSent(to, "the text is too long");
                break;
            case UNKNOWN_TOPIC:
                // Passes a fixed code to reason so these local refusals read the same as the
                // backend's refusal with that code.
                notSent(to, reason("unknown_topic", topic, recipientName));
                break;
            case PERSONAL_OFF:
                notSent(to, reason("personal_disabled", topic, recipientName));
                break;
            case REFUSED:
                // The backend's own code is translated; a null code becomes "Not sent: error."
                notSent(to, reason(outcome.backendReason, topic, recipientName));
                break;
            default:
                break;
        }
    }

    /**
     * One line for a message that was not delivered.
     */
    static void notSent(CommandSender to, String reason) {
        Msg.error(to, "Not sent: " + reason + ".");
    }

    /**
     * Turns a backend reason code into text for the sender; unknown codes are shown as they are.
     */
    static String reason(String backendReason, String topicId, String player) {
        // A missing code still yields a readable line instead of printing "null".
        if (backendReason == null) {
            return "error";
        }
        // For example, code "topic_cap" with topicId "events" gives "events has used its
        // notifications for the last 24 hours"; an unlisted code such as "quota" is returned
        // unchanged.
        switch (backendReason) {
            case "topic_cap":
                return topicId + " has used its notifications for the last 24 hours";
            case "server_cap":
                return "the server has used its topic notifications for the last 24 hours";
            case "player_cap":
                return player + " has had the most personal notifications allowed for now";
            case "rate":
                return "too many personal notifications this hour, try again later";
            case "paused":
                return "notifications are paused";
            case "off":
                return "notifications are off";
            case "unknown_topic":
                return "unknown topic (wait for the next heartbeat after a config change, "
                        + "or run /tordazo status)";
            case "personal_disabled":
                return "personal notifications are off in config.yml";
            case "too_large":
                return "the text is too long";
            default:
                return backendReason;
        }
    }

    /**
     * Explains why a subscribe link could not be made.
     */
    static void linkError(CommandSender to, String errorCode, String topicId) {
        // errorCode must not be null, because a switch on a null String throws
        // NullPointerException; any unlisted code gets the generic LINK_FAILED retry message.
        switch (errorCode) {
            case "disabled":
            case "personal_disabled":
            case "off":
                Msg.error(to, FEATURE_OFF);
                break;
            case "paused":
                Msg.warn(to, PAUSED);
                break;
            case "not_verified":
                Msg.error(to, NOT_VERIFIED);
                break;
            case "unknown_topic":
                unknownTopic(to, topicId);
                break;
            default:
                Msg.error(to, LINK_FAILED);
                break;
        }
    }

    /**
     * Offer a link.
     *
     * <p>{@code subscribeTopic} is null for a personal offer and the topic id for a topic
     * offer; only the first sentence differs.
     */
    static void offer(CommandSender to, String subscribeTopic, boolean singleUse, String url) {
        // Msg.PREFIX and the white colour are legacy colour codes; clickable turns them into
        // components, and the fallback sends them as they are.
        String prompt = Msg.PREFIX + ChatColor.WHITE
                + (subscribeTopic == null
                        ? "Get your personal notifications on your phone"
                        : "Get " + subscribeTopic + " alerts on your phone")
                + " \u2192 ";
        // False means the sender is not a player or building or sending the component failed, so
        // the raw URL is printed after the prompt, which keeps the link usable from the console.
        if (!clickable(to, prompt, "[Open link]", ClickEvent.Action.OPEN_URL, url,
                "Opens a TordaZo page. On a PC it shows a QR code for your phone.")) {
            to.sendMessage(prompt + url);
        }
        // Only single-use links get this extra line about their one-time, 15-minute limit.
        if (singleUse) {
            Msg.detail(to, "Just for you: works once, for 15 minutes.");
        }
    }

    static void topicRow(CommandSender to, NotifyConfig.Topic topic) {
        // An empty description shows the name alone, so "Events" with "" gives "Events"; otherwise
        // "Events: Boss fights".
        row(to, topic.description.isEmpty() ? topic.name : topic.name + ": " + topic.description, topic.id);
    }

    static void personalRow(CommandSender to) {
        row(to, "Personal: vote reminders and messages for you", "personal");
    }

    private static void row(CommandSender to, String label, String id) {
        // The trailing space separates the label from the button or the fallback command.
        String prefix = ChatColor.GRAY + "\u2022 " + ChatColor.WHITE + label + " ";
        String command = "/tordazo subscribe " + id;
        // The hover text is the command itself, so players see what a click will run; without
        // components the command is printed in yellow to be typed by hand.
        if (!clickable(to, prefix, "[Get]", ClickEvent.Action.RUN_COMMAND, command, command)) {
            to.sendMessage(prefix + ChatColor.YELLOW + command);
        }
    }

    /**
     * Epoch seconds are multiplied by 1000 because Date takes milliseconds; a new formatter is
     * built on each call, so no formatter state is shared between threads.
     */
    static String time(long epochSeconds) {
        // Server-local time, not UTC.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(epochSeconds * 1000L));
    }

    /** Returns false where clickable components can't be sent, so the caller falls back to plain text. */
    static boolean clickable(CommandSender to, String prefix, String label,
                                     ClickEvent.Action action, String value, String hover) {
        // Only a Player has spigot().sendMessage for components; console and other senders take
        // the plain-text path.
        if (!(to instanceof Player)) {
            return false;
        }
        // Any Throwable, including errors from component classes the server lacks, returns false
        // so the caller still sends plain text.
        try {
            TextComponent button = new TextComponent(label);
            button.setColor(net.md_5.bungee.api.ChatColor.AQUA);
            button.setUnderlined(true);
            button.setClickEvent(new ClickEvent(action, value));
            button.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    TextComponent.fromLegacyText(hover)));

            // The prompt becomes components first and the button goes in the last slot, so it
            // appears right after the prompt on one chat line.
            BaseComponent[] parts = TextComponent.fromLegacyText(prefix);
            BaseComponent[] full = new BaseComponent[parts.length + 1];
            System.arraycopy(parts, 0, full, 0, parts.length);
            full[parts.length] = button;

            ((Player) to).spigot().sendMessage(full);
            // True only once the component message has been handed to the player.
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
