/*
 * Interface exposing a file, version string and release channel, and receiving string messages.
 */
package de.quavidor.pluginupdater;

import java.io.File;

public interface Updatable {

    File getFile();

    String getVersion();

    void updateNotify(String message);

    ReleaseChannel getReleaseChannel();

}
