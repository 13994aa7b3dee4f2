/*
 * Stand-in for MorphoLibJ's BinaryImages, which Maven Central does not serve here: labels the
 * connected components of the non-zero pixels (4- or 8-connected) in a 16-bit image.
 */
package inra.ijpb.binary

import ij.process.ImageProcessor
import ij.process.ShortProcessor

class BinaryImages {

    static ImageProcessor componentsLabeling(ImageProcessor ip, int connectivity, int bitDepth) {
        int w = ip.getWidth(), h = ip.getHeight()
        // bitDepth is ignored and the labels are always 16-bit in this stub, unlike MorphoLibJ,
        // which returns a label image of the requested bit depth.
        def labels = new ShortProcessor(w, h)
        def steps = connectivity == 8 ? [[1, 0], [-1, 0], [0, 1], [0, -1], [1, 1], [1, -1], [-1, 1], [-1, -1]]
                                      : [[1, 0], [-1, 0], [0, 1], [0, -1]]
        int[] queue = new int[w * h]
        int label = 0
        for (int start = 0; start < w * h; start++) {
            if (ip.getf(start) == 0 || labels.get(start) != 0) {
                continue
            }
            label++
            int head = 0, tail = 0
            queue[tail++] = start
            labels.set(start, label)
            while (head < tail) {
                int p = queue[head++]
                int x = p % w, y = p.intdiv(w)
                for (s in steps) {
                    int xx = x + s[0], yy = y + s[1]
                    int q = yy * w + xx
                    if (xx >= 0 && yy >= 0 && xx < w && yy < h && ip.getf(q) != 0 && labels.get(q) == 0) {
                        labels.set(q, label)
                        queue[tail++] = q
                    }
                }
            }
        }
        labels
    }
}
