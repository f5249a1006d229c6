/* Stand-in for the Bukkit API (not the real one): only the members the plug-in calls. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A YAML file read into nested maps; dotted paths such as "api.token" walk them. */
public class FileConfiguration {

    private final Map<String, Object> root;
    private final FileConfiguration defaults;

    public FileConfiguration(InputStream yaml, FileConfiguration defaults) {
        Map<String, Object> read = yaml == null ? null : new Yaml().load(yaml);
        this.root = read == null ? new LinkedHashMap<>() : read;
        this.defaults = defaults;
    }

    public Object get(String path) {
        Map<String, Object> section = root;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1 && section != null; i++) {
            Object next = section.get(keys[i]);
            section = next instanceof Map ? (Map<String, Object>) next : null;
        }
        Object value = section == null ? null : section.get(keys[keys.length - 1]);
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(get(path));
    }

    public void set(String path, Object value) {
        Map<String, Object> section = root;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            // A non-map value on the path throws ClassCastException here, whereas Bukkit replaces
            // it with a new section.
            section = (Map<String, Object>) section.computeIfAbsent(keys[i], key -> new LinkedHashMap<String, Object>());
        }
        // A null value is stored as null, whereas Bukkit's set removes the key.
        section.put(keys[keys.length - 1], value);
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), new Yaml(options).dump(root), StandardCharsets.UTF_8);
    }
}
