/*
 * Builds the main window of the unmixing tool: a combo of open ImageJ images, the
 * calibration-loading and parameter panels, and Unmix, Mix and Help buttons. Picking an image
 * reads its dye list from metadata and, when the list differs from the previous one, replaces the
 * SpectralUnmixer and both sub-panels with fresh ones sharing it. Unmix runs the unmixer on the
 * selected image with its excitation intensities, while Mix builds a synthetic pure-structure
 * image and unmixes that. All image lookups go through the parallel titles and wList arrays by
 * combo index.
 */
package ZentaRa.SpectralUnmixing;

import ZentaRa.misc.ConvenientMetadata;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import loci.formats.FormatTools;

public class Panel_Startup extends JPanel implements ActionListener {
	String[] Dyes;	
	String[] titles;
	/**
	 * ImageJ window IDs captured once at construction, index-aligned with titles; images opened
	 * later are not listed.
	 */
	int wList[];
	SpectralUnmixer MyUnmixer;
	   
	protected  	JPanel  pnlSelImp;
	protected  	JComboBox   cbxSelImp;
	protected   JButton butUnmix;
	protected   JButton butMix;
	protected	Panel_LoadCalImps CalImpsLoader;	
	protected	Panel_ShowParameters ParameterShower;
		
	Panel_Startup() {
    	this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		wList = WindowManager.getIDList();
        // With no open images the constructor stops here, leaving the panel empty and every
        // component field null.
        if (wList==null) {
            IJ.error("No images are open.");
            return;
        }
        titles = new String[wList.length];
        for (int i=0; i<wList.length; i++) {
            ImagePlus imp = WindowManager.getImage(wList[i]);
            // A window that is gone by this lookup gets an empty title, which keeps both arrays
            // the same length.
            titles[i] = imp!=null?imp.getTitle():"";
        }
        
        pnlSelImp=new JPanel();
        pnlSelImp.setLayout(new BoxLayout(pnlSelImp, BoxLayout.X_AXIS));
        // The first title is selected on construction, before the listener is attached, so
        // initDyes below reads image 0 without a combo event.
        cbxSelImp=new JComboBox(titles);
        cbxSelImp.setActionCommand("cbxSelImp");
        cbxSelImp.addActionListener(this);
        pnlSelImp.add(cbxSelImp); 		

        // On this first call Dyes is still null, so initDyes always builds the unmixer and both
        // panels; they are added to the layout just below.
        initDyes();	
        // Both sub-panels start disabled until an image is picked in the combo.
        CalImpsLoader.disable();        
        ParameterShower.disable();
        

        this.add(pnlSelImp);
        this.add(CalImpsLoader);
    	this.add(ParameterShower);

        butUnmix = new JButton("Unmix");
        butUnmix.setActionCommand("butUnmix");
        butUnmix.addActionListener(this);
        this.add(butUnmix);

        butMix = new JButton("Mix");
        butMix.setActionCommand("butMix");
        butMix.addActionListener(this);
        this.add(butMix);
        
        JButton butHelp = new JButton("Help");
        butHelp.setActionCommand("help");
        butHelp.addActionListener(this);
        this.add(butHelp);	        
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent){
        //Action Listeners for all buttons etc. of GUI
         
        if ("cbxSelImp".equals(actionEvent.getActionCommand())){
     			initDyes();
     			// initDyes may have replaced the panels, so enabling reaches whichever ones are
     			// current.
     			CalImpsLoader.enable();
     			ParameterShower.enable();
        	}
        else if ("butUnmix".equals(actionEvent.getActionCommand())){
                    doUnmix();	
		}
        else if ("butMix".equals(actionEvent.getActionCommand())){
            doMix();	
		}
        else if ("help".equals(actionEvent.getActionCommand())){
            IJ.showMessage("Unmixes mixed channels based on images containing only one dye and one excitation at a time.\n\n" +
            		" The output is given in promille of the calibration structure.\n" +
            		"That is, if the calibration image was recorded with 4µW and yields 60 counts,\n" +
            		" and the image to be unmixed was recorded with 1µW and has 30 counts, the result will have a pixel value of 2000.");
		}
    }
    
	private void initDyes(){
    	
    	String[] Dyes_prev=Dyes;
    	//resolve the dyes and initiate local Dyes variable (important for redraw method of LoadCalImps!)
        ImagePlus imp=WindowManager.getImage(wList[cbxSelImp.getSelectedIndex()]);        
        ConvenientMetadata Met=new ConvenientMetadata(imp);
        Dyes=Met.getDyes();
                                
        // When a dye set already exists and the new image reports the same dyes, the current
        // unmixer and panels are kept and the method returns.
        if(Dyes_prev!=null) {
        	if(Dyes==null){
        		IJ.showMessage("Dyes is null. returning");
        		return;
        		}
        	else if(Dyes.length==Dyes_prev.length){
        		boolean dyesAreEqual=true;
        		// Dyes must match name for name and in the same order; a reordered list counts as
        		// a new set and resets the calibration.
        		for(int int_iter=0;int_iter<Dyes.length;int_iter++){if(!Dyes[int_iter].equals(Dyes_prev[int_iter])){dyesAreEqual=false;}}
        		if (dyesAreEqual==true) {
        				return;
        		}//end if dyesAreEqual
        	}//end if same number of dyes as previously selected
        }//end if there is something set already
        IJ.showMessage("Different Dye set! Resetting Parameters");
        int numStr=Dyes.length;
        // A fresh unmixer drops all calibrated parameters, and both new panels receive this one so
        // they share it.
        MyUnmixer=new SpectralUnmixer(numStr);
        // The new panels take the place of the old ones, which the constructor has not added yet
        // on the first call.
        int index=CalImpsLoader==null?-1:this.getComponentZOrder(CalImpsLoader);
        // index is the old calibration panel's position, with the parameter panel right after it;
        // after both are removed, inserting at index and index+1 restores the order, e.g. 1 and 2
        // behind the selector row at 0.
        if (index>=0){
        	this.remove(CalImpsLoader);
        	this.remove(ParameterShower);
        }
        CalImpsLoader = new Panel_LoadCalImps( titles, wList, Dyes, MyUnmixer );		            
        ParameterShower = new Panel_ShowParameters( MyUnmixer, Dyes );
        if (index>=0){
        	this.add(CalImpsLoader, index);
        	this.add(ParameterShower, index+1);
        }
        this.validate();
        this.repaint();
    }//end dyes resolve
	


	
	
	private void doUnmix(){
        ImagePlus imp=WindowManager.getImage(wList[cbxSelImp.getSelectedIndex()]);        	         
        ConvenientMetadata Met=new ConvenientMetadata(imp);
        double[] ex_ints=Met.getExInts();
        // Excitation intensities come from the image's own metadata, and the unmixed result opens
        // as a new window.
        MyUnmixer.Unmix(imp, ex_ints).show();        	
	}
	private void doMix(){
        ImagePlus SourceImp=WindowManager.getImage(wList[cbxSelImp.getSelectedIndex()]);        	         
        // Works on a copy, so the source image keeps its pixels.
        ImagePlus imp=SourceImp.duplicate();
        
        GenericDialog gd=new GenericDialog("Mix");
        gd.addChoice("Structure to mix:", Dyes, Dyes[0]);
        gd.showDialog();
        if (gd.wasCanceled()) return;
        int supposedStructureIndex=gd.getNextChoiceIndex();
        imp.setTitle("Mixed with supposed structure at "+Dyes[supposedStructureIndex]);

        ImageStack imps=imp.getImageStack();
        String dimensionOrder="XYCZT";

        int numSlices=imp.getNSlices();
        int numChannels=imp.getNChannels();
        int numFrames=imp.getNFrames();
        int[] ind_channel = new int[numChannels];
			         
		for(int int_iterate_curSlice=0;int_iterate_curSlice<numSlices;int_iterate_curSlice++){
			for(int int_iterate_curFrame=0;int_iterate_curFrame<numFrames;int_iterate_curFrame++){
				for(int int_iterate_curX=0;int_iterate_curX<imps.getWidth();int_iterate_curX++){
					for(int int_iterate_curY=0;int_iterate_curY<imps.getHeight();int_iterate_curY++){
						for(int int_iterate_curChannel=0;int_iterate_curChannel<numChannels;int_iterate_curChannel++){
							double curMixedIntensity;
							
							// Channel c stands for dye c: at each pixel the chosen structure's
							// channel is set to 1 and every other channel to 0.
							if(int_iterate_curChannel==supposedStructureIndex){curMixedIntensity=1.0;}
							else {curMixedIntensity=0.0;}
							
							// getIndex maps z, c, t to a zero-based plane number in XYCZT order, c
							// + C*(z + Z*t); with 2 channels and 3 slices, z=1, c=1, t=0 gives
							// plane 3.
							ind_channel[int_iterate_curChannel]=FormatTools.getIndex(dimensionOrder,numSlices,numChannels,numFrames,numSlices*numChannels*numFrames,int_iterate_curSlice,int_iterate_curChannel,int_iterate_curFrame);					
							imps.setVoxel(int_iterate_curX, int_iterate_curY, ind_channel[int_iterate_curChannel], curMixedIntensity);
						}//end for Channels as second index
					}//end for Y
				}//end for X
			}//end for Frames
		}//end for Slices			    

		imp.show();
		
		
		
        // Excitation intensities are read from the source image, not the copy, before the
        // synthetic image is unmixed.
        ConvenientMetadata Met=new ConvenientMetadata(SourceImp);
        double[] ex_ints=Met.getExInts();
        MyUnmixer.Unmix(imp, ex_ints).show();        	
	}//end doMix
}
