// Stand-in for Bio-Formats: the metadata getters the ZentaRa plug-ins read.
package loci.formats.meta;

import ome.xml.meta.MetadataRoot;
import ome.xml.model.OME;
import ome.xml.model.enums.DimensionOrder;
import ome.xml.model.primitives.PositiveInteger;

/**
 * Wavelengths and filter cut-in/cut-out are in nm; the exposure time is in ms, 0 where the plane
 * has none.
 */
public interface IMetadata {
	MetadataRoot getRoot();
	void setRoot(OME root);
	PositiveInteger getPixelsSizeZ(int image);
	PositiveInteger getPixelsSizeC(int image);
	PositiveInteger getPixelsSizeT(int image);
	DimensionOrder getPixelsDimensionOrder(int image);
	int getChannelCount(int image);
	String getChannelFluor(int image, int channel);
	String getChannelName(int image, int channel);
	PositiveInteger getChannelEmissionWavelength(int image, int channel);
	PositiveInteger getChannelExcitationWavelength(int image, int channel);
	String getChannelFilterSetRef(int image, int channel);
	int getFilterSetCount(int instrument);
	String getFilterSetID(int instrument, int filterSet);
	String getFilterSetEmissionFilterRef(int instrument, int filterSet, int ref);
	int getFilterCount(int instrument);
	String getFilterID(int instrument, int filter);
	PositiveInteger getTransmittanceRangeCutIn(int instrument, int filter);
	PositiveInteger getTransmittanceRangeCutOut(int instrument, int filter);
	int getXMLAnnotationCount();
	String getXMLAnnotationValue(int annotation);
	double getPlaneExposureTime(int image, int plane);
}
