// Stand-in for the Paper API (no registry here serves it): only what the plug-ins and the stand-in server use.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/** A plug-in's main class; the server calls init with what its plugin.yml and jar give, then onEnable. */
public abstract class JavaPlugin implements TabExecutor {
    private String name;
    private File dataFolder;
    private ClassLoader classLoader;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Logger logger;
    private FileConfiguration config;

    public final void init(String name, File dataFolder, ClassLoader classLoader, Collection<String> commandNames) {
        this.name = name;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        commandNames.forEach(c -> commands.put(c, new PluginCommand(c, this)));
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // The record's level is dropped, so a severe message prints like an info one,
                // unlike the server's log.
                Bukkit.getServer().print("[" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public String getName() {
        return name;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    /** The command declared in plugin.yml, or null. */
    public PluginCommand getCommand(String command) {
        return commands.get(command);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // Only the data folder's file is read; Bukkit also sets the jar's config.yml as defaults
        // for keys the file lacks.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e);
        }
    }

    public void saveDefaultConfig() {
        saveResource("config.yml", false);
    }

    /** Copies the jar's file into the data folder, unless it is there and replace is false. */
    public void saveResource(String resourcePath, boolean replace) {
        File out = new File(dataFolder, resourcePath);
        // Returns silently, where Bukkit first logs a warning that the file already exists.
        if (out.exists() && !replace) {
            return;
        }
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The plug-in's jar has no " + resourcePath);
            }
            out.getParentFile().mkdirs();
            Files.write(out.toPath(), in.readAllBytes());
        } catch (IOException e) {
            // Bukkit logs such a write failure instead of throwing.
            throw new IllegalStateException("Could not save " + resourcePath, e);
        }
    }

    public InputStream getResource(String filename) {
        try {
            URL url = classLoader.getResource(filename);
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }
}
