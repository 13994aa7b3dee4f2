/*
 * Stand-in for MorphoLibJ's Morphology, which Maven Central does not serve here: grayscale
 * dilation, opening and closing with a structuring element, on a copy of the image.
 */
package inra.ijpb.morphology

import ij.process.ImageProcessor

class Morphology {

    static ImageProcessor dilation(ImageProcessor ip, Strel strel) {
        strel.filter(ip, true)
    }

    static ImageProcessor opening(ImageProcessor ip, Strel strel) {
        strel.filter(strel.filter(ip, false), true)
    }

    static ImageProcessor closing(ImageProcessor ip, Strel strel) {
        strel.filter(strel.filter(ip, true), false)
    }
}
