/*
 * Spock spec for SpotTracker on a blank 64 x 64 float image. points() turns coordinate pairs into
 * a PointRoi, and pointRoiToCoordinates and spotsFromCoordinates turn that into spots of frame 0
 * and then frame 1. One feature checks what test() prints across two calls; the other builds
 * TrackMate by hand and checks which pairs get linked.
 */
package de.dalrano.liveim

import ij.ImagePlus
import ij.gui.PointRoi
import ij.process.FloatProcessor
import spock.lang.Specification

class SpotTrackerSpec extends Specification {

    static PointRoi points(List xy) {
        def roi = new PointRoi()
        xy.each { roi.addPoint(it[0], it[1]) }
        roi
    }

    def "test links two point selections a pixel apart and prints the spot it looks up, on each call"() {
        given:
        def out = new ByteArrayOutputStream()
        def stdout = System.out
        System.setOut(new PrintStream(out, true))

        when:
        2.times {
            new SpotTracker().test(new ImagePlus("img", new FloatProcessor(64, 64)),
                    points([[10, 10], [30, 30]]), points([[11, 10], [30, 31]]))
        }
        System.setOut(stdout)

        then:
        out.toString().contains("Computing link features")
        (out.toString() =~ /POSITION_X:30\.0, POSITION_Y:30\.0/).count == 2
    }

    def "only spots within the linking distance of the next frame are linked"() {
        given:
        def tracker = new SpotTracker()
        def spots = tracker.spotsFromCoordinates(tracker.pointRoiToCoordinates(points([[10, 10], [30, 30]]), 0))
        // Passing the frame-0 spots back in adds frame 1 to the same collection. The moves are 1
        // px for (10,10)->(11,10) and 3 px for (30,30)->(33,30); only the first may form a track.
        spots = tracker.spotsFromCoordinates(tracker.pointRoiToCoordinates(points([[11, 10], [33, 30]]), 1), spots)
        def trackmate = tracker.createTrackMate(new ImagePlus("img", new FloatProcessor(64, 64)), spots)

        expect:
        tracker.process(trackmate)
        trackmate.model.tracks.size() == 1
        // A track's spots run from source to target, so X must read 10 then 11.
        trackmate.model.tracks[0].spots*.getFeature("POSITION_X") == [10d, 11d]
    }
}
