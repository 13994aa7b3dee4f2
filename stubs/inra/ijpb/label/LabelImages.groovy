/*
 * Stand-in for MorphoLibJ's LabelImages, which Maven Central does not serve here: area and border
 * filters, renumbering and selection of the labels in a label image (0 is background).
 */
package inra.ijpb.label

import ij.process.ByteProcessor
import ij.process.ImageProcessor

class LabelImages {

    static int[] findAllLabels(ImageProcessor labels) {
        areas(labels).keySet().sort() as int[]
    }

    /** Returns a copy without the labels smaller than minArea pixels. */
    static ImageProcessor areaOpening(ImageProcessor labels, int minArea) {
        def small = areas(labels).findAll { it.value < minArea }.keySet()
        ImageProcessor out = labels.duplicate()
        clear(out, small)
        out
    }

    /** Renumbers the labels 1, 2, 3... in the order of their ids, in place. */
    static void remapLabels(ImageProcessor labels) {
        def ids = findAllLabels(labels)
        def newIds = [:]
        ids.eachWithIndex { int id, int i -> newIds[id] = i + 1 }
        for (int p = 0; p < labels.getPixelCount(); p++) {
            int v = (int) labels.getf(p)
            if (v != 0) {
                labels.setf(p, newIds[v] as float)
            }
        }
    }

    /** Clears the labels that touch the image border, in place. */
    static void removeBorderLabels(ImageProcessor labels) {
        int w = labels.getWidth(), h = labels.getHeight()
        def border = [] as Set
        for (int x = 0; x < w; x++) {
            border << (int) labels.getf(x, 0) << (int) labels.getf(x, h - 1)
        }
        for (int y = 0; y < h; y++) {
            border << (int) labels.getf(0, y) << (int) labels.getf(w - 1, y)
        }
        clear(labels, border)
    }

    /** Returns a binary image (255 on 0) of the label with the largest area. */
    static ImageProcessor keepLargestLabel(ImageProcessor labels) {
        def largest = areas(labels).max { it.value }?.key
        def out = new ByteProcessor(labels.getWidth(), labels.getHeight())
        for (int p = 0; p < labels.getPixelCount(); p++) {
            if (largest != null && (int) labels.getf(p) == largest) {
                out.set(p, 255)
            }
        }
        out
    }

    private static Map<Integer, Integer> areas(ImageProcessor labels) {
        def areas = [:] as TreeMap
        for (int p = 0; p < labels.getPixelCount(); p++) {
            int v = (int) labels.getf(p)
            if (v != 0) {
                areas[v] = (areas[v] ?: 0) + 1
            }
        }
        areas
    }

    private static void clear(ImageProcessor labels, Collection ids) {
        for (int p = 0; p < labels.getPixelCount(); p++) {
            if (((int) labels.getf(p)) in ids) {
                labels.setf(p, 0)
            }
        }
    }
}
