/*
 * Part of the TrackMate stand-in (Maven Central does not serve TrackMate here): default settings
 * of the LAP tracker.
 */
package fiji.plugin.trackmate.tracking

class LAPUtils {
    static Map getDefaultLAPSettingsMap() {
        [LINKING_MAX_DISTANCE: 15.0d, GAP_CLOSING_MAX_DISTANCE: 15.0d, MAX_FRAME_GAP: 2,
         ALLOW_TRACK_SPLITTING: false, ALLOW_TRACK_MERGING: false]
    }
}
