/*
 * Stand-in for TrackMate's Logger, which Maven Central does not serve here: IJ_LOGGER writes to
 * ImageJ's log.
 */
package fiji.plugin.trackmate

import ij.IJ

abstract class Logger {
    static final Logger IJ_LOGGER = new Logger() {
        void log(String message) { IJ.log(message) }
    }

    abstract void log(String message)
}
