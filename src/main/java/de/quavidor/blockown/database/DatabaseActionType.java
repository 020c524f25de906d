/*
 * UNOWN needs only the ownable, DROP only the user, and OWN both.
 */
package de.quavidor.blockown.database;

public enum DatabaseActionType {
    OWN,
    UNOWN,
    DROP,
}
