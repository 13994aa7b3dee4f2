/*
 * Part of the TrackMate stand-in (Maven Central does not serve TrackMate here): one link analyzer,
 * the distance the link spans.
 */
package fiji.plugin.trackmate.providers

class EdgeAnalyzerProvider extends AnalyzerProvider {
    EdgeAnalyzerProvider() {
        register("Edge displacement") { edge, settings ->
            edge.features.DISPLACEMENT = edge.source.distance(edge.target)
        }
    }
}
