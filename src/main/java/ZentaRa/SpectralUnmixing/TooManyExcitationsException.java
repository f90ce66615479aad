/*
 * A subclass of ExcitationException that only forwards its message to the parent constructor.
 */
package ZentaRa.SpectralUnmixing;

class TooManyExcitationsException extends ExcitationException
{
	public TooManyExcitationsException (String string) 
	{
	super(string);
    }
}
