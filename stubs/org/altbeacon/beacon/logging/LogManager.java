// Stand-in for the AltBeacon library's org.altbeacon.beacon.logging.LogManager (android-beacon-library
// is not served): holds the logger that the library's log lines go to; none is set at first.
package org.altbeacon.beacon.logging;

public final class LogManager {
    private static Logger logger;

    private LogManager() {
    }

    public static void setLogger(Logger newLogger) {
        logger = newLogger;
    }

    public static void d(String tag, String message, Object... args) {
        if (logger != null) {
            logger.d(tag, message, args);
        }
    }
}
