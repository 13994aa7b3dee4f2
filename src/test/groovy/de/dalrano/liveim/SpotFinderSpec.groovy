/*
 * Spock spec for single SpotFinder methods on synthetic 128 x 128 float images built by cell().
 * cell() draws a flat disk of value 100 with radius 40 around (64, 64) and adds a Gaussian bump of
 * height 500 for each spot. Each feature compares a result against the geometry it was built from:
 * the mask area, where the Laplace peak lies, the shape of the registration output, and the
 * sub-pixel position after refinement.
 */
package de.dalrano.liveim

import ij.ImagePlus
import ij.ImageStack
import ij.gui.PointRoi
import ij.process.FloatProcessor
import net.imagej.ImageJ
import spock.lang.Specification

class SpotFinderSpec extends Specification {

    /** A 128 px image: a bright disk of radius 40 (the cell) with Gaussian spots (sigma 1.5). */
    static FloatProcessor cell(List spots) {
        def fp = new FloatProcessor(128, 128)
        for (int x = 0; x < 128; x++) {
            for (int y = 0; y < 128; y++) {
                double v = Math.hypot(x - 64, y - 64) < 40 ? 100 : 0
                // exp(-r^2 / 4.5) equals exp(-r^2 / (2 * 1.5^2)), so each spot has sigma 1.5; its
                // centre reaches 500 outside the disk and 600 inside it.
                spots.each { s -> v += 500 * Math.exp(-((x - s[0])**2 + (y - s[1])**2) / 4.5) }
                fp.setf(x, y, (float) v)
            }
        }
        fp
    }

    def "createMask turns a cell into one filled label"() {
        when:
        def mask = new SpotFinder(morphoRadius: 2, minAreaMask: 100).createMask(cell([[60, 60], [70, 66]]))
        def hist = mask.getHistogram()

        then:
        hist[0] + hist[255] == 128 * 128
        mask.get(64, 64) == 255 && mask.get(5, 5) == 0
        // the disk of radius 40, grown by the radius-2 dilation
        Math.abs(hist[255] - Math.PI * 42 * 42) < 200
    }

    def "getLaplace gives its peak at a bright spot"() {
        when:
        def lap = new SpotFinder().getLaplace(new ImagePlus("spots", cell([[50, 70]])), 1.5)
        def stat = lap.getProcessor().getStatistics()
        def ip = lap.getProcessor()

        then:
        ip.getf(50, 70) == (float) stat.max
        // The flat cell interior at (64, 64) must stay below a tenth of the peak at the spot.
        ip.getf(64, 64) < ip.getf(50, 70) / 10
    }

    def "registerImp with SIFT returns an image titled registered"() {
        given:
        new ImageJ().ui().showUI()
        def stack = new ImageStack(128, 128)
        // Both slices are the same image, so the registered stack must keep two slices.
        2.times { stack.addSlice(cell([[60, 60]])) }

        expect:
        with(new SpotFinder().registerImp(new ImagePlus("stack", stack), "SIFT")) {
            title == "registered"
            stackSize == 2
        }
    }

    def "refinePositionG2D moves a point one pixel off onto the spot centre"() {
        when:
        def refined = new SpotFinder().refinePositionG2D(new PointRoi(51, 70), new ImagePlus("spot", cell([[50, 70]])), 1.5)
        def pt = refined.getContainedFloatPoints()

        then:
        Math.abs(pt.xpoints[0] - 50) < 0.1
        Math.abs(pt.ypoints[0] - 70) < 0.1
    }
}
