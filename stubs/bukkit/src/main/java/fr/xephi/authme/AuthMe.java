// Stand-in for the AuthMe login plugin, not the real thing: the console server enables it when started
// with --authme, so that a plugin named AuthMe is installed and enabled.
package fr.xephi.authme;

import org.bukkit.plugin.java.JavaPlugin;

/** The login plugin's main class. */
public class AuthMe extends JavaPlugin {
}
