/*
 * Crops the current hyperstack to user-chosen ranges of channels, z planes and time frames, and
 * shows the result as a new composite image. run asks for 1-based inclusive ranges, which default
 * to the full size. crop then walks every C/Z/T position of the output, maps it back to a source
 * slice with Bio-Formats index arithmetic, and copies that slice's label and processor. The source
 * window is closed afterwards unless the user keeps it.
 */
package ZentaRa;

import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import loci.formats.FormatTools;
import loci.plugins.util.LibraryChecker;

/*Crops a czt stack to the specified range of channels, z planes and time frames
 */
public class CropHyperstack implements PlugInFilter{
    private String arg;
    private ImagePlus imp;
    public boolean canceled;

    /**
     * DOES_ALL accepts any pixel type, and NO_CHANGES tells ImageJ the source image is not
     * modified.
     */
    public int setup(String arg, ImagePlus imp){
	this.arg=arg;
	this.imp=imp;
	return DOES_ALL|NO_CHANGES;
    }

    public void run(ImageProcessor ip){
	// check that we have proper Java
        if (!LibraryChecker.checkJava()) return;

        // check that we have the required ImageJ version
        if (!LibraryChecker.checkImageJ()) return;

        // check that an image is open
        int[] wList = WindowManager.getIDList();
        if (wList==null) {
            IJ.error("No images are open.");
            return;
        }	
	// getDimensions returns width, height, channels, slices and frames, so indices 2 to 4 supply
	// the defaults for the "to" fields.
	int[] dims=imp.getDimensions();
	GenericDialog gd= new GenericDialog("Crop Hyperstack");
	gd.addNumericField("C from: \t", 1, 0);
	gd.addNumericField("C to: \t", dims[2], 0);
	gd.addNumericField("Z from: \t", 1, 0);
	gd.addNumericField("Z to: \t", dims[3], 0);
	gd.addNumericField("T from: \t", 1, 0);
	gd.addNumericField("T to: \t", dims[4], 0);
	gd.addCheckbox("Keep original", false);

	gd.showDialog();
	if (gd.wasCanceled())
	    return;
	// Index 0 holds channels and index 1 holds z; the frame range goes in framepos. All values
	// stay 1-based and inclusive, as entered.
	int[] from={0,0};
	int[] to={0,0};
	int[] framepos={0,0};
	from[0]=(int) gd.getNextNumber();
	to[0]=(int) gd.getNextNumber();
	from[1]=(int) gd.getNextNumber();
	to[1]=(int) gd.getNextNumber();
	framepos[0]=(int) gd.getNextNumber();
	framepos[1]=(int) gd.getNextNumber();
	boolean keeporig=gd.getNextBoolean();
	ImagePlus cropped=crop(dims,from,to,framepos);

	CompositeImage out=new CompositeImage(cropped);
	if (imp.isComposite())
	    new CompositeImage(imp);
	else{
	    out.setMode(CompositeImage.COMPOSITE);
	}
	out.show();
	if (!keeporig)
	    imp.close();

    }

    private ImagePlus crop(int[] dims, int[] from, int[] to, int[] framepos){
	String dim_order="XYCZT";
	// Sizes are inclusive counts, so C 2 to 3 gives 2 channels. Example: C 2..3, Z 1..5, T 1..1 of
	// a 4-channel stack gives newdims {2,5,1} and 10 output slices.
	int[] newdims={to[0]-from[0]+1, to[1]-from[1]+1, framepos[1]-framepos[0]+1};
	int newlength = newdims[0] * newdims[1] * newdims[2];
	int length = dims[2]*dims[3]*dims[4];
	ImageStack outStack=new ImageStack(dims[0], dims[1]);
	ImageStack stack=imp.getStack();
	int[] temp=new int[3];
	for (int i=0; i<newlength;i++){
	    // getZCTCoords returns z, c, t in that order. Each is shifted by its 1-based start minus
	    // 1, and the source index gets +1 because ImageStack slices start at 1. For output i=0
	    // (c0,z0,t0) with C from 2, the source is c1,z0,t0, which is XYCZT index 1, slice 2.
	    temp=FormatTools.getZCTCoords(dim_order, newdims[1], newdims[0], newdims[2], newlength, i);
	    outStack.addSlice(stack.getSliceLabel(FormatTools.getIndex(dim_order, dims[3], dims[2], dims[4], length, temp[0]+from[1]-1, temp[1]+from[0]-1, temp[2]+framepos[0]-1)+1), stack.getProcessor(FormatTools.getIndex(dim_order, dims[3], dims[2], dims[4], length, temp[0]+from[1]-1, temp[1]+from[0]-1, temp[2]+framepos[0]-1)+1));
	}
	ImagePlus cropped=new ImagePlus(imp.getTitle()+ " cropped", outStack);
	// Takes channels, slices and frames; their product equals the number of slices added above.
	cropped.setDimensions(newdims[0],newdims[1],newdims[2]);
	cropped.setCalibration(imp.getCalibration());
	cropped.setFileInfo(imp.getOriginalFileInfo());
	return cropped;
    }
	
}
