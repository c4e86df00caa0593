// Stand-in for the Minecraft server's (Bukkit's) PlayerQuitEvent: only what Pelrorix calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public record PlayerQuitEvent(Player getPlayer) {
}
