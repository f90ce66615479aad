// Stand-in for Bio-Formats: the reader type a BFVirtualStack is bound to; nothing here reads with it.
package loci.plugins.util;

public class ImageProcessorReader {
}
