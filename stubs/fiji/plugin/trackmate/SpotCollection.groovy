/*
 * Stand-in for TrackMate's SpotCollection, which Maven Central does not serve here: spots by
 * frame.
 */
package fiji.plugin.trackmate

class SpotCollection {
    final SortedMap<Integer, List<Spot>> byFrame = new TreeMap<>()

    void add(Spot spot, Integer frame) {
        spot.putFeature("FRAME", frame)
        byFrame.computeIfAbsent(frame) { [] } << spot
    }

    Spot search(int id) {
        byFrame.values().flatten().find { it.ID() == id }
    }

    Iterator<Spot> iterator(boolean visibleSpotsOnly) { all().iterator() }

    List<Spot> all() { byFrame.values().flatten() }

    void removeIf(Closure<Boolean> test) {
        byFrame.values().each { it.removeIf(test) }
    }
}
