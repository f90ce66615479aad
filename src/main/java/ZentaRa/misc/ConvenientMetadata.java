/*
 * Reads OME-XML metadata stored in an ImageJ image's file description and keeps per-channel
 * acquisition details and the Z/C/T layout of its planes. The constructor does all parsing. It
 * resolves each channel's filter set reference, then that set's emission filter, to get cut-in and
 * cut-out values, and takes an excitation intensity from a matching XML annotation. Afterwards the
 * getters only return stored values or convert between plane indices and Z/C/T coordinates.
 */
package ZentaRa.misc;

import ZentaRa.MiniXMLParser;

import ij.IJ;
import ij.ImagePlus;

import loci.formats.FormatTools;
import loci.formats.MetadataTools;
import loci.formats.meta.IMetadata;

import ome.xml.model.primitives.PositiveInteger;

public class ConvenientMetadata
{
    private ImagePlus imp;
    /**
     * Plane counts stored in Z, C, T order from the first image's Pixels element; getZCTcoords,
     * getIndex and getNoPlanes all depend on this order.
     */
    private int[] ZCTsizes;
    private String DimensionOrder;
    private int noC;
    private String[] DyeList;
    private String[] ChannelNames;
    private PositiveInteger[] EmWls;
    private PositiveInteger[] AbsWls;
    private PositiveInteger[] EmFilterCutIn;
    private PositiveInteger[] EmFilterCutOut;
    private double[] ExInts;
    
    public ConvenientMetadata(ImagePlus imp)
    {
        this.imp=imp;
        int count=0;
        String OmeXML="";
        OmeXML=imp.getOriginalFileInfo().description;
        // Parses the description text as OME-XML; every lookup below reads image index 0.
        IMetadata meta=MetadataTools.createOMEXMLMetadata(OmeXML);
        ZCTsizes=new int[3];
        ZCTsizes[0]=meta.getPixelsSizeZ(0).getValue();
        ZCTsizes[1]=meta.getPixelsSizeC(0).getValue();
        ZCTsizes[2]=meta.getPixelsSizeT(0).getValue();
        DimensionOrder=meta.getPixelsDimensionOrder(0).getValue();
        noC=meta.getChannelCount(0);
        DyeList=new String[noC];
        ChannelNames=new String[noC];
        EmWls=new PositiveInteger[noC];
        AbsWls=new PositiveInteger[noC];
        EmFilterCutIn=new PositiveInteger[noC];
        EmFilterCutOut=new PositiveInteger[noC];
        ExInts=new double[noC];
        String metaValue="";
        int nFilterSet=-1;
        int nFilter=-1;
        // Filter set and filter IDs are collected first so each channel's string references can be
        // turned into list positions.
        String[] filterSetID=new String[meta.getFilterSetCount(0)];
        for (count=0; count<meta.getFilterSetCount(0); count++) filterSetID[count]=meta.getFilterSetID(0, count);
        String[] filterID=new String[meta.getFilterCount(0)];
        for (count=0; count<meta.getFilterCount(0); count++) filterID[count]=meta.getFilterID(0, count);
        for (count=0; count<noC; count++)
        {
            DyeList[count]=meta.getChannelFluor(0, count);
            ChannelNames[count]=meta.getChannelName(0, count);
            EmWls[count]=meta.getChannelEmissionWavelength(0, count);
            AbsWls[count]=meta.getChannelExcitationWavelength(0, count);            
            metaValue=meta.getChannelFilterSetRef(0, count);
            // If an ID occurs more than once, the last matching position is kept.
            for (int i=0; i<filterSetID.length; i++) 
            {
                if (metaValue.equals(filterSetID[i])) nFilterSet=i;
            }
            if (nFilterSet==-1) IJ.showMessage("FilterSetIndex not found for FilterSet "+metaValue);
            // Only the first emission filter reference of the matched filter set is used.
            metaValue=meta.getFilterSetEmissionFilterRef(0,nFilterSet,0);
            for (int i=0; i<filterID.length; i++) 
            {
                if (metaValue.equals(filterID[i])) nFilter=i;
            }
            if (nFilter==-1) IJ.error("FilterIndex not found for Filter "+metaValue);
            EmFilterCutIn[count]=meta.getTransmittanceRangeCutIn(0, nFilter);
            EmFilterCutOut[count]=meta.getTransmittanceRangeCutOut(0, nFilter);
            // The annotation is fetched by the channel's index, so annotations must be in channel
            // order; its ExcitationIntensity text must parse as a double or parseDouble throws.
            metaValue=meta.getXMLAnnotationValue(count);
            metaValue=new MiniXMLParser().GetValue(metaValue, "ExcitationIntensity");
            ExInts[count]=Double.parseDouble(metaValue);
        }
    }
    
    public String[] getDyes()
    {
        // Returns the stored array itself, so a caller's changes show up in later calls.
        return DyeList;
    }
    
    public String[] getChannelNames()
    {
        return ChannelNames;
    }
    
    public double[] getExInts()
    {
        return ExInts;
    }
    
    /**
     * Maps a linear plane index to {Z, C, T} using the stored dimension order; e.g. order XYZCT
     * with sizes 3, 2, 1 turns index 4 into Z=1, C=1, T=0.
     */
    public int[] getZCTcoords(int inIndex)
    {
        return FormatTools.getZCTCoords(DimensionOrder, ZCTsizes[0], ZCTsizes[1], ZCTsizes[2],ZCTsizes[0]*ZCTsizes[1]*ZCTsizes[2], inIndex);
    }
    
    public int getIndex(int[] ZCT)
    {
        // Inverse of getZCTcoords, so {1, 1, 0} with the same sizes and order gives 4.
        return FormatTools.getIndex(DimensionOrder, ZCTsizes[0], ZCTsizes[1], ZCTsizes[2],ZCTsizes[0]*ZCTsizes[1]*ZCTsizes[2], ZCT[0], ZCT[1], ZCT[2]);
    }
    
    public int[] getZCTsizes()
    {
        return ZCTsizes;
    }
    
    public int getNoPlanes()
    {
        return ZCTsizes[0]*ZCTsizes[1]*ZCTsizes[2];
    }
}
