/*
 * Part of the TrackMate stand-in (Maven Central does not serve TrackMate here): one track
 * analyzer, the number of spots in the track.
 */
package fiji.plugin.trackmate.providers

class TrackAnalyzerProvider extends AnalyzerProvider {
    TrackAnalyzerProvider() {
        register("Track spot count") { track, settings ->
            track.features.NUMBER_SPOTS = track.spots.size()
        }
    }
}
