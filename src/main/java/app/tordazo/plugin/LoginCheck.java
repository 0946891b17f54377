package app.tordazo.plugin;

import fr.xephi.authme.api.v3.AuthMeApi;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Asks the login plugin (AuthMe), when one is installed, whether a player has logged in.
 */
class LoginCheck {

    /** True when AuthMe is installed and enabled. */
    boolean hasHook() {
        Plugin authMe = Bukkit.getPluginManager().getPlugin("AuthMe");
        return authMe != null && authMe.isEnabled();
    }

    /** True when AuthMe says the player has logged in; call only with {@link #hasHook()}. */
    boolean isLoggedIn(Player player) {
        return AuthMeApi.getInstance().isAuthenticated(player);
    }
}
