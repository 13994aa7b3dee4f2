/*
 * Stand-in for the ImageJ 2 Dataset, which Maven Central does not serve here: an ImageJ 1 image
 * with the name it is shown under.
 */
package net.imagej

import ij.ImagePlus

class Dataset {
    final ImagePlus imp
    String name

    Dataset(ImagePlus imp) {
        this.imp = imp
        this.name = imp.getTitle()
    }
}
