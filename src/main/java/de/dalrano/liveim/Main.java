/*
 * Starts the ImageJ user interface, makes sure an output folder exists, then runs a Groovy script
 * on one 16-bit TIFF stack with fixed parameter values. Every path is built from the absolute
 * working directory, so the data file, script and output folder resolve only when the program is
 * started from the folder that holds them.
 */
package de.dalrano.liveim;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.script.ScriptException;

import net.imagej.ImageJ;

public class Main {

    public static void main(String... args) throws FileNotFoundException, ScriptException {

        final ImageJ ij = new ImageJ();
        ij.ui().showUI();

        final Path repopath = Paths.get("./");
    	
    	System.out.println(repopath.toAbsolutePath());
         
        // The existence check comes first because createDirectory fails on a folder that already
        // exists. It also creates only the last level. A failure is printed and the run carries
        // on.
        if (!Files.exists(Paths.get(repopath.toAbsolutePath() + File.separator + "output"))) {
		    try{
		        Files.createDirectory(Paths.get(repopath.toAbsolutePath() + File.separator + "output"));
		    } 
		    catch (IOException e){
		    	e.printStackTrace();    	
		    }
		}
        	
    	final String fname_stack = repopath.toAbsolutePath() 
    			+ File.separator 
    			+ "resources/data/singlechannel/16bit_unsigned/IMG0012_NUP107_Abb635P_TPR_Ax594_AFM_STAR 635P.tif";
    	
    	final String outdir_spotfinder = repopath.toAbsolutePath() + File.separator + "output";
    	final String outputfile_summary = repopath.toAbsolutePath() + File.separator + "output/outfile_summary.csv";
 
    	// Inputs follow as alternating name and value pairs. False skips SciJava pre- and
    	// postprocessing. The returned Future is not awaited.
    	ij.script().run(new File(repopath.toAbsolutePath() 
             + File.separator
             + "src/main/resources/scripts/Liveim/npc-finder/register_image_spotfinder_.groovy"), false,
             "imgpath", fname_stack,
    		 "outdir_spotfinder", outdir_spotfinder,
             "outfile_summary", outputfile_summary,
             "best_zslice_method", "max_intensity",
             "zproj", "max",
             "sigma", 1,
             "prominence",0.5,
             "thrfactor",0.5,
             "thr_mask",11,
             "spot_dilation",7,
             "min_area_mask",20,
             "shrink_mask",20,
             "refine_diameter",5
    		 ); 

       
    }
    
    
    
    public void run(String arg) {
    }

}
