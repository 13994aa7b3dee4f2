/*
 * Starts the ImageJ user interface, makes sure an output folder exists in the working directory,
 * opens one single-channel 32-bit TIFF and shows it under the name Ch2, then runs a Groovy script
 * without passing it inputs.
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

public class Main_spottracker_class {

    public static void main(String... args) throws FileNotFoundException, ScriptException {

        final ImageJ ij = new ImageJ();
        ij.ui().showUI();

        final Path repopath = Paths.get("./");
    	
    	System.out.println(repopath.toAbsolutePath());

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
    	        
    	
    	
	// If the file cannot be opened, the error is printed and the script is still started, with no
	// image shown.
	try {
		// Open Image
	  Dataset image = ij.scifio().datasetIO().open(fname_stack1);
	  System.out.println("Load image");
	  image.setName("Ch2");
	  ij.ui().show(image);

	  

	} catch (IOException e) {
	  System.out.println("Error");
	  e.printStackTrace();
	}


     // Started with processing off and no inputs. The Future it returns is not awaited.
     ij.script().run(new File(repopath.toAbsolutePath()
              + File.separator
              + "src/main/resources/scripts/Liveim/npcfinder/runSpotTracker_.groovy"), false
    		 );
   

    }
    

}
