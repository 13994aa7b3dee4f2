/*
 * Stand-in for TrackMate's TrackMate, which Maven Central does not serve here: the steps that
 * filter the given spots, link them with the tracker and compute features, each returning true
 * on success.
 */
package fiji.plugin.trackmate

class TrackMate {
    final Model model
    final Settings settings

    TrackMate(Model model, Settings settings) {
        this.model = model
        this.settings = settings
    }

    boolean checkInput() {
        if (model.spots == null || settings.trackerFactory == null) {
            model.logger.log("TrackMate: no spots or no tracker set.")
            return false
        }
        if (!settings.trackerFactory.checkSettings(settings.trackerSettings)) {
            model.logger.log("TrackMate: tracker settings of the wrong type.")
            return false
        }
        true
    }

    /** Keeps the spots whose quality is above initialSpotFilterValue. */
    boolean execInitialSpotFiltering() {
        if (settings.initialSpotFilterValue != null) {
            model.spots.removeIf { it.getFeature("QUALITY") <= settings.initialSpotFilterValue }
        }
        model.logger.log("Kept " + model.spots.all().size() + " spots after initial filtering.")
        true
    }

    boolean computeSpotFeatures(boolean doLogIt) {
        settings.spotAnalyzers.each { a -> model.spots?.all()?.each { a.compute(it, settings) } }
        true
    }

    /** No spot filters are set, so every spot stays. */
    boolean execSpotFiltering(boolean doLogIt) {
        true
    }

    boolean execTracking() {
        model.setEdges(settings.trackerFactory.link(model.spots, settings.trackerSettings))
        model.logger.log("Found " + model.tracks.size() + " tracks.")
        true
    }

    boolean computeTrackFeatures(boolean doLogIt) {
        settings.trackAnalyzers.each { a -> model.tracks.each { a.compute(it, settings) } }
        true
    }

    /** No track filters are set, so every track stays. */
    boolean execTrackFiltering(boolean doLogIt) {
        true
    }

    boolean computeEdgeFeatures(boolean doLogIt) {
        settings.edgeAnalyzers.each { a -> model.edges.each { a.compute(it, settings) } }
        true
    }

    Model getModel() { model }
}
