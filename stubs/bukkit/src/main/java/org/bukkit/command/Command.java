// Stand-in for the Bukkit API, not the real thing: only the members the TordaZo plugin calls.
package org.bukkit.command;

/** A named command. */
public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
