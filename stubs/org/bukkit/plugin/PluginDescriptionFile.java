// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import io.papermc.paper.plugin.configuration.PluginMeta;

/** A plug-in's plugin.yml: name, main class, version, commands and permissions. */
public final class PluginDescriptionFile implements PluginMeta {

    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream stream) {
        // Bukkit throws InvalidDescriptionException when name, main or version is missing or
        // malformed; this stub accepts any YAML, even an empty one, and a missing key reads as
        // null.
        Map<String, Object> loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        this.yaml = loaded == null ? Map.of() : loaded;
    }

    private String string(String key) {
        Object value = yaml.get(key);
        return value == null ? null : value.toString();
    }

    @Override
    public String getName() {
        return string("name");
    }

    @Override
    public String getMainClass() {
        return string("main");
    }

    @Override
    public String getVersion() {
        return string("version");
    }

    @Override
    public String getDescription() {
        return string("description");
    }

    @Override
    public List<String> getAuthors() {
        List<String> authors = new ArrayList<>();
        if (yaml.get("author") != null) {
            authors.add(string("author"));
        }
        if (yaml.get("authors") instanceof List<?> list) {
            list.forEach(author -> authors.add(String.valueOf(author)));
        }
        return authors;
    }

    @Override
    public String getWebsite() {
        return string("website");
    }

    /** Each command's name with its properties (usage, permission, aliases ...). */
    public Map<String, Map<String, Object>> getCommands() {
        return sections("commands");
    }

    /** Each permission's name with its properties (default ...). */
    public Map<String, Map<String, Object>> getPermissions() {
        return sections("permissions");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> sections(String key) {
        Map<String, Map<String, Object>> sections = new LinkedHashMap<>();
        if (yaml.get(key) instanceof Map<?, ?> map) {
            map.forEach((name, properties) -> sections.put(String.valueOf(name),
                    properties instanceof Map<?, ?> p ? (Map<String, Object>) p : Map.of()));
        }
        return sections;
    }
}
