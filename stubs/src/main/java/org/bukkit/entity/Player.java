// Stand-in for the Minecraft server's (Bukkit's) Player: only what Pelrorix calls.
package org.bukkit.entity;

public record Player(String getName) {
    @Override
    public String toString() {
        return "Player{name=" + getName + "}";
    }
}
