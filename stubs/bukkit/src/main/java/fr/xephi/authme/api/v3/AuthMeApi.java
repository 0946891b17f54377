// Stand-in for the AuthMe API, not the real thing: only the members LoginCheck calls, and the
// forceLogin/forceLogout that the console server's "login <name>" and a quit use.
package fr.xephi.authme.api.v3;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/** Tells whether a player has logged in. */
public class AuthMeApi {
    private static final AuthMeApi INSTANCE = new AuthMeApi();

    private final Set<UUID> loggedIn = ConcurrentHashMap.newKeySet();

    public static AuthMeApi getInstance() {
        return INSTANCE;
    }

    public boolean isAuthenticated(Player player) {
        return loggedIn.contains(player.getUniqueId());
    }

    public void forceLogin(Player player) {
        loggedIn.add(player.getUniqueId());
    }

    public void forceLogout(Player player) {
        loggedIn.remove(player.getUniqueId());
    }
}
