/*
 * Stand-in for MorphoLibJ's structuring element, which Maven Central does not serve here: a disk
 * or a square of a given radius that applies a minimum or maximum filter to an image.
 */
package inra.ijpb.morphology

import ij.plugin.filter.RankFilters
import ij.process.ImageProcessor

class Strel {

    enum Shape {
        DISK, SQUARE

        Strel fromRadius(int radius) {
            new Strel(this, radius)
        }
    }

    final Shape shape
    final int radius

    Strel(Shape shape, int radius) {
        this.shape = shape
        this.radius = radius
    }

    /** Returns a filtered copy: the maximum (max true) or minimum over the element at each pixel. */
    ImageProcessor filter(ImageProcessor ip, boolean max) {
        ImageProcessor out = ip.duplicate()
        if (shape == Shape.DISK) {
            new RankFilters().rank(out, radius, max ? RankFilters.MAX : RankFilters.MIN)
        } else {
            // The square is separable: a line along x, then one along y.
            rankLine(out, max, 1, 0)
            rankLine(out, max, 0, 1)
        }
        out
    }

    private void rankLine(ImageProcessor ip, boolean max, int dx, int dy) {
        ImageProcessor src = ip.duplicate()
        int w = ip.getWidth(), h = ip.getHeight()
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float v = src.getf(x, y)
                for (int k = -radius; k <= radius; k++) {
                    int xx = Math.min(Math.max(x + k * dx, 0), w - 1)
                    int yy = Math.min(Math.max(y + k * dy, 0), h - 1)
                    float n = src.getf(xx, yy)
                    v = max ? Math.max(v, n) : Math.min(v, n)
                }
                ip.setf(x, y, v)
            }
        }
    }
}
