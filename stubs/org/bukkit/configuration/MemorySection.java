// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section kept in memory. A value missing here is looked up in the root's defaults by its full
 * path (get(path) and the getters without a default do this; get(path, def) does not).
 */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String fullPath;
    protected ConfigurationSection defaults;

    protected MemorySection() {
        this.root = this;
        this.fullPath = "";
    }

    private MemorySection(MemorySection root, String fullPath) {
        this.root = root;
        this.fullPath = fullPath;
    }

    private String childPath(String key) {
        return fullPath.isEmpty() ? key : fullPath + "." + key;
    }

    private Object getDefault(String path) {
        return root.defaults == null ? null : root.defaults.get(childPath(path));
    }

    /** Makes (or returns) the section at path, replacing any plain value on the way. */
    private MemorySection createSection(String path) {
        MemorySection section = this;
        for (String key : path.split("\\.")) {
            Object next = section.map.get(key);
            if (!(next instanceof MemorySection)) {
                next = new MemorySection(root, section.childPath(key));
                section.map.put(key, next);
            }
            section = (MemorySection) next;
        }
        return section;
    }

    /** Puts a value read from a file: maps become sections. */
    protected void load(Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> child) {
                createSection(key).load(child);
            } else {
                set(key, entry.getValue());
            }
        }
    }

    /** The section as plain nested maps, for writing to a file. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((key, value) -> out.put(key, value instanceof MemorySection s ? s.toMap() : value));
        return out;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection s) {
                s.getKeys(true).forEach(child -> keys.add(key + "." + child));
            }
        });
        return keys;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        map.forEach((key, value) -> {
            values.put(key, value);
            if (deep && value instanceof MemorySection s) {
                s.getValues(true).forEach((child, v) -> values.put(key + "." + child, v));
            }
        });
        return values;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    /**
     * An empty path splits to one empty key, so it gives def here; Bukkit returns the section
     * itself for an empty path.
     */
    private Object get(String path, Object def) {
        Object current = this;
        for (String key : path.split("\\.")) {
            if (!(current instanceof MemorySection section)) {
                return def;
            }
            current = section.map.get(key);
        }
        return current == null ? def : current;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        MemorySection section = dot < 0 ? this : createSection(path.substring(0, dot));
        String key = path.substring(dot + 1);
        // Setting null still creates any missing parent sections first, so set("a.b", null) leaves
        // an empty section a; Bukkit returns without creating sections when the value is null.
        if (value == null) {
            section.map.remove(key);
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def == null ? null : def.toString());
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            for (Object value : values) {
                if (value instanceof String || value instanceof Number || value instanceof Boolean
                        || value instanceof Character) {
                    list.add(value.toString());
                }
            }
        }
        return list;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        // Only in the defaults: the section is made here, and its values come from the defaults.
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
