package com.cenqua.clover;

import java.util.logging.Level;

/**
 * The library's log. It hands each message on to the java.util.logging logger named after this
 * package: debug is FINE, verbose FINER, info INFO, warn WARNING and error SEVERE, so info and
 * above reach stderr by default.
 */
public final class Logger {

    private static final Logger INSTANCE =
            new Logger(java.util.logging.Logger.getLogger(Logger.class.getPackageName()));

    private final java.util.logging.Logger log;

    private Logger(java.util.logging.Logger log) {
        this.log = log;
    }

    public static Logger getInstance() {
        return INSTANCE;
    }

    public void debug(String message) {
        log.fine(message);
    }

    public void verbose(String message) {
        log.finer(message);
    }

    public void verbose(String message, Throwable cause) {
        log.log(Level.FINER, message, cause);
    }

    public void info(String message) {
        log.info(message);
    }

    public void warn(String message) {
        log.warning(message);
    }

    public void error(String message) {
        log.severe(message);
    }
}
