/*
 * Tests the hyperstack crop on a shown 4x4 image of 3 channels, 4 slices and 2 frames, answering
 * its dialog with macro options, and checks its message when no image is open.
 */
package ZentaRa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.CompositeImage;
import ij.ImagePlus;
import ij.WindowManager;

import org.junit.After;
import org.junit.Test;

public class CropHyperstackTest {
	@After
	public void tearDown() {
		TestImages.closeAll();
	}

	@Test
	public void cropsTheChosenChannelsSlicesAndFrame() {
		String xml=TestImages.omeXML(4, 4, 4, 2, new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"}, new String[] {"", "", ""});
		// The value c+3z+12t tells each plane's position.
		ImagePlus imp=TestImages.image("stack", 4, 4, 3, 4, 2, xml, (c, z, t, x, y) -> c+3*z+12*t);
		imp.show();
		CropHyperstack crop=new CropHyperstack();
		crop.setup("", imp);
		// Each range is given by a 1-based start and end: channels 2 to 3, slices 1 to 2, frame 2
		// only, so plane (c, z) of the result holds (c+1)+3z+12.
		TestImages.macro("c=2 c_0=3 z=1 z_0=2 t=2 t_0=2");
		crop.run(imp.getProcessor());

		ImagePlus out=WindowManager.getCurrentImage();
		assertTrue(out instanceof CompositeImage);
		assertArrayEquals(new int[] {4, 4, 2, 2, 1}, out.getDimensions());
		for (int c=0; c<2; c++)
			for (int z=0; z<2; z++)
				assertEquals((c+1)+3*z+12, out.getStack().getProcessor(out.getStackIndex(c+1, z+1, 1)).getf(0, 0), 0);
		// The OME-XML description is carried over unchanged.
		assertEquals(xml, out.getOriginalFileInfo().description);
	}

	@Test
	public void reportsWhenNoImageIsOpen() {
		final CropHyperstack crop=new CropHyperstack();
		crop.setup("", null);
		assertTrue(TestImages.output(() -> crop.run(null)).contains("No images are open."));
	}
}
