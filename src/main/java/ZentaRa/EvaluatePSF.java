/*
 * Measures point-spread widths by fitting a 2D Gaussian to every ROI of the RoiManager, in one
 * plane of a STED image and one plane of a confocal image. run collects the images, plane indices
 * and display options from a dialog, stores the options in fields and hands over to DoEvaluatePSF.
 * For each ROI, DoEvaluatePSF crops both planes, fits them and turns each sigma into a calibrated
 * FWHM and each centre into a confocal-minus-STED offset. It then averages over the ROIs and
 * normalises peak amplitudes with intensities and exposure times read from the OME-XML metadata.
 * Results go to optional tables, fit images and a cumulative histogram, plus one summary row
 * appended to the shared Results table.
 */
package ZentaRa;

import ZentaRa.GaussianFit.GaussianFit;
import ZentaRa.GaussianFit.ParametricGaussianFunction;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.ImageCanvas;
import ij.gui.Plot;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.RoiManager;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;

import loci.formats.FormatException;
import loci.formats.MetadataTools;
import loci.formats.meta.IMetadata;
import loci.plugins.util.BFVirtualStack;
import loci.plugins.util.ImageProcessorReader;
import loci.plugins.util.LibraryChecker;
import loci.plugins.util.WindowTools;

import org.apache.commons.math.FunctionEvaluationException;
import org.apache.commons.math.complex.Complex;
import org.apache.commons.math.stat.descriptive.moment.Mean;
import org.apache.commons.math.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math.util.MathUtils;

/*
 * Fits a gauss function to every ROI of the RoiManager in a STED and in a confocal image and reports
 * the peak widths, the peak intensities and the offset between both images.
 * It is possible to subtract the bead size from the measured STED peak width.
 */

public class EvaluatePSF implements PlugInFilter{
    /**
     * The option flags and bead size are reset in setup, filled from the dialog in run, and only
     * read in DoEvaluatePSF.
     */
    boolean showFits_;
    boolean showCumHisto_;
    boolean showDetailedResults_;
    double BeadSize_;
    private String arg;
    public boolean canceled;
    private ImagePlus imp;
	
    /**
     * ip[0] is the STED image and ip[1] the confocal image. Each positions entry is the 0-based
     * index of the plane to analyse: the slice passed to setSlice is that index + 1, and the XML
     * annotation read from that image's metadata is the one at that index.
     */
    public void DoEvaluatePSF(ImagePlus[] ip, int[] positions){
	// getInstance is null when the ROI Manager is not open, which leads to the "No ROIs selected."
	// branch at the end.
	RoiManager roiman=RoiManager.getInstance();
	if (roiman!=null){			
	    // ROIs are visited in Hashtable key order, and that order is the index i used in every
	    // per-ROI array and in the fit titles.
	    Hashtable rois=roiman.getROIs();
	    if (rois.size()<2)
	    {
		IJ.showMessage("more than 1 ROI needed");
		IJ.error("more than 1 ROI needed");
		return;
	    }
	    // The STED image's calibration is used for both images, for the start widths, the
	    // coordinate conversion and the FWHM scaling.
	    Calibration ca=ip[0].getCalibration();
	    double sigma_sted_estimate=0;
	    double sigma_conf_estimate=0;
		
	    // Start widths for the fits are 50 nm for STED and 200 nm for confocal, divided by the
	    // pixel width to raw pixels. Any other unit falls back to 3 and 10 calibrated units.
	    if ("\u00b5m".equals(ca.getUnit())||("micron".equals(ca.getUnit()))){
		// Example: pixelWidth 0.02 µm gives start sigmas of 2.5 px for STED and 10 px for
		// confocal.
		sigma_sted_estimate=0.050/ca.pixelWidth;
		sigma_conf_estimate=0.200/ca.pixelWidth;
	    }else if ("nm".equals(ca.getUnit())){
		sigma_sted_estimate=50/ca.pixelWidth;
		sigma_conf_estimate=200/ca.pixelWidth;
	    }else{
		sigma_sted_estimate=3/ca.pixelWidth;
		sigma_conf_estimate=10/ca.pixelWidth;
	    }
	    IMetadata meta_sted;
	    IMetadata meta_conf;

	    // The description of the original file info is parsed as OME-XML, so the annotations and
	    // exposure times can be read after the fits.
	    meta_sted = MetadataTools.createOMEXMLMetadata(ip[0].getOriginalFileInfo().description);
            meta_conf = MetadataTools.createOMEXMLMetadata(ip[1].getOriginalFileInfo().description);
		
		
	    // Both holders are reused for every ROI; setProcessor replaces their content with the new
	    // crop each time.
	    ImagePlus croppedSted=new ImagePlus();
	    ImagePlus croppedConf=new ImagePlus();
	    double[] amp_sted=new double[rois.size()];
	    double[] bg_sted=new double[rois.size()];
	    double[] deviationx_sted=new double[rois.size()];
	    double[] deviationy_sted=new double[rois.size()];
	    double[] fwhm_sted=new double[rois.size()];
	    double[] amp_conf=new double[rois.size()];
	    double[] bg_conf=new double[rois.size()];
	    double[] fwhm_conf=new double[rois.size()];
	    double[] parameter_sted={0,0,0,0,0};
	    double[] parameter_conf={0,0,0,0,0};
						
	    int i=0;
	    GaussianFit fitting=new GaussianFit(1,2);
	    for(Object key:rois.keySet()){

		Roi activeROI=(Roi)rois.get(key);
		// setSlice is 1-based, while positions holds 0-based plane indices.
		ip[0].setSlice(positions[0]+1);
		// crop() then cuts out the bounding rectangle of the ROI just set.
		ip[0].setRoi(activeROI, false);				
		croppedSted.setProcessor(ip[0].getProcessor().crop());

		// As used here, the result holds amplitude, background, x centre, y centre and sigma, in
		// that order, with the centre and sigma in pixels of the crop.
		parameter_sted=fitting.doGaussianFit(croppedSted.getChannelProcessor(), 100, sigma_sted_estimate);
					
		amp_sted[i]=parameter_sted[0];
		bg_sted[i]=parameter_sted[1];
		// getX and getY convert pixel positions to calibrated units.
		deviationx_sted[i]=ca.getX(parameter_sted[2]);
		deviationy_sted[i]=ca.getY(parameter_sted[3]);
		// FWHM = 2*sqrt(2*ln(2))*sigma
		fwhm_sted[i]=2*(new Complex(2*MathUtils.log((new Complex(1,0)).exp().getReal(),2),0)).sqrt().getReal()*parameter_sted[4]*ca.pixelWidth;  

		ip[1].setSlice(positions[1]+1);
		ip[1].setRoi(activeROI, false);
		croppedConf.setProcessor(ip[1].getProcessor().crop());

		parameter_conf=fitting.doGaussianFit(croppedConf.getChannelProcessor(), 100, sigma_conf_estimate);			
			
		amp_conf[i]=parameter_conf[0];
		bg_conf[i]=parameter_conf[1];
		// The deviation arrays first hold the STED centre. Here they are overwritten with confocal
		// minus STED, e.g. STED x 1.00 µm and confocal x 1.03 µm give 0.03 µm.
		deviationx_sted[i]=ca.getX(parameter_conf[2])-deviationx_sted[i];
		deviationy_sted[i]=ca.getY(parameter_conf[3])-deviationy_sted[i];
		fwhm_conf[i]=2*(new Complex(2*MathUtils.log((new Complex(1,0)).exp().getReal(),2),0)).sqrt().getReal()*parameter_conf[4]*ca.pixelWidth;
		// Builds a float image twice the crop size in each direction. The top row holds confocal
		// data then STED data, and the bottom row holds the matching fitted functions. The array
		// is indexed [x][y], as FloatProcessor(float[][]) expects.
		if (showFits_){
			
		    int width=croppedSted.getChannelProcessor().getWidth();
		    int height=croppedSted.getChannelProcessor().getHeight();
		    // The size comes from the STED crop; the confocal crop uses the same ROI on an image
		    // that run checked for equal width and height.
		    ParametricGaussianFunction func=new ParametricGaussianFunction(1, width, height);
		    float[][] inList=new float[2*width][2*height];
		    for (int l=0;l<height;l++){
			for (int l2=0;l2<width;l2++){
			    inList[l2][l]=croppedConf.getChannelProcessor().getPixelValue(l2, l);
			    inList[l2+width][l]=croppedSted.getChannelProcessor().getPixelValue(l2, l);
			    try{
				// The function is evaluated at a row-major linear pixel index, y*width+x, with
				// each image's own fitted parameters.
				inList[l2][l+height]=(float)func.value(l*width+l2, parameter_conf);
				inList[l2+width][l+height]=(float)func.value(l*width+l2, parameter_sted);
			    }catch(FunctionEvaluationException e){
				IJ.error("error displaying the gaussian function: "+e);
			    }

			}
		    }
		    FloatProcessor fitIm=new FloatProcessor(inList);
		    ImagePlus fit= new ImagePlus("FitResult of ROI "+i, fitIm);
		    fit.show();
		    ImageCanvas cnv=fit.getCanvas();
		    // Three zoom steps enlarge the small fit image on screen.
		    cnv.zoomIn(width, height);
		    cnv.zoomIn(width, height);
		    cnv.zoomIn(width, height);
		}

		i++;
	    }
	    // Each array has one entry per ROI, and the loop ran once per key, so every entry is
	    // filled before the means are taken.
	    double amp_sted_mean= (new Mean()).evaluate(amp_sted, 0, amp_sted.length);
	    double amp_conf_mean=(new Mean()).evaluate(amp_conf, 0, amp_conf.length);
	    double bg_sted_mean=(new Mean()).evaluate(bg_sted, 0, bg_sted.length);
	    double bg_conf_mean=(new Mean()).evaluate(bg_conf, 0, bg_conf.length);
	    double fwhm_sted_mean= (new Mean()).evaluate(fwhm_sted, 0, fwhm_sted.length);
	    double fwhm_conf_mean= (new Mean()).evaluate(fwhm_conf, 0, fwhm_conf.length);
	    double dx_mean=(new Mean()).evaluate(deviationx_sted, 0, deviationx_sted.length);
	    double dy_mean=(new Mean()).evaluate(deviationy_sted, 0, deviationy_sted.length);
	    // StandardDeviation uses the given mean and, by default in Commons Math, the n-1
	    // bias-corrected formula.
	    double amp_sted_sd= (new StandardDeviation()).evaluate(amp_sted,amp_sted_mean);
	    double amp_conf_sd= (new StandardDeviation()).evaluate(amp_conf,amp_conf_mean);
	    double bg_sted_sd=(new StandardDeviation()).evaluate(bg_sted,bg_sted_mean);
	    double bg_conf_sd=(new StandardDeviation()).evaluate(bg_conf,bg_conf_mean);	
	    double fwhm_sted_sd= (new StandardDeviation()).evaluate(fwhm_sted,fwhm_sted_mean);
	    double fwhm_conf_sd= (new StandardDeviation()).evaluate(fwhm_conf,fwhm_conf_mean);
	    double dx_sd=(new StandardDeviation()).evaluate(deviationx_sted,dx_mean);
	    double dy_sd=(new StandardDeviation()).evaluate(deviationy_sted,dy_mean);
		

	    double stedIntensity=0;
	    double sted_int=0;
	    double conf_int=0;
	    double intNormSted=0;
	    double intNormConf=0;

	    // The closing brackets of the unit labels are built up by prepending. Example: "]" becomes
	    // "/mW]" from the annotation and then "/ms/mW]" from the exposure time, giving the column
	    // "normalized STED pInt [cts/ms/mW]".
	    String su="]";
	    String cu="]";

	    // The annotation is read only when the STED metadata has an entry at the plane index.
	    // Otherwise sted_int stays 0 and the normalised STED column is left out of the table.
	    if (meta_sted.getXMLAnnotationCount()>positions[0]){
		String annot=meta_sted.getXMLAnnotationValue(positions[0]);
		String stics=new MiniXMLParser().GetValue(annot,"ExcitationIntensity");
		String stiu=new MiniXMLParser().GetValue(annot,"IntensityUnit");
		sted_int=Double.parseDouble(stics);
		// The normalised amplitude is the mean peak amplitude divided by the excitation intensity.
		intNormSted=amp_sted_mean/sted_int;
		su="/"+stiu+su;
	    }
	    // Reads the same annotation again, this time for the STED beam intensity shown in the
	    // tables.
	    if (meta_sted.getXMLAnnotationCount()>positions[0]){
		String annot=meta_sted.getXMLAnnotationValue(positions[0]);

		String valuested=new MiniXMLParser().GetValue(annot,"STEDIntensity");
		stedIntensity=Double.parseDouble(valuested);
	    }
						
	    // A missing or zero STED intensity is reported as 1.0.
	    if (stedIntensity==0)
		stedIntensity=1.0;

	    if (meta_conf.getXMLAnnotationCount()>positions[1]){
		String annot=meta_conf.getXMLAnnotationValue(positions[1]);
		String confcs=new MiniXMLParser().GetValue(annot,"ExcitationIntensity");
		String confiu=new MiniXMLParser().GetValue(annot,"IntensityUnit");
		conf_int=Double.parseDouble(confcs);
		intNormConf=amp_conf_mean/conf_int;
		cu="/"+confiu+cu;
	    }

	    // Exposure times come from plane 0 of series 0, whatever plane was analysed. The division
	    // below is done only when both are non-zero, e.g. 500 / 20 ms = 25 per ms.
	    double timested=meta_sted.getPlaneExposureTime(0, 0);
	    double timeconf=meta_conf.getPlaneExposureTime(0, 0);
	    if (timested!=0&&timeconf!=0)
	    {
		intNormSted=intNormSted/timested;
		su="/ms"+su;
		intNormConf=intNormConf/timeconf;
		cu="/ms"+cu;

	    }
		
	    // Only the mean and SD of the STED width are scaled from µm to nm. The per-ROI widths and
	    // the confocal values stay in calibrated units, and other units are left unscaled.
	    if ("\u00b5m".equals(ca.getUnit())||("micron".equals(ca.getUnit()))){

		fwhm_sted_mean=fwhm_sted_mean*1000;
		fwhm_sted_sd=fwhm_sted_sd*1000;
	    }

	    			

	    if (showCumHisto_)
	    {
		// A copy is passed because makeCumHisto sorts its input, and fwhm_sted must keep ROI order
		// for the per-ROI table.
		double[][] cumhisto=makeCumHisto(fwhm_sted.clone());
		Plot plt=new Plot("STED width cummulative histogram","width ["+ca.getUnit()+"]", "relative cummulative frequency",cumhisto[0],cumhisto[1]);
		plt.draw();
		plt.show();                
	    }

			
	    if (showDetailedResults_){
		// The first row holds means and the second row holds standard deviations.
		ResultsTable rt= new ResultsTable();
		rt.incrementCounter();
		rt.addValue("STED peak width ["+"nm"+"]", fwhm_sted_mean);
		// Bead size is subtracted here after the uncorrected width is added, and below when there
		// are no detailed results, so the summary row at the end always shows the corrected width.
		fwhm_sted_mean=fwhm_sted_mean-BeadSize_;
		rt.addValue("STED peak width corr for bead size ["+"nm"+"]", fwhm_sted_mean);
		rt.addValue("confo peak width ["+ca.getUnit()+"]", fwhm_conf_mean);
		rt.addValue("DeltaX ["+ca.getXUnit()+"]", dx_mean);
		rt.addValue("DeltaY ["+ca.getYUnit()+"]", dy_mean);
		rt.incrementCounter();
		rt.addValue("STED peak width ["+"nm"+"]", fwhm_sted_sd);
		rt.addValue("confo peak width ["+ca.getUnit()+"]", fwhm_conf_sd);
		rt.addValue("DeltaX ["+ca.getXUnit()+"]", dx_sd);
		rt.addValue("DeltaY ["+ca.getYUnit()+"]", dy_sd);
		rt.show("EvaluatePSF spatial results");
		ResultsTable rt2= new ResultsTable();
		rt2.incrementCounter();
		rt2.addValue("Excitation Intensity confo", conf_int);
		rt2.addValue("Excitation Intensity STED", sted_int);
		rt2.addValue("STED Intensity", stedIntensity);
		rt2.addValue("Average confo peak Int", amp_conf_mean);
		rt2.addValue("STED peak Int [% of confo pI]", amp_sted_mean/amp_conf_mean*100);
		if(conf_int!=0)
		    rt2.addValue("normalized confo pInt [cts"+cu, intNormConf);
		if(sted_int!=0)
		    rt2.addValue("normalized STED pInt [cts"+su, intNormSted);
		rt2.addValue("background confo", bg_conf_mean);
		rt2.addValue("background STED", bg_sted_mean);
		rt2.incrementCounter();
		rt2.addValue("Average confo peak Int", amp_conf_sd);
		// The second row of the percentage column adds the STED and confocal amplitude SDs and
		// expresses the sum relative to the confocal mean.
		rt2.addValue("STED peak Int [% of confo pI]", (amp_sted_sd+amp_conf_sd)/amp_conf_mean*100);
		rt2.addValue("background confo", bg_conf_sd);
		rt2.addValue("background STED", bg_sted_sd);
		rt2.show("EvaluatePSF intensity results");


		ResultsTable rt3= new ResultsTable();
		// The "ROI #" value is the loop index in Hashtable order, not the ROI's name in the
		// manager.
		for (i=0;i<fwhm_sted.length;i++){
		    rt3.incrementCounter();
		    rt3.addValue("ROI #", i);
		    rt3.addValue("STED FWHM ["+ca.getUnit()+"]", fwhm_sted[i]);
		    rt3.addValue("confocal FWHM ["+ca.getUnit()+"]", fwhm_conf[i]);
		    rt3.addValue("STED Amplitude", amp_sted[i]);
		    rt3.addValue("confocal Amplitude", amp_conf[i]);
										
		}					
		rt3.show("EvaluatePSF single fit parameters");
	    }else{
		fwhm_sted_mean=fwhm_sted_mean-BeadSize_;
	    }

	    // Uses ImageJ's shared Results table and creates it if absent, so each run appends one
	    // summary row.
	    ResultsTable rtAll=Analyzer.getResultsTable();
	    if (rtAll==null)
		{rtAll=new ResultsTable(); Analyzer.setResultsTable(rtAll);}

	    rtAll.incrementCounter();
	    rtAll.addValue("STED Intensity", stedIntensity);
	    rtAll.addValue("STED peak width ["+"nm"+"]", fwhm_sted_mean);
	    rtAll.addValue("Width Standard Deviation", fwhm_sted_sd);
	    rtAll.show("Results");
		
	}else{

	    IJ.error("No ROIs selected.");
	    return ;
	}
		
    }
	
	/**
	 * Resets the options so that values from an earlier run do not carry over before run reads the
	 * dialog.
	 */
	public int setup(String arg, ImagePlus imp){
		
	    this.arg=arg;
	    this.imp=imp;
	    showFits_=false;
	    showCumHisto_=false;
	    showDetailedResults_=false;
	    BeadSize_=0;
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
		String[] titles = new String[wList.length];//array of opened pictures
		for (int i=0; i<wList.length; i++) {
	            ImagePlus im = WindowManager.getImage(wList[i]);
        	    // A window whose image is gone gets an empty title, which keeps titles aligned
        	    // with wList.
        	    titles[i] = im!=null?im.getTitle():"";
        	}
		GenericDialog gd= new GenericDialog("Evaluate PSF options");

		// The STED choice defaults to the first open image; the confocal choice defaults to the
		// second when there is one.
		gd.addChoice("STED image:", titles, titles[0]);
		gd.addNumericField("Index of STED plane to analyze", 0, 0);
		if (titles.length<2)
		    gd.addChoice("confocal image:", titles, titles[0]);
		else
		    gd.addChoice("confocal image:", titles, titles[1]);
		gd.addNumericField("Index of confocal plane to analyze", 0, 0);
		gd.addCheckbox("Show all fits?", false);
		gd.addCheckbox("Show detailed results?", false);
		gd.addCheckbox("Show cummulative Histogram of bead size fits?", false);
		gd.addNumericField("Subtract bead size [nm]", 0.0, 0);


		gd.showDialog();


		if (gd.wasCanceled())
		    return;

		int[] index={0,0};
		int[] slize={0,0};

		// Choice indices refer to positions in wList, and the numeric fields are the 0-based plane
		// indices.
		index[0]= gd.getNextChoiceIndex();
		slize[0]=(int)gd.getNextNumber();
		index[1]= gd.getNextChoiceIndex();
		slize[1]=(int)gd.getNextNumber();
		showFits_=gd.getNextBoolean();
		showDetailedResults_=gd.getNextBoolean();	
		showCumHisto_=gd.getNextBoolean();
		BeadSize_=gd.getNextNumber();
		
		ImagePlus[] opened_image=new ImagePlus[2];
		int stackSize=0;
		int width=0;
		int height=0;

		for (int i=0; i<2;i++){
		    // Each image that is found overwrites width, height and stack size, so the last one
		    // becomes the reference for the checks below.
		    if (index[i]<wList.length){
			opened_image[i]=WindowManager.getImage(wList[index[i]]);
			width=opened_image[i].getWidth();
			height=opened_image[i].getHeight();
			stackSize=opened_image[i].getStackSize();
		    }
		}
		
		// Width stays 0 only when neither choice resolved to an image.
		if (width==0)
		    {
			IJ.error("There must be at least one source image or stack.");
			return;
		    }		
		ImagePlus imp;		

		// Both images must match the reference in stack size and XY size; choosing the same image
		// twice passes these checks.
		for (int i=0;i<2;i++){
		    imp=opened_image[i];

		    if (imp!=null){
			if (imp.getStackSize()!=stackSize)
			    {
				IJ.error("The source stacks must all have the same number of slices.");
				return;
			    }
			if (imp.getWidth()!=width||opened_image[i].getHeight()!=height)
			    {
				IJ.error("The source images or stacks must have the same width and height.");
				return;
			    }
		    }
		    
		}
		    
		DoEvaluatePSF(opened_image,slize);	
		
	   }
	/**
	 * For a Bio-Formats virtual stack, makes a new virtual stack over the same path and reader;
	 * any other stack yields an empty stack of the same size. Reader errors are reported and
	 * return null.
	 */
	private ImageStack makeStack(ImageStack source){
		if (!(source instanceof BFVirtualStack)){
				return new ImageStack(source.getWidth(),source.getHeight());
			}
		BFVirtualStack myStack=(BFVirtualStack)source;
		String fileid=myStack.getPath();
		ImageProcessorReader sourceReader=myStack.getReader();
		try{
		return new BFVirtualStack(fileid,sourceReader,false,false,false);
		}catch(FormatException e){
			WindowTools.reportException(e);
		}catch(IOException e){
			WindowTools.reportException(e);
		}
		return null;
	}

	// sorts the given widths and returns the distinct values with their relative cumulative frequencies, plus one extrapolated point
	private double[][] makeCumHisto(double[] widths){
		// Both arrays are sized for the worst case, where every width is distinct.
		double occ[] = new double[widths.length];
		double val[] = new double[widths.length];
			
		// Example: widths {3,1,3,2} sort to {1,2,3,3}. The loop yields values 1,2,3 with
		// frequencies 0.25, 0.5 and 1.0, and l ends at 2.
		Arrays.sort(widths);
		int l=-1;
		for (int i=0;i<widths.length;i++){
			l++;
			if (i>0){
				// A repeated value steps l back, so it overwrites the same slot and the last
				// occurrence's cumulative frequency wins.
				if (widths[i]==widths[i-1]){
				l--;
				}
			}
			val[l]=widths[i];
			occ[l]=(i+1.0)/widths.length;
		}
		// The result has l+1 distinct points plus one extra point placed beyond the largest value.
		double ocurrences[][]=new double[2][l+2];
		try{
			System.arraycopy(val, 0, ocurrences[0], 0,l+1);
			System.arraycopy(occ, 0, ocurrences[1], 0,l+1);
			
			// The extra point extends the last step, e.g. 2*3-2=4 for the example above. With a
			// single distinct value it is double that value, e.g. {5} gives 5 and 10, both at
			// frequency 1.0.
			if (l>0){
			ocurrences[0][l+1]=2.0*ocurrences[0][l]-ocurrences[0][l-1];
			}else{
				ocurrences[0][l+1]=2.0*ocurrences[0][l];
			}
			ocurrences[1][l+1]=ocurrences[1][l];
		}catch(Exception e){
		// With an empty input l stays -1, the index -1 access throws, and this handler reports it
		// before the short array is returned.
		IJ.error("error: "+e+"Ocurrences.length: "+val.length);
		}
		return ocurrences;

		
	}
}
