package app.tordazo.plugin;

import java.util.Collection;
import java.util.function.Supplier;

import org.bukkit.entity.Player;

/**
 * Whether the server only admits premium accounts. Online mode is premium. An offline-mode server
 * behind an online-mode proxy is premium too: its players have version-4 UUIDs, while an
 * offline-mode player's UUID is version 3. The last answer seen with players online is kept, so it
 * holds while nobody is online.
 */
class PremiumDetector {

    private final NotifyStateFile state;
    private final Supplier<Collection<? extends Player>> online;

    PremiumDetector(NotifyStateFile state, Supplier<Collection<? extends Player>> online) {
        this.state = state;
        this.online = online;
    }

    boolean premium(boolean onlineMode) {
        if (onlineMode) {
            return true;
        }
        Collection<? extends Player> players = online.get();
        if (players.isEmpty()) {
            Boolean saved = state.premium();
            return saved != null && saved;
        }
        boolean premium = true;
        for (Player p : players) {
            premium &= p.getUniqueId().version() == 4;
        }
        if (!Boolean.valueOf(premium).equals(state.premium())) {
            state.setPremium(premium);
            state.flush();
        }
        return premium;
    }
}
