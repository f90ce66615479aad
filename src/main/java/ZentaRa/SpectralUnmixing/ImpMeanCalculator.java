/*
 * Builds one value per calibration dye for one calibration image. The constructor reads dye names,
 * channel names and excitation intensities from the image metadata and pairs calibration dyes with
 * metadata dyes in both directions. Through dialogs it asks the user about unpaired dyes, about
 * which beam was on and about indices that differ from the expected ones. It then picks the
 * structure channel as the channel name used exactly once. Last, it fills Means with each dye
 * channel's mean or fitted Gaussian value, scaled by the excitation intensity, and the getters
 * only return what was stored.
 */
package ZentaRa.SpectralUnmixing;

import ZentaRa.GaussianFit.GaussianFit;
import ZentaRa.misc.ConvenientMetadata;

import ij.ImagePlus;
import ij.measure.Calibration;

import javax.swing.JOptionPane;

import org.apache.commons.math.stat.descriptive.moment.Mean;

public class ImpMeanCalculator {
    ImagePlus theImp;
    String[] Dyes;
    String[] ChannelNames;
    double[] ExInts;
    double[] Means;
	/**
	 * CorrImpDyeInds maps each metadata dye position to a calibration dye position, and
	 * CalImpDyeInds maps each calibration dye position back to a metadata position; entries never
	 * paired keep 0.
	 */
	int[] CorrImpDyeInds, CalImpDyeInds;
	/**
	 * Both hold calibration dye positions, which checkSupposedIndex may replace with the expected
	 * ones.
	 */
	int StructureIndex, ExcitationIndex;
	
    /**
     * Runs the full constructor with no expected structure or excitation, which skips those
     * questions.
     */
    ImpMeanCalculator(ImagePlus imp, String[] calimpdyes, boolean useGaussian) throws ExcitationException, DyeNotFoundException, StructureNotFoundException{
	this(imp, calimpdyes, useGaussian, -1, -1);
    }

    /**
     * All work, dialogs included, happens here, and a cancelled or unresolvable question throws.
     * Negative expected indices skip the comparison dialogs.
     */
    ImpMeanCalculator(ImagePlus imp, String[] calimpdyes, boolean useGaussian, int calImpSupposedStructureInd, int calImpSupposedExInd) throws ExcitationException, DyeNotFoundException, StructureNotFoundException{
//  * Matches the calibration dyes to the dyes in the image metadata, asking the user where unsure
//  * Throws an exception if no match can be found

		theImp = imp;
		
		ConvenientMetadata meta = new ConvenientMetadata(imp);
		Dyes = meta.getDyes();
		ChannelNames = meta.getChannelNames();
		ExInts = meta.getExInts();

		CorrImpDyeInds = new int[Dyes.length];
		boolean[] CalImpDyeUsedAlready = new boolean[Dyes.length];						
		CalImpDyeInds = new int[calimpdyes.length];
		boolean[] CorrImpDyeUsedAlready = new boolean[calimpdyes.length];						

		//check if there is a one to one match of the calibration channel dyes and the dyes metadata
		for (int ci=0; ci<calimpdyes.length; ci++){
	    // When a name occurs at several metadata positions, each is marked used, but the
	    // calibration dye keeps the last match.
	    for (int di=0; di<Dyes.length; di++){
			if (calimpdyes[ci].equals(Dyes[di])){
		    	CorrImpDyeInds[di] = ci;
		    	CalImpDyeInds[ci] = di;
		    	CalImpDyeUsedAlready[di] = true;
	    		CorrImpDyeUsedAlready[ci] = true;
			}
	    }
		}
		
		int nrottercalimpdyes = 0;
		int[] indsottercalimpdyes = new int[Dyes.length];
		int nrotterdyes = 0;
		int[] indsotterdyes = new int[calimpdyes.length];
		// Metadata dyes left unpaired become the list of possible answers.
		for (int di=0; di<Dyes.length; di++) {
	    	if (!CalImpDyeUsedAlready[di]) {
				indsottercalimpdyes[nrottercalimpdyes] = di;
				nrottercalimpdyes++;
			}
		}
		// Each calibration dye left unpaired needs its own question.
		for (int ci=0; ci<calimpdyes.length; ci++){
	    if (!CorrImpDyeUsedAlready[ci]) {
				indsotterdyes[nrotterdyes] = ci;
				nrotterdyes++;
			}
		}

		//interactively check (asking!) whether so far so good for uncertain matches
		if (nrotterdyes>0){
	    	// Every unmatched calibration dye is offered the same list, so one metadata dye can be
	    	// chosen more than once. The final entry, like closing the dialog, means cancel.
	    	Object[] posNs = new Object[nrottercalimpdyes+1];
			for (int pni=0; pni<nrottercalimpdyes; pni++) posNs[pni] = Dyes[indsottercalimpdyes[pni]];
			posNs[nrottercalimpdyes] = "none. cancel";

			for (int od=0; od<nrotterdyes; od++){
				Object selectedValue = JOptionPane.showInputDialog(null, "Did not find the calibration channel for " + calimpdyes[indsotterdyes[od]] + ". Is it one of:", "About the calibration channels", JOptionPane.INFORMATION_MESSAGE, null, posNs, posNs[0]);
				int tmpcnt=0;
				while (tmpcnt<posNs.length-1 && !posNs[tmpcnt].equals(selectedValue)) tmpcnt++;
				// With no unpaired metadata dyes, cancel is the only entry, so this always throws.
				if (tmpcnt == nrottercalimpdyes) throw new DyeNotFoundException("No matching dye in Calibration impage " + imp.getTitle() + " for " + calimpdyes[indsotterdyes[od]]);
				// The chosen metadata dye is paired both ways, overwriting any earlier pairing of
				// that metadata dye.
				CalImpDyeInds[indsotterdyes[od]] = indsottercalimpdyes[tmpcnt];
				CorrImpDyeInds[indsottercalimpdyes[tmpcnt]] = indsotterdyes[od];
			}
		}

		
		//excite dyes
		int nr_exdyes=0;
		int[] indsexdyes = new int[Dyes.length];
		// A dye counts as excited when its metadata intensity is non-zero.
		for (int di=0; di<Dyes.length; di++) {
		    if (ExInts[di] != 0) {
				indsexdyes[nr_exdyes] = di;
				nr_exdyes++;
			}
		}
		// With no excited dye, every metadata dye is offered, and CorrImpDyeInds turns the answer
		// into a calibration position. All intensities are then 0, so calcValues leaves Means
		// unscaled.
		if (nr_exdyes <1){
	    	Object[] posNs = new Object[Dyes.length+1];
			for (int pni=0; pni<Dyes.length; pni++) posNs[pni] = Dyes[pni];
			posNs[Dyes.length] = "none. cancel";

			Object selectedValue = JOptionPane.showInputDialog(null, "Which Beam was on?", "Image " + imp.getTitle() + " supposedly does not have any excitation on", JOptionPane.QUESTION_MESSAGE, null, posNs, posNs[0]);
			int tmpcnt=0;
			while (tmpcnt<posNs.length-1 && !posNs[tmpcnt].equals(selectedValue)) tmpcnt++;
			if (tmpcnt==Dyes.length) throw new NoExcitationException("No excitation in calibration image ");
			ExcitationIndex = checkSupposedIndex(CorrImpDyeInds[tmpcnt], calImpSupposedExInd, "Excitation", imp.getTitle());
		}
		else{
		// A single excited dye is taken without asking, apart from the check against the expected
		// index.
		if (nr_exdyes ==1) {
	    	ExcitationIndex = checkSupposedIndex(CorrImpDyeInds[indsexdyes[0]], calImpSupposedExInd, "Excitation", imp.getTitle());
		}
		else{
	    	// With several excited dyes the user picks one, and choosing cancel or closing the
	    	// dialog throws.
	    	String msg = "Metadata says several beams were on. Which one was?";
	    	Object[] posNs = new Object[nr_exdyes+1];
			for (int pni=0; pni<nr_exdyes; pni++) posNs[pni] = Dyes[indsexdyes[pni]];
			posNs[nr_exdyes] = "none. cancel";

			Object selectedValue = JOptionPane.showInputDialog(null, "Image " + imp.getTitle() + ": " + msg, "About the excitation", JOptionPane.QUESTION_MESSAGE, null, posNs, posNs[0]);
			int tmpcnt=0;
			while (tmpcnt<posNs.length-1 && !posNs[tmpcnt].equals(selectedValue)) tmpcnt++;
			if (tmpcnt==nr_exdyes) throw new TooManyExcitationsException("Too many excitations in calibration image " + imp.getTitle());
			ExcitationIndex = checkSupposedIndex(CorrImpDyeInds[indsexdyes[tmpcnt]], calImpSupposedExInd, "Excitation", imp.getTitle());
		}
		}

		//structure
		//the channel name that occurs exactly once (and is neither empty nor "none") marks the structure channel
		String filledchannel1name = "neveroccurringchannelname";
		// Each slot keeps one of the first two distinct channel names, its count and its last
		// position; the sentinel marks a slot not yet filled.
		int filledchannel1count = 0;
		int filledchannel1ci = 0;
		String filledchannel2name = "neveroccurringchannelname";
		int filledchannel2count = 0;
		int filledchannel2ci = 0;
		// Example: the names actin, none, none give slot one actin with count 1 at position 0, and
		// slot two none with count 2.
		for (int ci=0; ci<calimpdyes.length; ci++){
			if (ChannelNames[ci].equals(filledchannel1name) && !(filledchannel1name.equals("neveroccurringchannelname"))){
				filledchannel1count++;
				filledchannel1ci = ci;
			}
			else{
				if (ChannelNames[ci].equals(filledchannel2name) && !("neveroccurringchannelname").equals(filledchannel2name)){
					filledchannel2count++;
					filledchannel2ci = ci;
				}
				else{
					if ("neveroccurringchannelname".equals(filledchannel1name)){
						filledchannel1name = ChannelNames[ci];
						filledchannel1count++;
						filledchannel1ci = ci;
					}
					else{
						if ("neveroccurringchannelname".equals(filledchannel2name)){
							filledchannel2name = ChannelNames[ci];
							filledchannel2count++;
							filledchannel2ci = ci;
						}
						else throw new StructureNotFoundException("There are more than two channel names. should be something like the actual structure and 'none', 'cross' etc., though");	
					}
				}
			}
		}
		
		// Slot one wins when both qualify, so a and b, each used once, pick a. A single repeated
		// name such as x, x leaves slot two empty and throws.
		if (filledchannel1count == 1 && ! (filledchannel1name.equals("") || filledchannel1name.equals("none"))) StructureIndex = checkSupposedIndex(CorrImpDyeInds[filledchannel1ci], calImpSupposedStructureInd, "Structure", imp.getTitle());
		else {
	    	if (filledchannel2count == 1 && ! (filledchannel2name.equals("") || filledchannel2name.equals("none"))) StructureIndex = checkSupposedIndex(CorrImpDyeInds[filledchannel2ci], calImpSupposedStructureInd, "Structure", imp.getTitle());
	    	else throw new StructureNotFoundException("There are two channel names both of which are used more than once. the one containing the structure to calibrate should be alone though");	
		}
		
	// Runs last because it needs ExcitationIndex and the finished pairing.
	calcValues(useGaussian);	
    }
    		
    public int getStructureIndex(){
	return StructureIndex;
    }
    public int getExcitationIndex(){
	return ExcitationIndex;
    }
    /**
     * Returns the internal array, so a caller's changes alter this object's values.
     */
    public double[] getValues(){
	return Means;
    }
    
    /**
     * Returns ourInd without asking unless a valid expected index differs from it. Otherwise the
     * first option returns the expected index and the second returns ourInd. Cancel, or a closed
     * dialog whose null matches no entry and stops the loop at 2, throws.
     */
    private int checkSupposedIndex(int ourInd, int supposedInd, String whatdoesweknow, String imagetitle) throws ExcitationException{
	if ((ourInd != supposedInd) && supposedInd >=0 && supposedInd <Dyes.length){
	    String msg = whatdoesweknow + " is supposed to be for ";
	    Object[] posNs = new Object[3];
	    posNs[0] = Dyes[supposedInd];
	    posNs[1] = Dyes[ourInd];
	    posNs[2] = "wrong image. cancel";
	    
	    Object selectedValue = JOptionPane.showInputDialog(null, msg + Dyes[supposedInd] + " but metadata says " + Dyes[ourInd] + "(or it does not tell at all) in image " + imagetitle, "About the " + whatdoesweknow, JOptionPane.QUESTION_MESSAGE, null, posNs, posNs[0]);
	    int tmpcnt=0;
	    while (tmpcnt<posNs.length-1 && !posNs[tmpcnt].equals(selectedValue)) tmpcnt++;
	    if (tmpcnt ==0) return supposedInd;
	    else if (tmpcnt ==1) return ourInd;
		 	else if (tmpcnt ==2) throw new ExcitationException(whatdoesweknow + " in metadata does not match that of user input for image ");
	}
	return ourInd;
    }
    
    private void calcValues(boolean useGaussian){
	// Means holds one value per window dye, taken from its channel CalImpDyeInds[i] + 1,
	// because ImageJ channels start at 1. The values are per unit of the excited channel's
	// ExcitationIntensity; where the metadata gives none, they stay as measured.
	Means = new double[(CalImpDyeInds.length)];
	// ExcitationIndex is a calibration position, so CalImpDyeInds maps it back to the metadata
	// position whose intensity is read.
	double exInt = ExInts[CalImpDyeInds[ExcitationIndex]];

	ImagePlus cropImp = new ImagePlus();
	// The calibration is set once for every crop, so getGaussAmpl can read its unit and pixel
	// width.
	cropImp.setCalibration(theImp.getCalibration());
	for (int i=0; i<Means.length; i++){
	    // The first slice whose channel matches is kept; if none matches, the last slice stays
	    // selected.
	    for (int ii=0; ii< theImp.getImageStackSize(); ii++){
		theImp.setSlice(ii+1);
		if (theImp.getChannel() == CalImpDyeInds[i]+1) break;
	    }
	    cropImp.setProcessor(theImp.getProcessor().crop());
	    if (useGaussian) Means[i] = getGaussAmpl(cropImp);
	    else Means[i] = getMean(cropImp);
	    if (exInt != 0) Means[i] = Means[i] / exInt;
	}
    }

    /**
     * Averages each row, then the row means; with equal row lengths this equals the plain pixel
     * mean. For example, rows 1,3 and 5,7 give 2 and 6, then 4.
     */
    private double getMean(ImagePlus singlechancropimp){
	double[] means = new double[(singlechancropimp.getProcessor().getHeight())];
	double[] cropawarevalues = new double[(singlechancropimp.getProcessor().getWidth())];
	
	for (int y=0; y<means.length; y++){
	    for (int x=0; x<cropawarevalues.length; x++){
		cropawarevalues[x] = singlechancropimp.getProcessor().getPixelValue(x,y);
	    }
	    means[y] = (new Mean()).evaluate(cropawarevalues);
	}

	return (new Mean()).evaluate(means);
    }
    
    private double getGaussAmpl(ImagePlus singlechancropimp){
	Calibration cal = singlechancropimp.getCalibration();
	// The starting width is in pixels: 0.01 µm pixels give 0.05 / 0.01 = 5, and 10 nm pixels give
	// 50 / 10 = 5.
	double initialStdDev = 0;
	// The starting width is 0.05 for µm or micron and 50 for nm, both 50 nm, and 3 for any other
	// unit, divided by the pixel width.
	if ("\u00b5m".equals(cal.getUnit()) || "micron".equals(cal.getUnit())) initialStdDev = 0.05/cal.pixelWidth;
	else 
		if ("nm".equals(cal.getUnit()))  initialStdDev = 50/cal.pixelWidth;
	else initialStdDev = 3/cal.pixelWidth;

	GaussianFit gaussFit = new GaussianFit(1, 2);
	double[] gaussParam = gaussFit.doGaussianFit(singlechancropimp.getChannelProcessor(), 100, initialStdDev);

	// Only the first entry of the fit's result array is used.
	return gaussParam[0];
    }
}
