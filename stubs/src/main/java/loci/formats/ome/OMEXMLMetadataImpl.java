// Stand-in for Bio-Formats: hands every getter on to ome-xml's metadata, converting units.
package loci.formats.ome;

import ome.units.UNITS;
import ome.units.quantity.Length;
import ome.units.quantity.Time;
import ome.xml.meta.MetadataRoot;
import ome.xml.meta.OMEXMLMetadataRoot;
import ome.xml.model.OME;
import ome.xml.model.enums.DimensionOrder;
import ome.xml.model.primitives.PositiveInteger;

/**
 * Passes each getter to an ome-xml metadata object it owns, wrapping a plain OME root in a
 * metadata root on setRoot. Unlike Bio-Formats, which returns Length and Time objects, wavelengths
 * and cut-in/cut-out come back as rounded whole nanometres, and exposure time as milliseconds in a
 * double, 0 when missing.
 */
public class OMEXMLMetadataImpl implements OMEXMLMetadata {
	private final ome.xml.meta.OMEXMLMetadataImpl meta=new ome.xml.meta.OMEXMLMetadataImpl();

	public MetadataRoot getRoot() {
		return meta.getRoot();
	}

	public void setRoot(OME root) {
		meta.setRoot(root instanceof MetadataRoot?(MetadataRoot) root:new OMEXMLMetadataRoot(root));
	}

	public PositiveInteger getPixelsSizeZ(int image) {
		return meta.getPixelsSizeZ(image);
	}

	public PositiveInteger getPixelsSizeC(int image) {
		return meta.getPixelsSizeC(image);
	}

	public PositiveInteger getPixelsSizeT(int image) {
		return meta.getPixelsSizeT(image);
	}

	public DimensionOrder getPixelsDimensionOrder(int image) {
		return meta.getPixelsDimensionOrder(image);
	}

	public int getChannelCount(int image) {
		return meta.getChannelCount(image);
	}

	public String getChannelFluor(int image, int channel) {
		return meta.getChannelFluor(image, channel);
	}

	public String getChannelName(int image, int channel) {
		return meta.getChannelName(image, channel);
	}

	public PositiveInteger getChannelEmissionWavelength(int image, int channel) {
		return nm(meta.getChannelEmissionWavelength(image, channel));
	}

	public PositiveInteger getChannelExcitationWavelength(int image, int channel) {
		return nm(meta.getChannelExcitationWavelength(image, channel));
	}

	public String getChannelFilterSetRef(int image, int channel) {
		return meta.getChannelFilterSetRef(image, channel);
	}

	public int getFilterSetCount(int instrument) {
		return meta.getFilterSetCount(instrument);
	}

	public String getFilterSetID(int instrument, int filterSet) {
		return meta.getFilterSetID(instrument, filterSet);
	}

	public String getFilterSetEmissionFilterRef(int instrument, int filterSet, int ref) {
		return meta.getFilterSetEmissionFilterRef(instrument, filterSet, ref);
	}

	public int getFilterCount(int instrument) {
		return meta.getFilterCount(instrument);
	}

	public String getFilterID(int instrument, int filter) {
		return meta.getFilterID(instrument, filter);
	}

	public PositiveInteger getTransmittanceRangeCutIn(int instrument, int filter) {
		return nm(meta.getTransmittanceRangeCutIn(instrument, filter));
	}

	public PositiveInteger getTransmittanceRangeCutOut(int instrument, int filter) {
		return nm(meta.getTransmittanceRangeCutOut(instrument, filter));
	}

	public int getXMLAnnotationCount() {
		return meta.getXMLAnnotationCount();
	}

	public String getXMLAnnotationValue(int annotation) {
		return meta.getXMLAnnotationValue(annotation);
	}

	public double getPlaneExposureTime(int image, int plane) {
		if (plane>=meta.getPlaneCount(image)) return 0;
		Time time=meta.getPlaneExposureTime(image, plane);
		return time==null?0:time.value(UNITS.MILLISECOND).doubleValue();
	}

	private static PositiveInteger nm(Length length) {
		return length==null?null:new PositiveInteger((int) Math.round(length.value(UNITS.NANOMETER).doubleValue()));
	}
}
