// Stand-in for the Paper API (not served here): only what GlosujMCVote calls.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) return config;
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            Map<String, Object> loaded = new Yaml().load(reader);
            // Keys keep their YAML types here, so a key of 5 is not found at path "5", while
            // Bukkit turns every key into text.
            if (loaded != null) config.root = loaded;
        } catch (IOException | YAMLException | ClassCastException ex) {
            System.err.println("Cannot load " + file + ": " + ex.getMessage());
        }
        return config;
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(root);
    }
}
