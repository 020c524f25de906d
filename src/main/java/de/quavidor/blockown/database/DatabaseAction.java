/*
 * Immutable carrier of an action type, its target and a user, with no checks on any of them. The
 * code shown passes a null user for UNOWN and a null ownable for DROP, and flushDatabase builds
 * OWN actions to feed generateSetOwnerQuery.
 */
package de.quavidor.blockown.database;

import de.quavidor.blockown.Ownable;
import de.quavidor.blockown.User;

/**
 * A change of ownership handed to CachedDatabase.doAction.
 */
public class DatabaseAction {

    private final DatabaseActionType actionType;
    private final Ownable ownable;
    private final User user;

    public DatabaseAction(DatabaseActionType actionType, Ownable ownable, User user) {
        this.actionType = actionType;
        this.ownable = ownable;
        this.user = user;
    }

    public DatabaseActionType getActionType() {
        return actionType;
    }

    public Ownable getOwnable() {
        return ownable;
    }

    public User getUser() {
        return user;
    }
}
