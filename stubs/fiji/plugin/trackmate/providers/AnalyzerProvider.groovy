/*
 * Part of the TrackMate stand-in (Maven Central does not serve TrackMate here): the analyzers a
 * provider knows, by key.
 */
package fiji.plugin.trackmate.providers

import fiji.plugin.trackmate.features.FeatureAnalyzer

abstract class AnalyzerProvider {
    protected final Map<String, FeatureAnalyzer> factories = [:]

    protected void register(String key, Closure compute) {
        factories[key] = new FeatureAnalyzer(key, compute)
    }

    List<String> getKeys() { factories.keySet() as List }

    FeatureAnalyzer getFactory(String key) { factories[key] }
}
