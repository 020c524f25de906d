/*
 * Thin wrapper over a java.util.logging Logger supplied by the caller: messages go out at INFO,
 * and exceptions go out at SEVERE together with their stack trace.
 */
package de.quavidor.blockown;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes to the plug-in's console.
 */
public class Output {

    private final Logger logger;

    public Output(Logger logger) {
        this.logger = logger;
    }

    public void printConsole(String message) {
        logger.info(message);
    }

    public void printException(Exception exception) {
        logger.log(Level.SEVERE, exception.toString(), exception);
    }

    public void printException(String message, Exception exception) {
        logger.log(Level.SEVERE, message, exception);
    }
}
