/*
 * Immutable player handle compared by id alone, so separately built instances with the same UUID,
 * including copies read back from a dump, equal each other.
 */
package de.quavidor.blockown;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * A player, identified by the UUID stored as player_id.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The owner of what nobody owns. It has no id, so a copy read back from a dump is nobody too.
     */
    public static final User nobody = new User(null);

    private final UUID id;

    public User(UUID id) {
        this.id = id;
    }

    public UUID getId() {
        return id;
    }

    public boolean isNobody() {
        // Checks the id rather than identity with nobody, so any User built with a null id is
        // nobody as well.
        return id == null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof User && Objects.equals(id, ((User) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
