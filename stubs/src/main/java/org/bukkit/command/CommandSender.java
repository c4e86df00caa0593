// Stand-in for the Minecraft server's (Bukkit's) CommandSender: only what Pelrorix calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
}
