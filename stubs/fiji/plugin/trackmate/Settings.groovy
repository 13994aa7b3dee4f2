/*
 * Stand-in for TrackMate's Settings, which Maven Central does not serve here: the image, the
 * detector and tracker with their settings, the initial quality filter and the feature analyzers.
 */
package fiji.plugin.trackmate

import fiji.plugin.trackmate.features.FeatureAnalyzer
import ij.ImagePlus

class Settings {
    final ImagePlus imp
    def detectorFactory
    Map detectorSettings = [:]
    def trackerFactory
    Map trackerSettings = [:]
    Double initialSpotFilterValue
    List<FeatureAnalyzer> spotAnalyzers = []
    List<FeatureAnalyzer> edgeAnalyzers = []
    List<FeatureAnalyzer> trackAnalyzers = []

    Settings(ImagePlus imp) {
        this.imp = imp
    }

    void addSpotAnalyzerFactory(FeatureAnalyzer analyzer) { spotAnalyzers << analyzer }

    void addEdgeAnalyzer(FeatureAnalyzer analyzer) { edgeAnalyzers << analyzer }

    void addTrackAnalyzer(FeatureAnalyzer analyzer) { trackAnalyzers << analyzer }

    String toStringFeatureAnalyzersInfo() {
        "Spot feature analyzers: " + spotAnalyzers*.key + "\nEdge feature analyzers: " + edgeAnalyzers*.key +
            "\nTrack feature analyzers: " + trackAnalyzers*.key
    }
}
