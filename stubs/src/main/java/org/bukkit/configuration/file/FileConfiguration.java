// Stand-in for the Paper API (no registry here serves it): only what the plug-ins and the stand-in server use.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A configuration read from and written to UTF-8 YAML. */
public abstract class FileConfiguration extends ConfigurationSection {

    public void load(Reader reader) {
        Object root = new Yaml().load(reader);
        if (root instanceof Map<?, ?> map) {
            load(map);
        }
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(toMap(), writer);
        }
    }
}
