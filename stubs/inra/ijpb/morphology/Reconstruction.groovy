/*
 * Stand-in for MorphoLibJ's Reconstruction, which Maven Central does not serve here. fillHoles
 * raises every region that the image border cannot reach through lower pixels to the level of
 * its surroundings (reconstruction by erosion from the border, 4-connected), on a copy.
 */
package inra.ijpb.morphology

import ij.process.ImageProcessor

class Reconstruction {

    static ImageProcessor fillHoles(ImageProcessor ip) {
        int w = ip.getWidth(), h = ip.getHeight()
        ImageProcessor out = ip.duplicate()
        float top = (float) ip.getStatistics().max
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                out.setf(x, y, top)
            }
        }
        boolean changed = true
        while (changed) {
            changed = false
            for (int pass = 0; pass < 2; pass++) {
                int step = pass == 0 ? 1 : -1
                for (int i = 0; i < w * h; i++) {
                    int p = pass == 0 ? i : w * h - 1 - i
                    int x = p % w, y = p.intdiv(w)
                    if (x == 0 || y == 0 || x == w - 1 || y == h - 1) {
                        continue
                    }
                    float v = Math.min(out.getf(x, y), Math.min(out.getf(x - step, y), out.getf(x, y - step)))
                    v = Math.max(v, ip.getf(x, y))
                    if (v < out.getf(x, y)) {
                        out.setf(x, y, v)
                        changed = true
                    }
                }
            }
        }
        out
    }
}
