// Stand-in for the game server's API (Bukkit): the element type of Bukkit.getOfflinePlayers().
package org.bukkit;

/**
 * Empty in this stub, unlike Bukkit's interface, which declares methods such as getUniqueId.
 */
public interface OfflinePlayer {
}
