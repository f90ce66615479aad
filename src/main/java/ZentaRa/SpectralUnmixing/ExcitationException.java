/*
 * Checked base of NoExcitationException and NonCorrChannelExcitationException; checkSupposedIndex
 * throws it on cancel.
 */
package ZentaRa.SpectralUnmixing;

class ExcitationException extends Exception{
    public ExcitationException (String msg) {
	super(msg);
    }
}
