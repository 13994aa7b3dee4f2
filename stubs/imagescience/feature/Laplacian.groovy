/*
 * Stand-in for imagescience's Laplacian, which Maven Central does not serve here: the Laplacian
 * of Gaussian at scale sigma of every slice, as a new 32-bit image (a Gaussian blur, then the
 * 3x3 discrete Laplacian).
 */
package imagescience.feature

import ij.ImagePlus
import ij.ImageStack
import ij.plugin.filter.GaussianBlur
import imagescience.image.Image

class Laplacian {

    Image run(Image image, double sigma) {
        ImagePlus imp = image.imageplus()
        ImageStack stack = imp.getStack()
        ImageStack out = new ImageStack(imp.getWidth(), imp.getHeight())
        for (int i = 1; i <= stack.getSize(); i++) {
            def fp = stack.getProcessor(i).convertToFloat().duplicate()
            new GaussianBlur().blurGaussian(fp, sigma, sigma, 0.002)
            fp.convolve3x3([0, 1, 0, 1, -4, 1, 0, 1, 0] as int[])
            out.addSlice(stack.getSliceLabel(i), fp)
        }
        Image.wrap(new ImagePlus(imp.getTitle() + " Laplacian", out))
    }
}
