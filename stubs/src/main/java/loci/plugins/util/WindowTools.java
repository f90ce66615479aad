// Stand-in for Bio-Formats: reports an exception to the user.
package loci.plugins.util;

import ij.IJ;

public class WindowTools {
	public static void reportException(Throwable t) {
		IJ.handleException(t);
	}
}
