// Stand-in for Bio-Formats: opens an OME-TIFF with ImageJ's own TIFF reader.
package loci.plugins;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileInfo;
import ij.io.Opener;

import java.io.File;
import java.io.IOException;

import loci.formats.FormatException;
import loci.formats.FormatTools;
import loci.formats.MetadataTools;
import loci.formats.meta.IMetadata;

public class BF {
	/**
	 * The OME-XML stays the description of the original FileInfo. Channels, slices and frames are
	 * set from its Pixels element, with the planes put in XYCZT order.
	 */
	public static ImagePlus[] openImagePlus(String path) throws FormatException, IOException {
		File file=new File(path);
		if (!file.isFile()) throw new IOException("No such file: "+path);
		ImagePlus imp=new Opener().openTiff(file.getParent()+File.separator, file.getName());
		if (imp==null) throw new FormatException("Not a TIFF file: "+path);
		FileInfo fi=imp.getOriginalFileInfo();
		if (fi.description==null || !fi.description.contains("<OME")) throw new FormatException("No OME-XML in "+path);
		IMetadata meta=MetadataTools.createOMEXMLMetadata(fi.description);
		int sizeZ=meta.getPixelsSizeZ(0).getValue();
		int sizeC=meta.getPixelsSizeC(0).getValue();
		int sizeT=meta.getPixelsSizeT(0).getValue();
		int num=sizeZ*sizeC*sizeT;
		if (num!=imp.getStackSize()) throw new FormatException(path+" holds "+imp.getStackSize()+" planes, its OME-XML "+num);
		String order=meta.getPixelsDimensionOrder(0).getValue();
		ImageStack source=imp.getStack();
		ImageStack stack=new ImageStack(imp.getWidth(), imp.getHeight());
		for (int i=0; i<num; i++) {
			int[] zct=FormatTools.getZCTCoords("XYCZT", sizeZ, sizeC, sizeT, num, i);
			int n=FormatTools.getIndex(order, sizeZ, sizeC, sizeT, num, zct[0], zct[1], zct[2])+1;
			stack.addSlice(source.getSliceLabel(n), source.getProcessor(n));
		}
		imp.setStack(stack, sizeC, sizeZ, sizeT);
		imp.setFileInfo(fi);
		return new ImagePlus[] {imp};
	}
}
