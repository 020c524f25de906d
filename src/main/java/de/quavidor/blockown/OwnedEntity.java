/*
 * Holds a world name and a UUID, but equals and hashCode use the UUID alone. An entity looked up
 * in another world, such as world_nether, therefore matches its entry from world.
 */
package de.quavidor.blockown;

import java.util.Objects;
import java.util.UUID;

/**
 * An entity in its current world, identified by its unique id alone, as entity_table is keyed.
 */
public class OwnedEntity implements Ownable {

    private static final long serialVersionUID = 1L;

    /**
     * Reported by getWorldName but never compared.
     */
    private final String worldName;
    private final UUID uniqueId;

    public OwnedEntity(String worldName, UUID uniqueId) {
        this.worldName = worldName;
        this.uniqueId = uniqueId;
    }

    @Override
    public String getWorldName() {
        return worldName;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OwnedEntity)) {
            return false;
        }
        return Objects.equals(uniqueId, ((OwnedEntity) o).uniqueId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(uniqueId);
    }
}
