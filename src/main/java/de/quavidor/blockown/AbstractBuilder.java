/*
 * Generic base class whose subclasses implement build to produce and return a value of type T.
 */
package de.quavidor.blockown;

public abstract class AbstractBuilder<T> {
    public abstract T build();
}
