/*
 * Stand-in for the SIFT stack alignment plugin, which Maven Central does not serve here. It does
 * NOT align: it leaves an unchanged copy of the current stack, titled as an aligned result, as the
 * current image, so that the ImageJ 1 command "Linear Stack Alignment with SIFT" gives its caller
 * an image back. The net.imagej.ImageJ stand-in registers it under that command name.
 */
package sift

import ij.IJ
import ij.plugin.PlugIn

class Linear_Stack_Alignment_with_SIFT implements PlugIn {

    void run(String arg) {
        def imp = IJ.getImage()
        def aligned = imp.duplicate()
        aligned.setTitle("Aligned " + imp.getStackSize() + " of " + imp.getStackSize())
        aligned.show()
    }
}
