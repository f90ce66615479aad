/*
 * A checked exception that only hands its message to Exception.
 */
package ZentaRa.SpectralUnmixing;

class DataNotCompletelySetException extends Exception{
    DataNotCompletelySetException (String msg) {
	super(msg);
    }
}
