// Stand-in for the game server's API (Bukkit), which cannot run here: only the call Cache makes.
package org.bukkit;

public final class Bukkit {

    private Bukkit() {
    }

    /**
     * No game server runs here, so no player is known.
     */
    public static OfflinePlayer[] getOfflinePlayers() {
        // Always empty in this stub, unlike Bukkit, which returns every player that has joined.
        return new OfflinePlayer[0];
    }
}
