/*
 * Spock spec that runs the project's Groovy scripts through one shared ImageJ gateway, whose UI
 * setupSpec shows once before any feature. Images are opened from the test resources and shown
 * under the titles "Ch2" and "Ch1", which the scripts look up through WindowManager. Each script
 * runs through the script service, and get() blocks until it ends. The register feature and the
 * no-cell feature share the temp folder and its summary.csv; the no-cell feature deletes that file
 * first, so that its absence afterwards shows that no row was written.
 */
package de.dalrano.liveim

import ij.IJ
import ij.WindowManager
import net.imagej.ImageJ
import spock.lang.Shared
import spock.lang.Specification

import java.nio.file.Files

/** Runs the scripts through the gateway's script service, as the three start classes do. */
class ScriptsSpec extends Specification {

    @Shared ImageJ ij = new ImageJ()
    /**
     * One temp folder for the whole spec: ROI zips, report TIFFs and summary.csv from every
     * register run pile up here.
     */
    @Shared File out = Files.createTempDirectory("liveim").toFile()
    static final String DATA = "resources/data/singlechannel/"
    static final String DECO = DATA + "32bit_deco/IMG0001_NUP107_Abb635P_RANBP2_Ax594_AFM_STED_"

    def setupSpec() { ij.ui().showUI() }

    /**
     * Opens DECO + file + ".tif" with SCIFIO; for example, "Abb635P" reads
     * ".../IMG0001_NUP107_Abb635P_RANBP2_Ax594_AFM_STED_Abb635P.tif". The name set here is the
     * title the scripts search for.
     */
    def show(String name, String file) {
        def image = ij.scifio().datasetIO().open(DECO + file + ".tif")
        image.setName(name)
        ij.ui().show(image)
    }

    def "runSpotTracker_ tracks the spots of Ch2 and prints the spot it looks up"() {
        given:
        show("Ch2", "Abb635P")
        def stdout = System.out
        def buffer = new ByteArrayOutputStream()
        // The print stream autoflushes, so everything the script prints is in the buffer by the
        // time it is read.
        System.setOut(new PrintStream(buffer, true))

        when:
        ij.script().run(new File("src/main/resources/scripts/Liveim/npcfinder/runSpotTracker_.groovy"), false).get()
        System.setOut(stdout)

        then:
        buffer.toString().contains("Computing link features")
        buffer.toString() =~ /POSITION_X:/
    }

    /**
     * Passes every #@ input of the register script as name/value pairs, and points
     * outdir_spotfinder and outfile_summary at the shared temp folder.
     */
    def runRegister(String imgpath) {
        ij.script().run(new File("src/main/resources/scripts/Liveim/npc-finder/register_image_spotfinder_.groovy"), false,
                "imgpath", imgpath, "outdir_spotfinder", out.path, "outfile_summary", new File(out, "summary.csv").path,
                "best_zslice_method", "max_intensity", "zproj", "max", "sigma", 1, "prominence", 0.5, "thrfactor", 0.5,
                "thr_mask", 11, "spot_dilation", 7, "min_area_mask", 20, "shrink_mask", 20, "refine_diameter", 5).get()
    }

    def "a script gets the values of its two #@ inputs"() {
        given:
        def script = new File(out, "two_inputs.groovy")
        // "ab" * 2 is string repetition in Groovy, so the declared output must come back as
        // "abab".
        script.text = "#@ String name\n#@ Integer count\n#@output String result\nresult = name * count\n"

        expect:
        ij.script().run(script, false, "name", "ab", "count", 2).get().getOutput("result") == "abab"
    }

    def "the register script saves ROIs and reports and appends one summary row"() {
        when:
        runRegister(DATA + "16bit_unsigned/IMG0012_NUP107_Abb635P_TPR_Ax594_AFM_STAR 635P.tif")
        def lines = new File(out, "summary.csv").readLines()

        then:
        lines.size() == 2
        // The row starts with the file name minus ".tif", which the script uses as the image name.
        lines[1].startsWith("IMG0012_NUP107_Abb635P_TPR_Ax594_AFM_STAR 635P,")
        ["_rois.zip", "_bestSlice.tif", "_subSlices.tif"].every { new File(out, "IMG0012_NUP107_Abb635P_TPR_Ax594_AFM_STAR 635P" + it).isFile() }
    }

    def "an image with no cell writes no summary row"() {
        given:
        def dot = new File(out, "dot.tif")
        // Three black 16-bit slices, each with a single pixel of 1000 at (64, 64); the test
        // expects SpotFinder to find no cell mask in this image.
        def imp = IJ.createImage("dot", "16-bit black", 128, 128, 3)
        (1..3).each { imp.getStack().getProcessor(it).set(64, 64, 1000) }
        IJ.saveAsTiff(imp, dot.path)
        new File(out, "summary.csv").delete()

        when:
        runRegister(dot.path)

        then:
        IJ.getLog().contains("No cell mask found in dot")
        !new File(out, "summary.csv").exists()
    }

    def "run_spotfinder_ shows the reports of Ch2 and Ch1"() {
        given:
        show("Ch2", "Abb635P")
        show("Ch1", "Ax594")

        when:
        ij.script().run(new File("src/main/resources/scripts/Liveim/npcfinder/run_spotfinder_.groovy"), false).get()

        then:
        ["Ch2 bestSlice", "Ch1 bestSlice", "Ch2 subSlices", "Ch1 subSlices"].every { WindowManager.getImage(it) != null }
    }

}
