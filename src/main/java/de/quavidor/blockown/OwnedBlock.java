/*
 * Immutable block position whose equals and hashCode use the world name and all three coordinates,
 * so equal positions act as one map key.
 */
package de.quavidor.blockown;

import java.util.Objects;

/**
 * A block, identified by its world and position.
 */
public class OwnedBlock implements Ownable {

    private static final long serialVersionUID = 1L;

    private final String worldName;
    private final int x;
    private final int y;
    private final int z;

    public OwnedBlock(String worldName, int x, int y, int z) {
        this.worldName = worldName;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String getWorldName() {
        return worldName;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OwnedBlock)) {
            return false;
        }
        OwnedBlock block = (OwnedBlock) o;
        // Objects.equals lets a null world name match only another null.
        return x == block.x && y == block.y && z == block.z && Objects.equals(worldName, block.worldName);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal blocks always give equal hashes.
        return Objects.hash(worldName, x, y, z);
    }
}
