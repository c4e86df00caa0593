// Stand-in for the Minecraft server (Bukkit), not the real one. It loads the jars in plugins/ by their
// plugin.yml, enables them, and takes console lines: a command that a plugin.yml declares,
// join <name>, quit <name>, reload, and stop (or the end of the input).
package org.bukkit;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    final File folder;
    final List<Player> players = new ArrayList<>();
    final Map<JavaPlugin, Map<String, Map<String, Map<String, ?>>>> plugins = new LinkedHashMap<>();
    PluginManager pluginManager;

    public Server(File folder) throws Exception {
        this.folder = folder;
        enable();
    }

    public Collection<? extends Player> getOnlinePlayers() {
        // Returns the live list that join and quit change, whereas Bukkit returns an unmodifiable
        // view.
        return players;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    void enable() throws Exception {
        pluginManager = new PluginManager();
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        // Jars load and enable one at a time in listing order, with none of Bukkit's depend or
        // softdepend ordering.
        for (File jar : jars == null ? new File[0] : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()});
            Map<String, Map> yml = new Yaml().load(loader.findResource("plugin.yml").openStream());
            JavaPlugin plugin = (JavaPlugin) loader.loadClass("" + yml.get("main")).getConstructor().newInstance();
            plugin.init(this, new File(folder, "plugins/" + yml.get("name")));
            plugins.put(plugin, (Map) yml);
            plugin.onEnable();
        }
    }

    void disable() {
        plugins.keySet().forEach(JavaPlugin::onDisable);
        plugins.clear();
    }

    public void console(String line) throws Exception {
        String[] words = line.trim().split(" +");
        Player player = new Player(words.length > 1 ? words[1] : "");
        switch (words[0]) {
            case "join" -> {
                players.add(player);
                pluginManager.callEvent(new PlayerJoinEvent(player));
            }
            case "quit" -> {
                if (players.contains(player)) {
                    pluginManager.callEvent(new PlayerQuitEvent(player));
                    players.remove(player);
                }
            }
            case "reload" -> {
                disable();
                enable();
            }
            case "stop" -> disable();
            default -> command(words);
        }
    }

    void command(String[] words) {
        for (var plugin : plugins.entrySet()) {
            // A plugin.yml without a commands section makes this throw, where Bukkit simply finds
            // no command there.
            Map<String, ?> command = plugin.getValue().get("commands").get(words[0]);
            if (command != null) {
                String[] args = Arrays.copyOfRange(words, 1, words.length);
                if (!plugin.getKey().onCommand(System.out::println, new Command(words[0]), words[0], args)) {
                    System.out.println(String.valueOf(command.get("usage")).replace("<command>", words[0]));
                }
                return;
            }
        }
        System.out.println("Unknown command: " + words[0]);
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        Scanner in = new Scanner(System.in);
        for (String line; in.hasNextLine() && !(line = in.nextLine()).trim().equals("stop"); ) {
            try {
                server.console(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        server.disable();
        System.exit(0);
    }
}
