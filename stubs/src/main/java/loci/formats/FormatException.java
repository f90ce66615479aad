// Stand-in for Bio-Formats: the error a reader throws for a file it cannot read.
package loci.formats;

public class FormatException extends Exception {
	public FormatException(String message) {
		super(message);
	}
}
