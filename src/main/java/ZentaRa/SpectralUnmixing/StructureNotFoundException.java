/*
 * A checked exception that only passes its message to Exception.
 */
package ZentaRa.SpectralUnmixing;

class StructureNotFoundException extends Exception
{
	public StructureNotFoundException (String string) 
	{
    super(string);
    }
}
