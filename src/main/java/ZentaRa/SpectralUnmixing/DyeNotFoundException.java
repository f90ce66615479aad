/*
 * Checked exception ImpMeanCalculator throws when an unpaired calibration dye gets no match.
 */
package ZentaRa.SpectralUnmixing;

class DyeNotFoundException extends Exception{
    public DyeNotFoundException (String msg) {
	super(msg);
    }
}
