/*
 * Acts as an ImageJ plugin filter: setup stores the argument and image, and run checks the Java
 * and ImageJ versions through LibraryChecker before opening the unmixing window.
 */
package ZentaRa.SpectralUnmixing;

import ij.ImagePlus;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import loci.plugins.util.LibraryChecker;

/** 
 * Core functionality for Spectral Unmixing plugin
 */


public class SpectralUnmixing  implements PlugInFilter
{
	
	public boolean canceled = false;
	
	private String arg;
	private ImagePlus imp;
	
	public void DoSpectralUnmixing()
	{
		
	}
	
//PlugInFilter
    public int setup(String arg, ImagePlus imp) {
        this.arg = arg;
        this.imp = imp;
        // Accepts every image type and reports that the filter leaves the input image unchanged.
        return PlugInFilter.DOES_ALL + PlugInFilter.NO_CHANGES;
    }

    public void run(ImageProcessor ip) {
        // check dependencies
        if (!LibraryChecker.checkJava()) return;
        if (!LibraryChecker.checkImageJ()) return;
    	
    	//create an open graphical interface
        SwingUtilities.invokeLater(new Runnable() {
            @Override
        	public void run() {
                createAndShowGUI();}});
    }
    
    private void createAndShowGUI() { 	
    	SpectralUnmixing_frame frame = new SpectralUnmixing_frame("Spectral Unmixer"); 		
    	
        // Closing disposes only this window and leaves ImageJ running.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        //Display the window.
        frame.pack();
        frame.setVisible(true);
    }
	
	
}
