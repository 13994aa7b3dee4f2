/*
 * Stand-in for TrackMate's Spot, which Maven Central does not serve here: a detection with a
 * unique id, counted from 0, and a map of numeric features.
 */
package fiji.plugin.trackmate

import java.util.concurrent.atomic.AtomicInteger

class Spot {
    private static final AtomicInteger ID_COUNTER = new AtomicInteger(0)

    final int ID = ID_COUNTER.getAndIncrement()
    private final Map<String, Double> features = new LinkedHashMap<>()

    Spot(double x, double y, double z, double radius, double quality) {
        putFeature("POSITION_X", x)
        putFeature("POSITION_Y", y)
        putFeature("POSITION_Z", z)
        putFeature("RADIUS", radius)
        putFeature("QUALITY", quality)
    }

    int ID() { ID }

    void putFeature(String feature, Number value) {
        features[feature] = value == null ? null : value.doubleValue()
    }

    Double getFeature(String feature) { features[feature] }

    Map<String, Double> getFeatures() { features }

    double distance(Spot other) {
        Math.sqrt(['POSITION_X', 'POSITION_Y', 'POSITION_Z'].sum { (getFeature(it) - other.getFeature(it))**2 } as double)
    }

    String toString() { "ID" + ID }
}
