/*
 * Part of the TrackMate stand-in (Maven Central does not serve TrackMate here): a named feature
 * computation, called with the spot, link or track map, and the settings.
 */
package fiji.plugin.trackmate.features

class FeatureAnalyzer {
    final String key
    final Closure compute

    FeatureAnalyzer(String key, Closure compute) {
        this.key = key
        this.compute = compute
    }
}
