// Stand-in for the Minecraft server's (Bukkit's) Command: only what Pelrorix calls.
package org.bukkit.command;

public record Command(String getName) {
}
