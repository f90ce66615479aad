// Stand-in for Bio-Formats: builds OME-XML metadata on ome-xml's model.
package loci.formats;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import loci.formats.meta.IMetadata;
import loci.formats.ome.OMEXMLMetadataImpl;

import ome.xml.meta.OMEXMLMetadataRoot;
import ome.xml.model.OMEModel;
import ome.xml.model.OMEModelImpl;

import org.xml.sax.InputSource;

public class MetadataTools {
	/** An empty model. */
	public static IMetadata createOMEXMLMetadata() {
		return new OMEXMLMetadataImpl();
	}

	/** Parses OME-XML of schema 2016-06 into ome-xml's model, with its references resolved. */
	public static IMetadata createOMEXMLMetadata(String xml) {
		try {
			DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			OMEModel model=new OMEModelImpl();
			OMEXMLMetadataRoot root=new OMEXMLMetadataRoot(factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement(), model);
			model.resolveReferences();
			IMetadata meta=new OMEXMLMetadataImpl();
			meta.setRoot(root);
			return meta;
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid OME-XML: "+e, e);
		}
	}
}
