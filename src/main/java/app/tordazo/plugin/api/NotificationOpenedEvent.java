package app.tordazo.plugin.api;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a player opens a notification in the TordaZo app. Subscribe like
 * any Bukkit event:
 *
 * <pre>{@code
 * @EventHandler
 * public void onOpen(NotificationOpenedEvent e) {
 *     if ("territory".equals(e.getKind())) { ... }
 * }
 * }</pre>
 */
public class NotificationOpenedEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String mid;
    private final String kind;
    private final String topicId;

    /**
     * @param player  the player who opened the notification
     * @param mid     the notification's id
     * @param kind    the notification category
     * @param topicId the notice topic of the notification
     */
    public NotificationOpenedEvent(Player player, String mid, String kind, String topicId) {
        // The implicit no-arg Event constructor makes this a synchronous event, so it has to be
        // fired from the main server thread.
        this.player = player;
        this.mid = mid;
        this.kind = kind;
        this.topicId = topicId;
    }

    /** The player who opened the notification. */
    public Player getPlayer() { return player; }

    /** The notification's id. */
    public String getMid() { return mid; }

    /** The notification category. */
    public String getKind() { return kind; }

    /** The notice topic of the notification. */
    public String getTopicId() { return topicId; }

    public HandlerList getHandlers() { return HANDLERS; }

    /**
     * Bukkit finds this static method by reflection when registering listeners; it must return the
     * same list as getHandlers().
     */
    public static HandlerList getHandlerList() { return HANDLERS; }
}
