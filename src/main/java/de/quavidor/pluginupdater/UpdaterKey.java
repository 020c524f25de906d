/*
 * Enum of three constant keys whose declaration order sets each constant's ordinal() value.
 */
package de.quavidor.pluginupdater;

public enum UpdaterKey {
    NAME,
    MAIN_AUTHOR,
    VERSION,
}
