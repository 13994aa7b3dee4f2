/*
 * Part of the TrackMate stand-in (Maven Central does not serve TrackMate here): one spot analyzer,
 * the image value under the spot centre in its frame.
 */
package fiji.plugin.trackmate.providers

class SpotAnalyzerProvider extends AnalyzerProvider {
    SpotAnalyzerProvider() {
        register("Spot intensity") { spot, settings ->
            def imp = settings.imp
            def cal = imp.getCalibration()
            def ip = imp.getStack().getProcessor(imp.getStackIndex(1, 1, (int) spot.getFeature("FRAME") + 1))
            spot.putFeature("MEAN_INTENSITY", ip.getPixelValue((int) (spot.getFeature("POSITION_X") / cal.pixelWidth),
                (int) (spot.getFeature("POSITION_Y") / cal.pixelHeight)))
        }
    }
}
