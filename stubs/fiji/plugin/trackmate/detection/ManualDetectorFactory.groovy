/*
 * Part of the TrackMate stand-in (Maven Central does not serve TrackMate here): the manual
 * detector, which detects nothing; the spots are given.
 */
package fiji.plugin.trackmate.detection

class ManualDetectorFactory {
}
