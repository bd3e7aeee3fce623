package de.teldatix.android.eyeguidemap.lib.util;

import java.util.logging.Level;

/**
 * receives the log messages of the map library
 */
public interface LogListener {

    /**
     * AndroidUtils.log always passes Level.INFO.
     */
    void log(Level priority, String text);
}
