/*
 * ExcitationException subtype thrown when the user names no beam as on.
 */
package ZentaRa.SpectralUnmixing;

class NoExcitationException extends ExcitationException{
    public NoExcitationException (String msg) {
	super(msg);
    }
}
