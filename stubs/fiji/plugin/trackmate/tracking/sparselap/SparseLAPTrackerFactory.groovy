/*
 * Part of the TrackMate stand-in (Maven Central does not serve TrackMate here): the LAP tracker.
 * It links the spots of each pair of consecutive frames one to one, as many as can be linked and
 * then at least total distance (Hungarian assignment), none farther than LINKING_MAX_DISTANCE.
 * Gap closing, splitting and merging are not done; the caller turns them off.
 */
package fiji.plugin.trackmate.tracking.sparselap

import fiji.plugin.trackmate.Spot
import fiji.plugin.trackmate.SpotCollection

class SparseLAPTrackerFactory {

    /** The distances must be decimals and the frame gap a whole number, as the tracker reads them. */
    boolean checkSettings(Map settings) {
        settings.LINKING_MAX_DISTANCE instanceof Double && settings.GAP_CLOSING_MAX_DISTANCE instanceof Double &&
            settings.MAX_FRAME_GAP instanceof Integer
    }

    List<Map> link(SpotCollection spots, Map settings) {
        double maxDistance = settings.LINKING_MAX_DISTANCE as double
        def edges = []
        def frames = spots.byFrame.keySet() as List
        for (int f = 0; f + 1 < frames.size(); f++) {
            if (frames[f + 1] != frames[f] + 1) {
                continue
            }
            List<Spot> sources = spots.byFrame[frames[f]], targets = spots.byFrame[frames[f + 1]]
            double blocked = 1 + (sources.size() + targets.size()) * maxDistance
            double[][] cost = sources.collect { s -> targets.collect { t ->
                double d = s.distance(t)
                d <= maxDistance ? d : blocked
            } as double[] } as double[][]
            int[] match = assign(cost, sources.size(), targets.size())
            sources.eachWithIndex { Spot s, int i ->
                if (match[i] >= 0 && cost[i][match[i]] < blocked) {
                    edges << [source: s, target: targets[match[i]], features: [:]]
                }
            }
        }
        edges
    }

    /** Least-cost assignment of rows to columns on the square padded matrix; -1 marks no column. */
    private static int[] assign(double[][] cost, int rows, int cols) {
        int n = Math.max(rows, cols)
        double[] u = new double[n + 1], v = new double[n + 1]
        int[] p = new int[n + 1], way = new int[n + 1]
        for (int i = 1; i <= n; i++) {
            p[0] = i
            int j0 = 0
            double[] minv = new double[n + 1]
            Arrays.fill(minv, Double.MAX_VALUE)
            boolean[] used = new boolean[n + 1]
            while (p[j0] != 0) {
                used[j0] = true
                int i0 = p[j0], j1 = 0
                double delta = Double.MAX_VALUE
                for (int j = 1; j <= n; j++) {
                    if (!used[j]) {
                        double c = (i0 <= rows && j <= cols ? cost[i0 - 1][j - 1] : 0) - u[i0] - v[j]
                        if (c < minv[j]) {
                            minv[j] = c
                            way[j] = j0
                        }
                        if (minv[j] < delta) {
                            delta = minv[j]
                            j1 = j
                        }
                    }
                }
                for (int j = 0; j <= n; j++) {
                    if (used[j]) {
                        u[p[j]] += delta
                        v[j] -= delta
                    } else {
                        minv[j] -= delta
                    }
                }
                j0 = j1
            }
            while (j0 != 0) {
                int j1 = way[j0]
                p[j0] = p[j1]
                j0 = j1
            }
        }
        int[] match = new int[rows]
        Arrays.fill(match, -1)
        for (int j = 1; j <= cols; j++) {
            if (p[j] >= 1 && p[j] <= rows) {
                match[p[j] - 1] = j - 1
            }
        }
        match
    }
}
