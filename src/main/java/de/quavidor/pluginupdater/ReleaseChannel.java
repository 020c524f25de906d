/*
 * Two constants; by declaration order STABLE has ordinal 0 and BETA has ordinal 1.
 */
package de.quavidor.pluginupdater;

/**
 * The channel an update of an Updatable comes from.
 */
public enum ReleaseChannel {
    STABLE,
    BETA,
}
