/* Stand-in for the maker's outside library com.fenvetro.logging: a per-class logger on java.util.logging. */
package com.fenvetro.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Logging {

    private final Logger logger;
    private volatile boolean debugEnabled = true;

    private Logging(Logger logger) {
        this.logger = logger;
    }

    public static Logging getLogging(Class<?> owner) {
        return new Logging(Logger.getLogger(owner.getName()));
    }

    public void configureDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public boolean debugEnabled() {
        return debugEnabled && logger.isLoggable(Level.FINE);
    }

    public void debug(String message) {
        if (debugEnabled)
            logger.fine(message);
    }

    public void info(String message) {
        logger.info(message);
    }
}
