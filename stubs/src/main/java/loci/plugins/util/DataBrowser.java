// Stand-in for Bio-Formats: a window that shows an image and keeps its OME-XML.
package loci.plugins.util;

import ij.ImagePlus;
import ij.gui.StackWindow;

public class DataBrowser extends StackWindow {
	private String xml;

	public DataBrowser(ImagePlus imp) {
		super(imp);
	}

	public void setXML(String xml) {
		this.xml=xml;
	}
}
