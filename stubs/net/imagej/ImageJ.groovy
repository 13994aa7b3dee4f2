/*
 * Stand-in for the ImageJ 2 gateway, which Maven Central does not serve here. It holds only what
 * the three start classes call: ui() opens the ImageJ 1 window and shows images, scifio() reads
 * image files with ImageJ 1, and script() is scijava-common's own script service, which runs the
 * Groovy scripts through the JSR-223 engine and fills their #@ parameters.
 */
package net.imagej

import ij.IJ
import ij.Menus
import org.codehaus.groovy.jsr223.GroovyScriptEngineFactory
import org.scijava.Context
import org.scijava.script.ScriptService

class ImageJ {

    private final Context context = new Context(ScriptService)
    private final UI ui = new UI()
    private final Scifio scifio = new Scifio()

    UI ui() { ui }

    Scifio scifio() { scifio }

    ImageJ() {
        // scijava-common finds no JSR-223 engines by itself; the Groovy one is added by hand.
        script().getIndex().add(new GroovyScriptEngineFactory(), false)
    }

    ScriptService script() { context.getService(ScriptService) }

    static class UI {
        void showUI() {
            if (IJ.getInstance() == null) {
                new ij.ImageJ()
            }
            // The SIFT alignment command stand-in; the menus above are built without it.
            Menus.getCommands().put("Linear Stack Alignment with SIFT", "sift.Linear_Stack_Alignment_with_SIFT")
        }

        void show(Dataset dataset) {
            dataset.imp.setTitle(dataset.name)
            dataset.imp.show()
        }
    }

    static class Scifio {
        DatasetIO datasetIO() { new DatasetIO() }
    }

    static class DatasetIO {
        Dataset open(String path) throws IOException {
            def imp = new File(path).isFile() ? IJ.openImage(path) : null
            if (imp == null) {
                throw new IOException("Cannot read image " + path)
            }
            new Dataset(imp)
        }
    }
}
