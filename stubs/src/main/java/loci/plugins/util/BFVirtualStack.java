// Stand-in for Bio-Formats: a stack bound to a file path and its reader.
package loci.plugins.util;

import ij.ImageStack;

import java.io.IOException;

import loci.formats.FormatException;

public class BFVirtualStack extends ImageStack {
	private final String path;
	private final ImageProcessorReader reader;

	public BFVirtualStack(String path, ImageProcessorReader reader, boolean colorize, boolean eight, boolean record) throws FormatException, IOException {
		this.path=path;
		this.reader=reader;
	}

	public String getPath() {
		return path;
	}

	public ImageProcessorReader getReader() {
		return reader;
	}
}
