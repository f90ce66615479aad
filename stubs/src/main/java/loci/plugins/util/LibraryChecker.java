// Stand-in for Bio-Formats: checks the Java and ImageJ versions the plug-ins need.
package loci.plugins.util;

import ij.IJ;

public class LibraryChecker {
	public static boolean checkJava() {
		if (IJ.isJava18()) return true;
		IJ.error("Java 1.8 or later is required.");
		return false;
	}

	/** versionLessThan reports an older ImageJ itself. */
	public static boolean checkImageJ() {
		return !IJ.versionLessThan("1.54f");
	}
}
