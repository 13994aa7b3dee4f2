/*
 * Part of the TrackMate stand-in (Maven Central does not serve TrackMate here): the 2D Gaussian
 * spot fit with sigma held at radius / sqrt(2).
 */
package fiji.plugin.trackmate.action.fit

import ij.ImagePlus

class SpotGaussianFitter2DFixedRadius extends SpotGaussianFitter2D {

    SpotGaussianFitter2DFixedRadius(ImagePlus imp, int channel) {
        super(imp, channel)
    }

    protected boolean fixedSigma() { true }
}
