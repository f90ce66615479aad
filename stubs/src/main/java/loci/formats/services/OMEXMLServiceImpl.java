// Stand-in for Bio-Formats: writes a metadata model out as OME-XML text.
package loci.formats.services;

import loci.formats.meta.IMetadata;

import ome.xml.meta.OMEXMLMetadataImpl;

public class OMEXMLServiceImpl {
	public String getOMEXML(IMetadata meta) {
		OMEXMLMetadataImpl xml=new OMEXMLMetadataImpl();
		xml.setRoot(meta.getRoot());
		return xml.dumpXML();
	}
}
