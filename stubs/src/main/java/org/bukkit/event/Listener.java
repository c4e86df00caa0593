// Stand-in for the Minecraft server's (Bukkit's) Listener.
package org.bukkit.event;

public interface Listener {
}
