/*
 * Tests the PSF evaluation on two shown images, STED and confocal, each holding three Gaussian
 * spots per channel, with one RoiManager ROI per spot and the dialog answered by macro options. It
 * checks the single results row and the cumulative width histogram, and the message for fewer than
 * two ROIs.
 */
package ZentaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.gui.PlotWindow;
import ij.gui.Roi;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;
import ij.plugin.frame.RoiManager;

import org.junit.After;
import org.junit.Test;

public class EvaluatePSFTest {
	/**
	 * Kept in a field so tearDown can close the manager that each test opens.
	 */
	private RoiManager manager;

	@After
	public void tearDown() {
		TestImages.closeAll();
		manager.close();
	}

	/**
	 * Two channels with spots at x = 12, 36 and 60, y = 12, on a background of 5; spot k of channel
	 * c has sigma sigmas[c]+0.3*k.
	 */
	private static ImagePlus spots(String title, final double[] sigmas, String[] annotations) {
		String xml=TestImages.omeXML(72, 24, 1, 1, new String[] {title, title}, new String[] {"Dye", "Dye2"}, annotations);
		ImagePlus imp=TestImages.image(title, 72, 24, 2, 1, 1, xml, (c, z, t, x, y) -> {
			// Each 24-pixel block holds one spot centred at x 11.7, y 11.8; x/24 counts the blocks
			// 0 to 2, so sigma grows by 0.3 per block.
			double dx=(x+0.3)%24-12, dy=y-11.8, sigma=sigmas[c]+0.3*(x/24);
			return 5+80*Math.exp(-(dx*dx+dy*dy)/(2*sigma*sigma));
		});
		imp.show();
		return imp;
	}

	private String evaluate(int rois, String options) {
		spots("STED", new double[] {1.2, 1.5}, new String[] {"<STEDIntensity unit=\"mW\">10</STEDIntensity>",
			"<ExcitationIntensity>4</ExcitationIntensity><IntensityUnit>mW</IntensityUnit><STEDIntensity unit=\"mW\">20</STEDIntensity>"});
		ImagePlus conf=spots("confocal", new double[] {3, 3}, new String[] {"", "<ExcitationIntensity>2</ExcitationIntensity><IntensityUnit>mW</IntensityUnit>"});
		manager=new RoiManager();
		for (int i=0; i<rois; i++)
			manager.addRoi(new Roi(24*i+1, 1, 22, 22));
		final EvaluatePSF psf=new EvaluatePSF();
		psf.setup("", conf);
		TestImages.macro("sted=STED index=1 confocal=confocal index_0=1"+options);
		return TestImages.output(() -> psf.run(conf.getProcessor()));
	}

	@Test
	public void reportsTheChosenPlanesIntensityWidthsAndHistogram() {
		Analyzer.getResultsTable().reset();
		evaluate(3, " show_1 subtract=0.5");
		ResultsTable rt=Analyzer.getResultsTable();
		assertEquals(1, rt.size());
		assertEquals(20, rt.getValue("STED Intensity", 0), 0);
		// Channel 1's sigmas 1.5, 1.8 and 2.1 average 1.8; the width is 2.3548 times sigma, minus
		// the 0.5 given as subtract.
		assertEquals(2.3548*1.8-0.5, rt.getValue("STED peak width [nm]", 0), 1e-3);
		// This is the sample standard deviation of those sigmas, sqrt((0.09+0+0.09)/2) = 0.3,
		// scaled to a width.
		assertEquals(2.3548*0.3, rt.getValue("Width Standard Deviation", 0), 1e-3);

		float[] widths=((PlotWindow) TestImages.imageTitled("STED width cummulative histogram").getWindow()).getPlot().getXValues();
		assertEquals(4, widths.length);
		for (int k=0; k<3; k++)
			assertEquals(2.3548*(1.5+0.3*k), widths[k], 1e-3);
	}

	@Test
	public void reportsFewerThanTwoRois() {
		assertTrue(evaluate(1, "").contains("more than 1 ROI needed"));
	}
}
