/*
 * Builds a window with one row of channel checkboxes per image and, on OK, merges the ticked
 * channels into one hyperstack with matching OME metadata. The constructor checks that all images
 * share width, height, slice and frame counts and reads each image's channel names and dyes. On
 * OK, the first image's OME-XML is taken as a template and all its channels are removed. For every
 * ticked channel, CopyChannel then appends the source's channel metadata to that template and its
 * Z×T planes to a shared stack. The result is reshaped into a hyperstack, given the rebuilt XML,
 * and shown in a Bio-Formats data browser.
 */
package ZentaRa.ConcatenateOMETIFFs;

import ZentaRa.misc.ConvenientMetadata;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileInfo;
import ij.plugin.HyperStackConverter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import loci.formats.FormatTools;
import loci.formats.MetadataTools;
import loci.formats.meta.IMetadata;
import loci.formats.ome.OMEXMLMetadata;
import loci.formats.services.OMEXMLServiceImpl;
import loci.plugins.util.DataBrowser;

import ome.xml.model.Channel;
import ome.xml.model.Image;
import ome.xml.model.OME;
import ome.xml.model.Pixels;

/**
 * The class chooses the channels to concatenate
 *
 */
public class Panel_ChooseChannels extends JPanel implements ActionListener {
	/**
	 * Channel count per image, taken from the number of dyes in its metadata.
	 */
	int[] ChannelSizes;
	ImagePlus[] imps;
	JFrame ParentFrame;
	/**
	 * ImageJ dimensions of the first image (width, height, channels, slices, frames), used as the
	 * reference for all images.
	 */
	int[] dimensions;
	/**
	 * Rows are images and columns channels; the width is the largest channel count, so cells
	 * beyond an image's own count stay null and are never read.
	 */
	JCheckBox[][] cbxChosenChannels;
	
	public Panel_ChooseChannels(ImagePlus[] image, JFrame parent)throws ImageSizeNotMatchingException{

		imps = image;
		ParentFrame = parent;
		
		// At least one image is required. Channel counts may differ between images, but width,
		// height, slices and frames must all match.
		dimensions = imps[0].getDimensions();
		
		for (int i=1; i<imps.length;i++){
			
			int[] ds = imps[i].getDimensions();
			
			if (!((dimensions[0] == ds[0])&&(dimensions[1] == ds[1])&&(dimensions[3] == ds[3])&&(dimensions[4] == ds[4]))){
				throw new ImageSizeNotMatchingException("size of image "+imps[i].getTitle()+" does not match to image "+imps[0].getTitle());
			}

		}
		
		ConvenientMetadata[] metadata = new ConvenientMetadata[imps.length];

		ChannelSizes = new int[imps.length];
		int maxChannels = 0;
		for(int i=0; i<imps.length; i++){
			metadata[i] = new ConvenientMetadata(imps[i]);
			ChannelSizes[i] = metadata[i].getDyes().length;
			
			if (ChannelSizes[i] > maxChannels){
				maxChannels = ChannelSizes[i];
			}
		}
				
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(new JLabel("Select Channels to concatenate:"));
		
		JLabel[] ImageLabels = new JLabel[imps.length];
		
		JPanel[] cbxChannels = new JPanel[imps.length];
				
		cbxChosenChannels = new JCheckBox[imps.length][maxChannels];
		
		for (int i=0; i<imps.length;i++){
			
			cbxChannels[i] = new JPanel();
			cbxChannels[i].setLayout(new BoxLayout(cbxChannels[i], BoxLayout.X_AXIS));
			
			ImageLabels[i] = new JLabel(imps[i].getTitle()+"    ");
			cbxChannels[i].add(ImageLabels[i]);

			// Each checkbox is labelled with the channel's name and dye, e.g. "DAPI - Hoechst".
			for(int j=0; j<ChannelSizes[i]; j++){
				
				
				cbxChosenChannels[i][j] = new JCheckBox(metadata[i].getChannelNames()[j] + " - "+ metadata[i].getDyes()[j]);
				cbxChannels[i].add(cbxChosenChannels[i][j]);
				
			}
			
			add(cbxChannels[i]);
		}
		
		JButton OKbut = new JButton("OK");
		OKbut.setActionCommand("butOK");
		OKbut.addActionListener(this);
		add(OKbut);
		
	}
	
	
	public void actionPerformed(ActionEvent evt) {
		String thecommand=evt.getActionCommand();
		
		
		if ("butOK".equals(thecommand)){
			
			
			ImageStack mergedStack = new ImageStack(dimensions[0],dimensions[1]);
			
			// Only the first image's OME-XML serves as the template for the output metadata.
			OMEXMLMetadata xmlMeta = (OMEXMLMetadata) MetadataTools.createOMEXMLMetadata(imps[0].getOriginalFileInfo().description);
	        
	        String newOMEXML = ""; 

			// Strips every channel in place, so the loop below rebuilds the channel list from
			// scratch in selection order.
			OME newOME = RemoveMetadataChannels((OME)xmlMeta.getRoot());
			
			// Merged channel order follows image order, then channel order. For example, ticking
			// channel 1 of image 0 and channel 0 of image 1 gives two channels in that order.
			for (int i=0;i<ChannelSizes.length;i++){
				for(int j=0; j<ChannelSizes[i]; j++){

					if (cbxChosenChannels[i][j].isSelected()){
						CopyChannel(mergedStack, imps[i], j, newOME);
					}

				}

			}
			
			ImagePlus mergeImp = new ImagePlus("Merge "+imps[0].getTitle(), mergedStack);
			// The planes were added channel by channel, each in slice, frame order; as a hyperstack
			// they are reordered to channel, slice, frame.
			mergeImp.setDimensions(mergedStack.getSize()/(dimensions[3]*dimensions[4]), dimensions[3], dimensions[4]);
			new HyperStackConverter().shuffle(mergeImp, HyperStackConverter.TZC);
			mergeImp.setOpenAsHyperStack(true);
			
			// Spatial calibration is taken from the first image.
			mergeImp.copyScale(imps[0]);
			
			IMetadata meta = MetadataTools.createOMEXMLMetadata();
			
			meta.setRoot(newOME);
			
	        	
	        	OMEXMLServiceImpl service = null;
	        	
	        	try{
	        	
	        		service = new OMEXMLServiceImpl();
	        		newOMEXML = service.getOMEXML(meta);
	        	
	        	}
	        	catch (Exception e)
	        	{
	        		IJ.showMessage("Panel_Choosehannels: could not get OMEXML");
	        	}
	        	
	        // A copy of the first image's file info is given the rebuilt OME-XML description. It stays
	        // empty if serialization failed.
	        FileInfo fi = (FileInfo) imps[0].getOriginalFileInfo().clone();

			fi.description = newOMEXML;
			
			mergeImp.setFileInfo(fi);
			
			
			// The browser gets the same XML that was stored in the file info.
			DataBrowser dataBrowser = new DataBrowser(mergeImp);
            dataBrowser.setXML(newOMEXML);
            dataBrowser.pack();
            dataBrowser.show();
			
			// The chooser window is closed once the result is displayed.
			ParentFrame.dispose();
		}
		
	}
	
	private ImagePlus getChannel(ImagePlus impOriginal, int Channel){
		
		String dimensionOrder = "XYCZT";
		
		int sizeZ = impOriginal.getNSlices();
		int sizeC = impOriginal.getNChannels();
		int sizeT = impOriginal.getNFrames();
		
		ImageStack stackOriginal = impOriginal.getImageStack();
		
		ImageStack stackNew = new ImageStack(sizeZ,1, sizeT);
		
		for (int z = 0; z < sizeZ; z++)
			for (int c = 0; c < sizeC; c++)
				for (int t = 0; t < sizeT; t++)
					for (int w = 0; w < stackNew.getWidth(); w++)
						for (int h = 0; h < stackNew.getHeight(); h++)
						{
							int indexOriginal = FormatTools.getIndex(dimensionOrder, sizeZ, sizeC, sizeT, sizeZ*sizeC*sizeT, z, c, t);
							int indexNew = FormatTools.getIndex(dimensionOrder, sizeZ, 1, sizeT, sizeZ*sizeC*sizeT, z, c, t);
							
							double value = stackOriginal.getVoxel(w, h, indexOriginal);
							stackNew.setVoxel(w, h, indexNew, value);
						}
		ImagePlus impNew = new ImagePlus();
		impNew.setProcessor(impOriginal.getProcessor());
		IJ.showMessage("how to set an imageStack to an imp?");
		return impNew;
		
	}
	
	/**
	 * Appends the source's channel iChannel (0-based), both metadata and pixels, to the shared
	 * metadata and stack. This relies on the slice and frame counts checked in the constructor.
	 */
	private void CopyChannel(ImageStack destinationStack, ImagePlus sourceImp, int iChannel, OME destMeta){
		
		OMEXMLMetadata sourceXMLMeta = (OMEXMLMetadata) MetadataTools.createOMEXMLMetadata(sourceImp.getOriginalFileInfo().description);
		
		OME sourceOME=(OME)sourceXMLMeta.getRoot();
		
		// The channel is added to the OME object passed in, which is the template built in
		// actionPerformed.
		destMeta = CopyMetadataOneChannel(destMeta, sourceOME, iChannel);
		
		for (int z=0; z<dimensions[3]; z++){
			for (int t=0; t<dimensions[4];t++){
				
				// ImageJ positions are 1-based, hence the +1 on each index.
				sourceImp.setPositionWithoutUpdate(iChannel+1, z+1, t+1);
				// Channel, Slice, Frame
				destinationStack.addSlice(sourceImp.getProcessor());

				
			}
		}
		
	}
	
    /**
     * For each image index in the destination, adds channel iChannel of the source image at the
     * same index. The source must have at least as many images, and that channel must exist.
     */
    private OME CopyMetadataOneChannel(OME destMeta, OME sourceMeta, int iChannel){
    	
    	for(int i=0; i< destMeta.sizeOfImageList(); i++){

    		Image destImage = destMeta.getImage(i);
    		Image sourceImage = sourceMeta.getImage(i);
    		
    		Channel chan = sourceImage.getPixels().copyChannelList().get(iChannel);
    		destImage.getPixels().addChannel(chan);
    		
    	}
    	return destMeta;
    	
    }
	
    /**
     * Modifies the given OME in place and returns it. Iterating over a copy of the channel list
     * keeps the removals from shifting the loop.
     */
    private OME RemoveMetadataChannels(OME sourceMeta){
    	
    	for(int i=0; i< sourceMeta.sizeOfImageList(); i++){
    		
    		Image sourceImage = sourceMeta.getImage(i);
    		
    		Pixels pix = sourceImage.getPixels();
    		List chan = pix.copyChannelList();
    		
    		for (int j=0; j<chan.size(); j++){
    			
    			pix.removeChannel((Channel)chan.get(j));
    			
    		}
    		
    		
    	}
    	return sourceMeta;
    	
    }
	
}
