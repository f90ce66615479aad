package ZentaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;
import ij.plugin.frame.RoiManager;

import org.junit.After;
import org.junit.Test;

public class EvaluatePSFTest {
	private RoiManager manager;

	@After
	public void tearDown() {
		TestImages.closeAll();
		manager.close();
	}

	/** Spots of the given sigma at x = 12, 36 and 60, y = 12, on a background of 5. */
	private static ImagePlus spots(String title, final double sigma, String annotation) {
		String xml=TestImages.omeXML(72, 24, 1, 1, new String[] {title}, new String[] {"Dye"}, new String[] {annotation});
		ImagePlus imp=TestImages.image(title, 72, 24, 1, 1, 1, xml, (c, z, t, x, y) -> {
			double dx=(x+0.3)%24-12, dy=y-11.8;
			return 5+80*Math.exp(-(dx*dx+dy*dy)/(2*sigma*sigma));
		});
		imp.show();
		return imp;
	}

	private String evaluate(int rois) {
		spots("STED", 1.5, "<ExcitationIntensity>4</ExcitationIntensity><IntensityUnit>mW</IntensityUnit><STEDIntensity unit=\"mW\">10</STEDIntensity>");
		ImagePlus conf=spots("confocal", 3, "<ExcitationIntensity>2</ExcitationIntensity><IntensityUnit>mW</IntensityUnit>");
		manager=new RoiManager();
		for (int i=0; i<rois; i++)
			manager.addRoi(new Roi(24*i+1, 1, 22, 22));
		final EvaluatePSF psf=new EvaluatePSF();
		psf.setup("", conf);
		TestImages.macro("sted=STED index=0 confocal=confocal index_0=0");
		return TestImages.output(() -> psf.run(conf.getProcessor()));
	}

	@Test
	public void reportsStedIntensityAndWidth() {
		Analyzer.getResultsTable().reset();
		evaluate(3);
		ResultsTable rt=Analyzer.getResultsTable();
		assertEquals(1, rt.size());
		assertEquals(10, rt.getValue("STED Intensity", 0), 0);
		assertEquals(2.3548*1.5, rt.getValue("STED peak width [nm]", 0), 1e-3);
		assertEquals(0, rt.getValue("Width Standard Deviation", 0), 1e-3);
	}

	@Test
	public void reportsFewerThanTwoRois() {
		assertTrue(evaluate(1).contains("more than 1 ROI needed"));
	}
}
