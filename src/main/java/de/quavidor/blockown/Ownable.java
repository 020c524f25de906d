/*
 * It has one abstract method, so a lambda returning a world name is a valid Ownable, as one test
 * uses.
 */
package de.quavidor.blockown;

import java.io.Serializable;

/**
 * Something a player can own. Implementations are map keys of the Cache and are written to its
 * dump file, so they compare by what identifies them and are serializable.
 */
public interface Ownable extends Serializable {

    String getWorldName();
}
