/*
 * Stand-in for TrackMate's Model, which Maven Central does not serve here: the spots, the links
 * between them and the tracks the links make. A link is a map [source, target, features]; a track
 * is a map [spots, edges, features].
 */
package fiji.plugin.trackmate

class Model {
    Logger logger = Logger.IJ_LOGGER
    String spaceUnits
    String timeUnits
    SpotCollection spots
    List<Map> edges = []
    List<Map> tracks = []

    void setPhysicalUnits(String spaceUnits, String timeUnits) {
        this.spaceUnits = spaceUnits
        this.timeUnits = timeUnits
    }

    void setSpots(SpotCollection spots, boolean doNotify) {
        this.spots = spots
    }

    /** Sets the links and groups the spots they join into tracks. */
    void setEdges(List<Map> edges) {
        this.edges = edges
        Map<Spot, Map> trackOf = [:]
        tracks = []
        edges.each { edge ->
            def track = trackOf[edge.source] ?: [spots: [edge.source], edges: [], features: [:]]
            if (!trackOf[edge.source]) {
                tracks << track
                trackOf[edge.source] = track
            }
            track.edges << edge
            track.spots << edge.target
            trackOf[edge.target] = track
        }
    }
}
