/*
 * ExcitationException subtype that only passes its message to its parent.
 */
package ZentaRa.SpectralUnmixing;

class NonCorrChannelExcitationException extends ExcitationException{
    public NonCorrChannelExcitationException (String msg) {
	super(msg);
    }
}
