// Stand-in for Bio-Formats: metadata backed by an OME-XML model.
package loci.formats.ome;

import loci.formats.meta.IMetadata;

public interface OMEXMLMetadata extends IMetadata {
}
