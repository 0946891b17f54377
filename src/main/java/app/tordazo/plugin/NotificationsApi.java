package app.tordazo.plugin;

import app.tordazo.plugin.api.NotifyOptions;
import app.tordazo.plugin.api.TordaZoNotifications;

import java.time.Instant;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * The notifications service other plugins get from the ServicesManager.
 */
class NotificationsApi implements TordaZoNotifications {

    private final NotifyService service;
    private final SubscribeCommand subscribe;

    NotificationsApi(NotifyService service, SubscribeCommand subscribe) {
        this.service = service;
        this.subscribe = subscribe;
    }

    @Override
    public void notifyTopic(String topicId, String message) {
        service.sendTopic(topicId, message);
    }

    @Override
    public void notifyPlayer(UUID playerId, String message) {
        service.sendPlayer(playerId, message, false);
    }

    @Override
    public void notifyPlayer(UUID playerId, String message, NotifyOptions options) {
        service.sendPlayer(playerId, message, options.isAlways());
    }

    @Override
    public void notifyPlayerAt(UUID playerId, String message, Instant due) {
        service.schedulePlayer(playerId, message, due.getEpochSecond(), null);
    }

    @Override
    public void notifyPlayerAt(UUID playerId, String message, Instant due, String noticeTopic) {
        service.schedulePlayer(playerId, message, due.getEpochSecond(), noticeTopic);
    }

    @Override
    public void offerSubscription(Player player, String topicId) {
        subscribe.offer(player, topicId);
    }
}
