/*
 * Part of the TrackMate stand-in (Maven Central does not serve TrackMate here): a least-squares
 * fit (Levenberg-Marquardt, commons-math3) of B + A exp(-r^2 / 2 sigma^2) to the pixels around a
 * spot, in the spot's frame, that writes the fitted centre back to POSITION_X and POSITION_Y.
 * Sigma is fitted too; SpotGaussianFitter2DFixedRadius holds it at radius / sqrt(2).
 */
package fiji.plugin.trackmate.action.fit

import fiji.plugin.trackmate.Spot
import ij.ImagePlus
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer
import org.apache.commons.math3.fitting.leastsquares.MultivariateJacobianFunction
import org.apache.commons.math3.linear.Array2DRowRealMatrix
import org.apache.commons.math3.linear.ArrayRealVector
import org.apache.commons.math3.linear.RealVector
import org.apache.commons.math3.util.Pair

class SpotGaussianFitter2D {
    final ImagePlus imp
    final int channel

    SpotGaussianFitter2D(ImagePlus imp, int channel) {
        this.imp = imp
        this.channel = channel
    }

    protected boolean fixedSigma() { false }

    void fit(Spot spot) {
        def cal = imp.getCalibration()
        double radius = spot.getFeature("RADIUS") / cal.pixelWidth
        double cx = spot.getFeature("POSITION_X") / cal.pixelWidth
        double cy = spot.getFeature("POSITION_Y") / cal.pixelHeight
        int frame = (spot.getFeature("FRAME") ?: 0) as int
        def ip = imp.getStack().getProcessor(imp.getStackIndex(channel, 1, frame + 1))
        int half = Math.max(3, (int) Math.ceil(3 * radius))
        def xs = [], ys = [], values = []
        for (int y = Math.round(cy) - half; y <= Math.round(cy) + half; y++) {
            for (int x = Math.round(cx) - half; x <= Math.round(cx) + half; x++) {
                if (x >= 0 && y >= 0 && x < ip.getWidth() && y < ip.getHeight()) {
                    xs << x; ys << y; values << ip.getPixelValue(x, y)
                }
            }
        }
        double sigma0 = radius / Math.sqrt(2)
        double low = values.min(), high = values.max()
        def model = { RealVector p ->
            double b = p.getEntry(0), a = p.getEntry(1), x0 = p.getEntry(2), y0 = p.getEntry(3)
            double s = fixedSigma() ? sigma0 : p.getEntry(4)
            def value = new ArrayRealVector(xs.size())
            def jacobian = new Array2DRowRealMatrix(xs.size(), fixedSigma() ? 4 : 5)
            for (int i = 0; i < xs.size(); i++) {
                double dx = xs[i] - x0, dy = ys[i] - y0, r2 = dx * dx + dy * dy
                double e = Math.exp(-r2 / (2 * s * s))
                value.setEntry(i, b + a * e)
                jacobian.setRow(i, ([1, e, a * e * dx / (s * s), a * e * dy / (s * s)]
                    + (fixedSigma() ? [] : [a * e * r2 / (s * s * s)])) as double[])
            }
            new Pair(value, jacobian)
        } as MultivariateJacobianFunction
        def start = [low, high - low, cx, cy] + (fixedSigma() ? [] : [Math.max(sigma0, 1.0d)])
        try {
            def optimum = new LevenbergMarquardtOptimizer().optimize(new LeastSquaresBuilder()
                .model(model).target(values as double[]).start(start as double[])
                .maxEvaluations(1000).maxIterations(1000).build())
            def p = optimum.getPoint()
            spot.putFeature("POSITION_X", p.getEntry(2) * cal.pixelWidth)
            spot.putFeature("POSITION_Y", p.getEntry(3) * cal.pixelHeight)
        } catch (org.apache.commons.math3.exception.MathIllegalStateException e) {
            // No convergence: the spot keeps its position.
        }
    }
}
