/*
 * Stand-in for imagescience's Image, which Maven Central does not serve here: a wrapper around an
 * ImageJ 1 image.
 */
package imagescience.image

import ij.ImagePlus

class Image {
    private final ImagePlus imp

    private Image(ImagePlus imp) {
        this.imp = imp
    }

    static Image wrap(ImagePlus imp) {
        new Image(imp)
    }

    ImagePlus imageplus() {
        imp
    }
}
