// Stand-in for the Bukkit API, not the real thing: only the members the TordaZo plugin calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** YAML through snakeyaml. Mapping keys become strings. */
public class YamlConfiguration extends FileConfiguration {

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return map.isEmpty() ? "" : new Yaml(options).dump(map);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = new Yaml().load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("not valid YAML: " + e.getMessage(), e);
        }
        if (loaded != null && !(loaded instanceof Map)) {
            throw new InvalidConfigurationException("the top level is not a mapping", null);
        }
        map.clear();
        if (loaded != null) {
            map.putAll(stringKeys((Map<?, ?>) loaded));
        }
    }

    /** A missing or unreadable file gives an empty configuration, as on a real server. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException e) {
            // This stub prints every failure to standard error, a missing file included, whereas
            // Bukkit ignores a missing file and logs other failures through its logger.
            System.err.println("Cannot load " + file + ": " + e.getMessage());
        }
        return yaml;
    }

    private static Map<String, Object> stringKeys(Map<?, ?> in) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : in.entrySet()) {
            Object value = e.getValue();
            out.put(String.valueOf(e.getKey()), value instanceof Map ? stringKeys((Map<?, ?>) value) : value);
        }
        return out;
    }
}
