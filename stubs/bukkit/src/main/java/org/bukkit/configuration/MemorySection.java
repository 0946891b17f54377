// Stand-in for the Bukkit API, not the real thing: only the members the TordaZo plugin calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A section held in memory as nested maps. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map;

    public MemorySection() {
        this(new LinkedHashMap<String, Object>());
    }

    protected MemorySection(Map<String, Object> map) {
        this.map = map;
    }

    @Override
    public Object get(String path) {
        // This stub has no defaults section and treats an empty path as a key, giving null,
        // whereas Bukkit returns the section itself for an empty path and falls back to defaults
        // for missing values.
        Object value = raw(path);
        return value instanceof Map ? new MemorySection(asMap(value)) : value;
    }

    @Override
    public String getString(String path) {
        Object value = raw(path);
        return value == null || value instanceof Map ? null : String.valueOf(value);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = raw(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    @Override
    public int getInt(String path, int def) {
        Object value = raw(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        Object value = raw(path);
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item != null && !(item instanceof Map) && !(item instanceof List)) {
                    out.add(String.valueOf(item));
                }
            }
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        Object value = raw(path);
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item instanceof Map) {
                    out.add((Map<?, ?>) item);
                }
            }
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = raw(path);
        return value instanceof Map ? new MemorySection(asMap(value)) : null;
    }

    @Override
    public void set(String path, Object value) {
        // The separator is always a dot here, whereas Bukkit splits paths on the separator set in
        // the configuration's options.
        String[] keys = path.split("\\.");
        Map<String, Object> at = map;
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = at.get(keys[i]);
            if (!(next instanceof Map)) {
                if (value == null) {
                    return;
                }
                next = new LinkedHashMap<String, Object>();
                at.put(keys[i], next);
            }
            at = asMap(next);
        }
        if (value == null) {
            at.remove(keys[keys.length - 1]);
        } else {
            at.put(keys[keys.length - 1], value instanceof MemorySection ? ((MemorySection) value).map : value);
        }
    }

    private Object raw(String path) {
        Object at = map;
        for (String key : path.split("\\.")) {
            if (!(at instanceof Map)) {
                return null;
            }
            at = ((Map<?, ?>) at).get(key);
        }
        return at;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return (Map<String, Object>) value;
    }
}
