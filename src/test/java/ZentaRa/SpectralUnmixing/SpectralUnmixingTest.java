/*
 * Tests spectral unmixing end to end through its Swing window, and SpectralUnmixer directly. P is
 * the ground truth: a calibration image of structure s excited for dye e holds P[s][e] in its
 * detectors, and a mixed image sums amount times crosstalk over both excitations. Calibration
 * comes from chosen open images, a saved parameter file or a folder. The tests also edit a table
 * cell, mix, unmix, cancel dialogs and check reported errors. Each test disposes every unmixing
 * frame and closes all images.
 */
package ZentaRa.SpectralUnmixing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ZentaRa.TestImages;

import ij.ImagePlus;
import ij.process.ShortProcessor;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class SpectralUnmixingTest {
	/**
	 * These are the dyes in the order the window lists them; detector d belongs to dye d.
	 */
	private static final String[] DYES={"A", "B"};
	/** Crosstalk [structure][excitation][detector]. */
	private static final double[][][] P={{{100, 30}, {20, 10}}, {{10, 40}, {5, 100}}};

	@After
	public void tearDown() {
		// Disposing the frames keeps a later test's openWindow from finding an earlier window.
		for (Frame f : Frame.getFrames())
			if (f instanceof SpectralUnmixing_frame) f.dispose();
		TestImages.closeAll();
	}

	/** Performs command on the event thread, as a click does. */
	private static void perform(final ActionListener listener, final String command) {
		try {
			// invokeAndWait wraps whatever the listener throws; it is rethrown unchecked, so
			// inside choosing's thread it reaches the uncaught-exception handler.
			SwingUtilities.invokeAndWait(() -> listener.actionPerformed(new ActionEvent(new Object(), ActionEvent.ACTION_PERFORMED, command)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** An image of one value per channel; its annotations give each channel's excitation intensity. */
	private static ImagePlus image(String title, String[] names, String[] dyes, double[] exInts, final TestImages.Pixels pixels) {
		String[] annotations=new String[dyes.length];
		for (int c=0; c<dyes.length; c++)
			annotations[c]="<ExcitationIntensity>"+exInts[c]+"</ExcitationIntensity>";
		return TestImages.image(title, 3, 2, dyes.length, 1, 1, TestImages.omeXML(3, 2, 1, 1, names, dyes, annotations), pixels);
	}

	/** Structure s alone, excited for dye e only. */
	private static ImagePlus calibration(final int s, int e) {
		// Channel 0 is named actin only for structure 0, and channel 1 tubulin only for structure
		// 1. Channel c holds P[s][e][c], so cal10 reads 10 and 40.
		return image("cal"+s+e, new String[] {s==0?"actin":"none", s==1?"tubulin":"none"}, DYES, new double[] {e==0?1:0, e==1?1:0}, (c, z, t, x, y) -> P[s][e][c]);
	}

	/** Structure amounts x+1 and y+2, both dyes excited with intensity 1. */
	private static ImagePlus mixed() {
		// At (0, 0), detector 0 reads 1*(100+20)+2*(10+5) = 150.
		return image("mixed", new String[] {"mix", "mix"}, DYES, new double[] {1, 1}, (c, z, t, x, y) -> (x+1)*(P[0][0][c]+P[0][1][c])+(y+2)*(P[1][0][c]+P[1][1][c]));
	}

	private static Panel_Startup openWindow(ImagePlus imp) throws Exception {
		SpectralUnmixing plugin=new SpectralUnmixing();
		plugin.setup("", imp);
		plugin.run(imp.getProcessor());
		// An empty task waits until the events the run queued have been handled, so the frame
		// shows before the search.
		SwingUtilities.invokeAndWait(() -> {});
		Panel_Startup window=null;
		for (Frame f : Frame.getFrames())
			if (f instanceof SpectralUnmixing_frame && f.isShowing())
				window=(Panel_Startup) ((JFrame) f).getContentPane().getComponent(0);
		return window;
	}

	private static void setParameters(SpectralUnmixer unmixer) {
		for (int s=0; s<2; s++)
			for (int e=0; e<2; e++)
				unmixer.setStructureExcitationParameters(s, e, P[s][e]);
	}

	private static void assertParameters(SpectralUnmixer unmixer) {
		for (int s=0; s<2; s++)
			for (int e=0; e<2; e++)
				assertArrayEquals(P[s][e], unmixer.getData()[s][e], 1e-4);
	}

	@Test
	public void calibratesAllAtOnceThenUnmixes() throws Exception {
		mixed().show();
		for (int s=0; s<2; s++)
			for (int e=0; e<2; e++)
				calibration(s, e).show();
		Panel_Startup window=openWindow(mixed());
		// Images are offered in the order they were shown: mixed is item 0 and cal00, cal01, cal10
		// and cal11 are items 1 to 4, which 1+2s+e picks.
		SwingUtilities.invokeAndWait(() -> {
			for (int s=0; s<2; s++)
				for (int e=0; e<2; e++)
					window.CalImpsLoader.cboSelImps[s][e].setSelectedIndex(1+2*s+e);
		});
		perform(window.CalImpsLoader, "butCalibrate");
		assertParameters(window.MyUnmixer);

		perform(window, "butUnmix");
		ImagePlus unmixed=TestImages.imageTitled("mixed - unmixed ");
		for (int x=0; x<3; x++)
			for (int y=0; y<2; y++) {
				// The unmixed values are 1000 times the structure amounts x+1 and y+2.
				assertEquals(1000*(x+1), unmixed.getStack().getProcessor(1).getf(x, y), 1e-2);
				assertEquals(1000*(y+2), unmixed.getStack().getProcessor(2).getf(x, y), 1e-2);
			}
	}

	@Test
	public void loadsSavedParametersFromFile() throws Exception {
		mixed().show();
		final Panel_Startup first=openWindow(mixed());
		setParameters(first.MyUnmixer);
		File file=new File(Files.createTempDirectory("unmix").toFile(), "parameters");
		TestImages.choosing(() -> perform(first.ParameterShower, "butSave"), file);
		// Closing the first window leaves the second as the only showing one for openWindow.
		SwingUtilities.getWindowAncestor(first).dispose();

		final Panel_Startup second=openWindow(mixed());
		TestImages.choosing(() -> perform(second.CalImpsLoader, "From File"), file);
		// Because the two unmixers differ, the parameters must have come through the file.
		assertNotSame(first.MyUnmixer, second.MyUnmixer);
		assertParameters(second.MyUnmixer);
	}

	@Test
	public void editingATableCellSetsThatParameter() throws Exception {
		mixed().show();
		final Panel_Startup window=openWindow(mixed());
		SwingUtilities.invokeAndWait(() -> {
			window.ParameterShower.cboStructureSelector.setSelectedIndex(1);
			JTable table=window.ParameterShower.tblParameters;
			// Row 1, column 0 of structure 1's table is expected to set parameter (1, 1, 0) and
			// leave structure 0's (0, 1, 0) at 0.
			table.editCellAt(1, 0);
			((JTextField) table.getEditorComponent()).setText("0.25");
			table.getCellEditor().stopCellEditing();
		});
		assertEquals(0.25, window.MyUnmixer.getParameter(1, 1, 0), 0);
		assertEquals(0, window.MyUnmixer.getParameter(0, 1, 0), 0);
	}

	@Test
	public void autoloadCalibratesFromAFolderAndReportsFilesThatFail() throws Exception {
		File dir=Files.createTempDirectory("autoload").toFile();
		// Structure 1's files go into a subfolder and notes.txt is not an image, so the folder
		// search must reach subfolders and report the file it cannot use.
		new File(dir, "sub").mkdir();
		for (int s=0; s<2; s++)
			for (int e=0; e<2; e++)
				TestImages.writeOMETiff(calibration(s, e), new File(s==0?dir:new File(dir, "sub"), "cal"+s+e+".ome.tif"));
		Files.write(new File(dir, "notes.txt").toPath(), "no image".getBytes());
		mixed().show();
		final Panel_Startup window=openWindow(mixed());
		// Autoload comes before butAutoLoad, whose folder chooser is given dir.
		perform(window.CalImpsLoader, "Autoload");
		String out=TestImages.output(() -> {
			try {
				TestImages.choosing(() -> perform(window.CalImpsLoader, "butAutoLoad"), dir);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue(out, out.contains("Could not calibrate with "+new File(dir, "notes.txt").getPath()));
		assertParameters(window.MyUnmixer);
	}

	@Test
	public void calibrationIsPerUnitOfExcitationIntensity() throws Exception {
		ImagePlus mixed=image("mixed", new String[] {"mix"}, new String[] {"A"}, new double[] {1}, (c, z, t, x, y) -> 30);
		mixed.show();
		image("cal", new String[] {"actin"}, new String[] {"A"}, new double[] {4}, (c, z, t, x, y) -> 60).show();
		Panel_Startup window=openWindow(mixed);
		SwingUtilities.invokeAndWait(() -> window.CalImpsLoader.cboSelImps[0][0].setSelectedIndex(1));
		perform(window.CalImpsLoader, "butCalibrate");
		perform(window, "butUnmix");
		// The calibration value 60 at excitation 4 is 15 per unit, so 30 at excitation 1 unmixes
		// to 1000*30/15 = 2000.
		assertEquals(2000, TestImages.imageTitled("mixed - unmixed ").getStack().getProcessor(1).getf(0, 0), 1e-2);
	}

	@Test
	public void calibrationImagesMayHoldTheirChannelsInAnotherOrder() throws Exception {
		String[] dyes={"A", "B", "C"};
		File dir=Files.createTempDirectory("rotated").toFile();
		for (int s=0; s<3; s++)
			for (int e=0; e<3; e++) {
				// Channel k holds the window's dye (k+1)%3; crosstalk of s and e into detector d is 1+s+10*e+100*d.
				String[] names=new String[3], rotated=new String[3];
				double[] exInts=new double[3];
				for (int k=0; k<3; k++) {
					// For example, channel 0 holds dye B, so for s=0, e=1 it reads 11+100*1 = 111.
					// The expected arrays are in the window's dye order, so channels must be
					// matched by dye, not by position.
					rotated[k]=dyes[(k+1)%3];
					names[k]=(k+1)%3==s?"actin":"none";
					exInts[k]=(k+1)%3==e?1:0;
				}
				final int base=1+s+10*e;
				TestImages.writeOMETiff(image("cal"+s+e, names, rotated, exInts, (c, z, t, x, y) -> base+100*((c+1)%3)), new File(dir, "cal"+s+e+".ome.tif"));
			}
		ImagePlus mixed=image("mixed", new String[] {"mix", "mix", "mix"}, dyes, new double[] {1, 1, 1}, (c, z, t, x, y) -> 1);
		mixed.show();
		final Panel_Startup window=openWindow(mixed);
		perform(window.CalImpsLoader, "Autoload");
		TestImages.choosing(() -> perform(window.CalImpsLoader, "butAutoLoad"), dir);
		for (int s=0; s<3; s++)
			for (int e=0; e<3; e++)
				assertArrayEquals(new double[] {1+s+10*e, 101+s+10*e, 201+s+10*e}, window.MyUnmixer.getData()[s][e], 1e-4);
	}

	@Test
	public void cancellingAFileChooserOrAQuestionIsNoError() throws Exception {
		// Both excitation intensities are 0, which the test expects to be reported as wrong
		// excitations.
		ImagePlus noBeam=image("noBeam", new String[] {"actin", "none"}, DYES, new double[] {0, 0}, (c, z, t, x, y) -> 1);
		noBeam.show();
		calibration(0, 1).show();
		final Panel_Startup window=openWindow(noBeam);
		SwingUtilities.invokeAndWait(() -> {
			window.CalImpsLoader.cboSelImps[0][0].setSelectedIndex(0);
			window.CalImpsLoader.cboSelImps[0][1].setSelectedIndex(1);
		});
		String out=TestImages.output(() -> {
			try {
				// With no files, choosing closes the first dialog that opens, as a cancel would;
				// the valid pair from calibration(0, 1) must still be stored.
				TestImages.choosing(() -> perform(window.CalImpsLoader, "butCalibrate"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue(out, out.contains("There is something wrong with the excitations"));
		assertArrayEquals(P[0][1], window.MyUnmixer.getData()[0][1], 1e-4);

		TestImages.choosing(() -> perform(window.ParameterShower, "butSave"));
		TestImages.choosing(() -> perform(window.CalImpsLoader, "From File"));
		perform(window.CalImpsLoader, "Autoload");
		// Cancelling the save, load and autoload choosers must throw nothing.
		TestImages.choosing(() -> perform(window.CalImpsLoader, "butAutoLoad"));
	}

	@Test
	public void unmixesA16BitImageBeyondItsRange() {
		SpectralUnmixer unmixer=new SpectralUnmixer(1);
		unmixer.setStructureExcitationParameters(0, 0, new double[] {1});
		ShortProcessor input=new ShortProcessor(1, 1);
		input.set(0, 0, 100);
		// 100 times 1000 is 100000, above the 16-bit maximum of 65535, so the result must hold
		// float values.
		assertEquals(100000, unmixer.Unmix(new ImagePlus("in", input), new double[] {1}).getProcessor().getf(0, 0), 0);
	}

	@Test
	public void mixThenUnmixGivesTheInputBack() {
		SpectralUnmixer unmixer=new SpectralUnmixer(2);
		setParameters(unmixer);
		double[] weights={1, 0.5};
		ImagePlus input=image("in", new String[] {"a", "b"}, DYES, weights, (c, z, t, x, y) -> c+x+2*y+1);
		ImagePlus back=unmixer.Unmix(unmixer.Mix(input, weights), weights);
		// At (2, 1) the input is c+5; after Mix and Unmix with weights 1 and 0.5 it comes back 1e6
		// times larger.
		for (int c=0; c<2; c++)
			assertEquals(1e6*(c+1+2+2), back.getStack().getProcessor(c+1).getf(2, 1), 1);
	}

	@Test
	public void mixButtonMixesTheChosenStructure() throws Exception {
		mixed().show();
		Panel_Startup window=openWindow(mixed());
		setParameters(window.MyUnmixer);
		// doClick runs the listener on this thread, so the macro options set for this thread
		// answer the structure dialog.
		TestImages.macro("structure=B");
		window.butMix.doClick();

		ImagePlus synthetic=TestImages.imageTitled("Mixed with supposed structure at B");
		assertEquals(0, synthetic.getStack().getProcessor(1).getf(1, 1), 0);
		assertEquals(1, synthetic.getStack().getProcessor(2).getf(1, 1), 0);
		// The unmixed result is 1000 times the inverse of the transposed crosstalk matrix applied to (0, 1).
		double a=P[0][0][0]+P[0][1][0], b=P[0][0][1]+P[0][1][1], c=P[1][0][0]+P[1][1][0], d=P[1][0][1]+P[1][1][1];
		ImagePlus unmixed=TestImages.imageTitled("Mixed with supposed structure at B - unmixed ");
		// With a=120, b=40, c=15 and d=140 the determinant is 16200, so the channels read about
		// -0.926 and 7.407.
		assertEquals(-1000*c/(a*d-b*c), unmixed.getStack().getProcessor(1).getf(1, 1), 1e-3);
		assertEquals(1000*a/(a*d-b*c), unmixed.getStack().getProcessor(2).getf(1, 1), 1e-3);
	}

	@Test
	public void anotherDyeSetPutsTheNewPanelsInTheWindow() throws Exception {
		mixed().show();
		image("other", new String[] {"x", "y"}, new String[] {"C", "D"}, new double[] {1, 1}, (c, z, t, x, y) -> 0).show();
		final Panel_Startup window=openWindow(mixed());
		Panel_LoadCalImps old=window.CalImpsLoader;
		// The other image was shown second, so it is item 1. Choosing it must rebuild the loader
		// panel with dyes C and D in the same place and share the same unmixer.
		SwingUtilities.invokeAndWait(() -> window.cbxSelImp.setSelectedIndex(1));
		assertNotSame(old, window.CalImpsLoader);
		assertSame(window.CalImpsLoader, window.getComponent(1));
		assertSame(window.ParameterShower, window.getComponent(2));
		assertArrayEquals(new String[] {"C", "D"}, window.CalImpsLoader.Dyes);
		assertSame(window.MyUnmixer, window.CalImpsLoader.MyUnmixer);
	}

	@Test
	public void reportsACalibrationImageWithThreeChannelNames() throws Exception {
		ImagePlus cal=image("cal", new String[] {"x", "y", "z"}, new String[] {"A", "B", "C"}, new double[] {1, 0, 0}, (c, z, t, x, y) -> 1);
		cal.show();
		final Panel_Startup window=openWindow(cal);
		SwingUtilities.invokeAndWait(() -> window.CalImpsLoader.cboSelImps[0][0].setSelectedIndex(0));
		String out=TestImages.output(() -> perform(window.CalImpsLoader, "butCalibrate"));
		// The only open image has channels named x, y and z, and calibrating from it must print
		// this message.
		assertTrue(out, out.contains("Did not find the right structure."));
	}
}
