/*
 * Starts the ImageJ user interface, makes sure an output folder exists in the working directory,
 * opens two single-channel 32-bit TIFFs and shows them as Ch2 and Ch1, then runs a Groovy script
 * with no inputs passed in. The images are opened and shown before the script is started, so they
 * are already on display when it runs.
 */
package de.dalrano.liveim;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.script.ScriptException;

import net.imagej.Dataset;
import net.imagej.ImageJ;

public class Main_spotfinder_class {

    public static void main(String... args) throws FileNotFoundException, ScriptException {

        final ImageJ ij = new ImageJ();
        ij.ui().showUI();

        final Path repopath = Paths.get("./");
    	
    	System.out.println(repopath.toAbsolutePath());

        // The folder is created only when missing, since createDirectory throws for an existing
        // one.
        if (!Files.exists(Paths.get(repopath.toAbsolutePath() + File.separator + "output"))) {
		    try{
		        Files.createDirectory(Paths.get(repopath.toAbsolutePath() + File.separator + "output"));
		    } 
		    catch (IOException e){
		    	e.printStackTrace();
		    }
		}
        	
    	  	
    	final String fname_stack1 = repopath.toAbsolutePath()
				 + File.separator
				 + "resources/data/singlechannel/32bit_deco/IMG0001_NUP107_Abb635P_RANBP2_Ax594_AFM_STED_Abb635P.tif";
    	        
    	final String fname_stack2 = repopath.toAbsolutePath() 
    			+ File.separator 
    			+ "resources/data/singlechannel/32bit_deco/IMG0001_NUP107_Abb635P_RANBP2_Ax594_AFM_STED_Ax594.tif";
    	
    	final String outdir_spotfinder = repopath.toAbsolutePath() + File.separator + "output";
    	final String outputfile_summary = repopath.toAbsolutePath() + File.separator + "output/outfile_summary.csv";
    	
	// A failed open of either file is printed and skipped. The script below still runs, showing
	// only the images opened before the failure.
	try {
		// Open Image
	  Dataset image = ij.scifio().datasetIO().open(fname_stack1);
	  System.out.println("Load image");
	  image.setName("Ch2");
	  ij.ui().show(image);

	  Dataset image2 = ij.scifio().datasetIO().open(fname_stack2);
	  System.out.println("Load image");
	  image2.setName("Ch1");
	  ij.ui().show(image2);

	} catch (IOException e) {
	  System.out.println("Error");
	  e.printStackTrace();
	}


     // No inputs are passed and processing is off. The returned Future is not awaited, so main can
     // return before the script ends.
     ij.script().run(new File(repopath.toAbsolutePath()
              + File.separator
              + "src/main/resources/scripts/Liveim/npcfinder/run_spotfinder_.groovy"), false
    		 );


    }
    

}
