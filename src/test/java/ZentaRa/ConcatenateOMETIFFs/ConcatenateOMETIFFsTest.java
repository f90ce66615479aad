/*
 * Tests the OME-TIFF concatenation. Two 3x2 images with two channels and two slices are written as
 * OME-TIFFs to a temporary folder and opened through the plug-in's file chooser. The channel panel
 * then picks channel 1 of the first file and channel 0 of the second, which must give a
 * two-channel merged hyperstack with those channels' pixels and OME-XML. A second test expects
 * images of different sizes to be refused, and every test closes all images after it.
 */
package ZentaRa.ConcatenateOMETIFFs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ZentaRa.TestImages;

import ij.ImagePlus;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import loci.formats.MetadataTools;
import loci.formats.meta.IMetadata;

import org.junit.After;
import org.junit.Test;

public class ConcatenateOMETIFFsTest {
	@After
	public void tearDown() {
		TestImages.closeAll();
	}

	/**
	 * Pixel value is offset+10*c+z, so channel 1 of a at slice 0 reads 10 and channel 0 of b
	 * (offset 100) reads 100; dye numbers also start at the offset.
	 */
	private static ImagePlus image(String title, int sizeZ, final int offset) {
		String xml=TestImages.omeXML(3, 2, sizeZ, 1, new String[] {title+"0", title+"1"}, new String[] {"Dye"+offset, "Dye"+(offset+1)},
			new String[] {"<ExcitationIntensity>1</ExcitationIntensity>", "<ExcitationIntensity>0</ExcitationIntensity>"});
		return TestImages.image(title, 3, 2, 2, sizeZ, 1, xml, (c, z, t, x, y) -> offset+10*c+z);
	}

	@Test
	public void mergesTheChosenChannelsOfTheOpenedFiles() throws Exception {
		File dir=Files.createTempDirectory("concat").toFile();
		File a=TestImages.writeOMETiff(image("a", 2, 0), new File(dir, "a.ome.tif"));
		File b=TestImages.writeOMETiff(image("b", 2, 100), new File(dir, "b.ome.tif"));
		TestImages.choosing(() -> new ConcatenateOMETIFFs().run(""), a, b);

		Panel_ChooseChannels panel=null;
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && f instanceof JFrame && ((JFrame) f).getContentPane() instanceof Panel_ChooseChannels)
				panel=(Panel_ChooseChannels) ((JFrame) f).getContentPane();
		// cbxChosenChannels is indexed [file][channel], and its label joins channel name and dye.
		assertEquals("a1 - Dye1", panel.cbxChosenChannels[0][1].getText());
		final Panel_ChooseChannels chosen=panel;
		SwingUtilities.invokeAndWait(() -> {
			chosen.cbxChosenChannels[0][1].setSelected(true);
			chosen.cbxChosenChannels[1][0].setSelected(true);
			chosen.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "butOK"));
		});

		ImagePlus merged=TestImages.imageTitled("Merge a.ome.tif");
		assertArrayEquals(new int[] {3, 2, 2, 2, 1}, merged.getDimensions());
		assertTrue(merged.isDisplayedHyperStack());
		// Planes run channel first: a1 z0, b0 z0, a1 z1, b0 z1.
		float[] expected={10, 100, 11, 101};
		for (int i=0; i<4; i++)
			assertEquals(expected[i], merged.getStack().getProcessor(i+1).getf(0, 0), 0);
		IMetadata meta=MetadataTools.createOMEXMLMetadata(merged.getOriginalFileInfo().description);
		assertEquals(2, meta.getChannelCount(0));
		assertEquals("a1", meta.getChannelName(0, 0));
		assertEquals("Dye100", meta.getChannelFluor(0, 1));
		// The source image still names its first channel a0 after the merge.
		assertEquals("a0", MetadataTools.createOMEXMLMetadata(chosen.imps[0].getOriginalFileInfo().description).getChannelName(0, 0));
	}

	/**
	 * The sizes differ only in Z, 2 against 3, and the panel's constructor must throw.
	 */
	@Test(expected=ImageSizeNotMatchingException.class)
	public void rejectsImagesOfAnotherSize() throws Exception {
		new Panel_ChooseChannels(new ImagePlus[] {image("a", 2, 0), image("b", 3, 100)}, new JFrame());
	}
}
