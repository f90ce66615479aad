/*
 * An ImageJ plugin that lets the user pick several files, opens each with Bio-Formats, and hands
 * the resulting images to a channel-selection window that builds the merged image. The plugin only
 * loads the files and shows that window. The merge runs later, when the window's OK button is
 * pressed.
 */
package ZentaRa.ConcatenateOMETIFFs;

import ij.IJ;
import ij.ImagePlus;
import ij.io.OpenDialog;
import ij.plugin.PlugIn;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

import loci.formats.FormatException;
import loci.plugins.BF;
import loci.plugins.util.LibraryChecker;

public class ConcatenateOMETIFFs implements PlugIn{
	
	// ***** Variables *****
	
   private ImagePlus imp;
   public boolean canceled;
   private String arg;
	
   public void run(String arg) {
	   // Stops silently if the Java or ImageJ version check fails.
	   if (!LibraryChecker.checkJava()) return;
	   if (!LibraryChecker.checkImageJ()) return;
	   
	   String DirToOpen = OpenDialog.getLastDirectory();
	   File[] files;
	   
	   // Starts in ImageJ's last-used directory and allows several files to be chosen at once.
	   JFileChooser fc = new JFileChooser(DirToOpen);
	   fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
	   fc.setMultiSelectionEnabled(true);
	   int returnVal = fc.showOpenDialog(null);
	   // nothing to concatenate when the dialog was cancelled
	   if (returnVal != JFileChooser.APPROVE_OPTION) return;
	    	
       files = fc.getSelectedFiles();
	   		
	   // One image per selected file, in the order the chooser returns them.
	   ImagePlus[] imps = new ImagePlus[files.length];
		
	   for (int i=0; i<imps.length; i++) {
		   imps[i] = LoadImp(files[i]);	   
	   }
	
	
	   try{
		   
		   JFrame frame = new JFrame();
		   
		   // Throws ImageSizeNotMatchingException when the images differ in size; the catch below
		   // reports it, and the frame is never shown.
		   Panel_ChooseChannels content = new Panel_ChooseChannels(imps, frame);
		   frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		   frame.setContentPane(content);
		   frame.pack();

		   frame.setVisible(true);
		   
	   }
	   catch (Exception ex){
		   IJ.showMessage("An Exception has ocurred: "+ ex.getMessage());
	   }	   
   }
	
   /**
    * Returns the first image Bio-Formats opens from the file. If opening fails, the error is shown
    * and the preallocated one-element array stays unfilled, so null is returned.
    */
   private ImagePlus LoadImp(File openDir){
		ImagePlus[] imps = new ImagePlus[1];
		try {
			imps = BF.openImagePlus(openDir.getAbsolutePath());
		} 
		catch (FormatException exc) { 
			IJ.error("Sorry, an error occurred: " + exc.getMessage());
		    } 
		catch (IOException exc) { 
			IJ.error("Sorry, an error occurred: " + exc.getMessage());
		}
		
		return imps[0];
		
	}
	
}
