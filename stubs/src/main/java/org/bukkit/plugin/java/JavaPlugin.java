// Stand-in for the Minecraft server's (Bukkit's) JavaPlugin and its config: only what Pelrorix calls.
// The config is plugins/<name>/config.yml, falling back to the defaults in the jar's config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
    Server server;
    File dataFolder;
    FileConfiguration config;

    public void init(Server server, File dataFolder) {
        this.server = server;
        this.dataFolder = dataFolder;
    }

    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    File file() {
        return new File(dataFolder, "config.yml");
    }

    static <T> T io(Callable<T> call) {
        try {
            return call.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    String defaults() {
        return io(() -> new String(getClass().getResourceAsStream("/config.yml").readAllBytes()));
    }

    static Map<String, Object> load(String yaml) {
        Map<String, Object> map = new Yaml().load(yaml);
        return map == null ? new HashMap<>() : map;
    }

    public void saveDefaultConfig() {
        if (!file().exists()) {
            dataFolder.mkdirs();
            io(() -> Files.writeString(file().toPath(), defaults()));
        }
    }

    public void reloadConfig() {
        config = new FileConfiguration(load(file().exists() ? io(() -> Files.readString(file().toPath())) : ""), load(defaults()));
    }

    public void saveConfig() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        io(() -> Files.writeString(file().toPath(), new Yaml(options).dump(getConfig().values)));
    }

    public static class FileConfiguration {
        final Map<String, Object> values;
        final Map<String, Object> defaults;

        FileConfiguration(Map<String, Object> values, Map<String, Object> defaults) {
            this.values = values;
            this.defaults = defaults;
        }

        public FileConfiguration options() {
            return this;
        }

        /**
         * Always false here, and there is no setter; in Bukkit this reports the flag that
         * copyDefaults(boolean) sets.
         */
        public boolean copyDefaults() {
            return false;
        }

        Object get(String path) {
            return values.containsKey(path) ? values.get(path) : defaults.get(path);
        }

        public String getString(String path) {
            Object value = get(path);
            return value == null ? null : value.toString();
        }

        public boolean getBoolean(String path) {
            // A stored value that is not a boolean gives false here, while Bukkit falls back to
            // the default's boolean.
            return get(path) instanceof Boolean value && value;
        }

        public double getDouble(String path) {
            return get(path) instanceof Number value ? value.doubleValue() : 0;
        }

        public boolean contains(String path) {
            return contains(path, false);
        }

        public boolean contains(String path, boolean ignoreDefault) {
            return values.containsKey(path) || !ignoreDefault && defaults.containsKey(path);
        }

        public void set(String path, Object value) {
            values.put(path, value);
        }
    }
}
