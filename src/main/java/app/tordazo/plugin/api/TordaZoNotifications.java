package app.tordazo.plugin.api;

import java.time.Instant;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Outbound notifications: deliver a message through the player's TordaZo
 * client (phone) instead of a Minecraft chat line.
 */
public interface TordaZoNotifications {

    /**
     * Publish {@code message} on the named topic.
     *
     * @param topicId the topic id
     * @param message the text to deliver
     */
    void notifyTopic(String topicId, String message);

    /**
     * Send a message to {@code playerId}.
     *
     * @param playerId the player's UUID
     * @param message  the text to deliver
     */
    void notifyPlayer(UUID playerId, String message);

    /**
     * Send {@code message} to the given player with explicit options.
     *
     * @param playerId the player to notify
     * @param message  the text to deliver
     * @param options  the notification options
     */
    void notifyPlayer(UUID playerId, String message, NotifyOptions options);

    /**
     * Send {@code message} to the given player at a given time.
     *
     * @param playerId the player's UUID
     * @param message  the text to deliver
     * @param due      the time of the notification
     */
    void notifyPlayerAt(UUID playerId, String message, Instant due);

    /**
     * Send {@code message} to the given player at a given time through a notice topic.
     *
     * @param playerId    the player's UUID
     * @param message     the text to deliver
     * @param due         the time of the notification
     * @param noticeTopic the notice-topic id
     */
    void notifyPlayerAt(UUID playerId, String message, Instant due, String noticeTopic);

    /**
     * Offer the player a subscription to {@code topicId}.
     *
     * @param player   the player to offer the subscription to
     * @param topicId  the topic id
     */
    void offerSubscription(Player player, String topicId);

}
