// Stand-in for the Bukkit API, not the real thing: only the members the TordaZo plugin calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** What a plugin.yml says: name, main class, version, dependencies, commands and permissions. */
public class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands;
    private final Map<String, Map<String, Object>> permissions;

    public PluginDescriptionFile(InputStream pluginYml) {
        Map<?, ?> yaml = (Map<?, ?>) new Yaml().load(pluginYml);
        this.name = String.valueOf(yaml.get("name"));
        this.main = String.valueOf(yaml.get("main"));
        this.version = yaml.get("version") == null ? null : String.valueOf(yaml.get("version"));
        this.depend = names(yaml.get("depend"));
        this.softDepend = names(yaml.get("softdepend"));
        this.commands = sections(yaml.get("commands"));
        this.permissions = sections(yaml.get("permissions"));
    }

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.main = main;
        this.version = version;
        this.depend = Collections.emptyList();
        this.softDepend = Collections.emptyList();
        this.commands = Collections.emptyMap();
        this.permissions = Collections.emptyMap();
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    /** The plugins that must be enabled first. */
    public List<String> getDepend() {
        return depend;
    }

    /** The plugins that are enabled first when they are present. */
    public List<String> getSoftDepend() {
        return softDepend;
    }

    /** Command name to its settings (description, usage, aliases). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    /** Permission node to its settings (description, default). */
    public Map<String, Map<String, Object>> getPermissions() {
        return permissions;
    }

    private static List<String> names(Object raw) {
        List<String> out = new ArrayList<>();
        if (raw instanceof List) {
            for (Object name : (List<?>) raw) {
                out.add(String.valueOf(name));
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> sections(Object raw) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (raw instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) raw).entrySet()) {
                out.put(String.valueOf(e.getKey()), e.getValue() instanceof Map
                        ? (Map<String, Object>) e.getValue() : Collections.<String, Object>emptyMap());
            }
        }
        return out;
    }
}
