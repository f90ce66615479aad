/*
 * Tests that the OME-XML editor shows an image's description in its text area and, on OK, writes
 * the edited text back as the description; the first test also checks that its frame is disposed.
 * The second test uses an image made in memory, not read from a file.
 */
package ZentaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ij.ImagePlus;
import ij.process.FloatProcessor;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class EditOMEXMLTest {
	@Test
	public void showsTheDescriptionAndWritesTheEditBack() throws Exception {
		String xml=TestImages.omeXML(2, 2, 1, 1, new String[] {"a"}, new String[] {"A"}, new String[] {""});
		ImagePlus imp=TestImages.image("img", 2, 2, 1, 1, 1, xml, (c, z, t, x, y) -> 0);
		EditOMEXML edit=new EditOMEXML();
		edit.setup("", imp);
		edit.run(imp.getProcessor());
		assertEquals(xml, edit.txtMeta.getText());

		// The text change and OK are handled on the event thread, as a user's edit would be.
		SwingUtilities.invokeAndWait(() -> {
			edit.txtMeta.setText("<OME>edited</OME>");
			edit.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "OK"));
		});
		assertEquals("<OME>edited</OME>", imp.getOriginalFileInfo().description);
		assertFalse(edit.frmMain.isDisplayable());
	}

	@Test
	public void editsAnImageMadeInMemory() throws Exception {
		ImagePlus imp=new ImagePlus("memory", new FloatProcessor(2, 2));
		EditOMEXML edit=new EditOMEXML();
		edit.setup("", imp);
		edit.run(imp.getProcessor());
		// With no description, the text area starts empty.
		assertEquals("", edit.txtMeta.getText());

		SwingUtilities.invokeAndWait(() -> {
			edit.txtMeta.setText("<OME/>");
			edit.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "OK"));
		});
		assertEquals("<OME/>", imp.getOriginalFileInfo().description);
	}
}
