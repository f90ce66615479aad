// Stand-in for Bio-Formats: plane index arithmetic of FormatTools.
package loci.formats;

/**
 * Planes are rasterized in the dimension order, e.g. "XYCZT": the first of the three letters after
 * XY varies fastest. num, the plane count, is not needed for that.
 */
public class FormatTools {
	public static int getIndex(String order, int sizeZ, int sizeC, int sizeT, int num, int z, int c, int t) {
		int[] sizes={sizeZ, sizeC, sizeT};
		int[] zct={z, c, t};
		int index=0;
		for (int i=4; i>=2; i--) {
			int d="ZCT".indexOf(order.charAt(i));
			index=index*sizes[d]+zct[d];
		}
		return index;
	}

	/** Returns {z, c, t} of the plane index. */
	public static int[] getZCTCoords(String order, int sizeZ, int sizeC, int sizeT, int num, int index) {
		int[] sizes={sizeZ, sizeC, sizeT};
		int[] zct=new int[3];
		for (int i=2; i<=4; i++) {
			int d="ZCT".indexOf(order.charAt(i));
			zct[d]=index%sizes[d];
			index=index/sizes[d];
		}
		return zct;
	}
}
