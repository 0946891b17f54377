/*
 * Handles the name subcommand. With no words it reports the current listing name and where it
 * comes from. Otherwise it joins the words, validates them with ServerNameRule, refuses when the
 * name comes from config.yml, saves the normalised name to ServerNameFile and triggers a
 * heartbeat. The name and its source come from suppliers read at the moment of the command.
 */
package app.tordazo.plugin;

import java.io.IOException;
import java.util.function.Supplier;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * {@code /tordazo name [text]}: gives the server its listing name without an
 * edit to {@code config.yml}.
 *
 * A value set in {@code config.yml} stays authoritative, so the command says
 * so instead of writing a name that never takes effect.
 */
class NameCommand implements CommandExecutor {

    /**
     * Both suppliers are read on each call; source is compared with "config" to decide whether
     * config.yml holds the name.
     */
    private final Supplier<String> currentName;
    private final Supplier<String> source;
    private final ServerNameFile file;
    private final Runnable sendHeartbeat;

    NameCommand(Supplier<String> currentName, Supplier<String> source, ServerNameFile file,
                Runnable sendHeartbeat) {
        this.currentName = currentName;
        this.source = source;
        this.file = file;
        this.sendHeartbeat = sendHeartbeat;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // args[0] is the subcommand itself, so fewer than two arguments means no name was given.
        if (args.length < 2) {
            show(sender, label);
            return true;
        }
        // Everything after "name" is the name, so a moderator never has to
        // remember to quote their own words.
        StringBuilder text = new StringBuilder(args[1]);
        // Example: args [name, My, Cool, Server] give "My Cool Server"; the words are rejoined
        // with single spaces.
        for (int i = 2; i < args.length; i++) text.append(' ').append(args[i]);

        ServerNameRule.Result result = ServerNameRule.check(text.toString());
        if (!result.ok()) {
            Msg.error(sender, "That name is not valid: " + result.reason + ".");
            return true;
        }

        // Checked after validation, so an invalid name gets its reason even when config.yml would
        // win.
        if ("config".equals(source.get())) {
            // Writing here would change nothing, because config.yml wins.
            Msg.warn(sender, "The name in config.yml (" + currentName.get()
                    + ") overrides this one, so nothing was changed.");
            Msg.detail(sender, "Edit or remove 'name' in plugins/TordaZo/config.yml, then run /"
                    + label + " name again.");
            return true;
        }

        try {
            // The normalised result.name is saved, not the raw joined text.
            file.save(result.name);
        } catch (IOException e) {
            // Say what happened, not where on the disk.
            Msg.error(sender, "Could not save the name (" + e.getClass().getSimpleName()
                    + "). Check the plugin folder permissions.");
            return true;
        }
        Msg.ok(sender, "Server name set to " + result.name + ". Sending it to TordaZo now.");
        // Runs only after a successful save, and after the confirmation has gone out.
        sendHeartbeat.run();
        return true;
    }

    /** {@code /tordazo name} with no words: say where the name stands and how to set it. */
    private void show(CommandSender sender, String label) {
        String name = currentName.get();
        if (name == null) {
            Msg.warn(sender, "No name set yet, so this server is not listed in the TordaZo app.");
            Msg.detail(sender, "Run /" + label + " name <text> to set one "
                    + "(2 to 32 characters: letters, digits, spaces and . - _ ' & ! : + ( ) | ,).");
            return;
        }
        boolean fromConfig = "config".equals(source.get());
        Msg.info(sender, "This server is listed as " + name
                + (fromConfig ? " (set in config.yml)." : " (set with /" + label + " name)."));
        Msg.detail(sender, fromConfig
                ? "Edit 'name' in config.yml to change it."
                : "Run /" + label + " name <text> to change it.");
    }
}
