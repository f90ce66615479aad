package ZentaRa.SaturationInt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ZentaRa.TestImages;

import ij.ImagePlus;
import ij.WindowManager;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;

import org.junit.After;
import org.junit.Test;

public class CalcSaturationIntTest {
	@After
	public void tearDown() {
		TestImages.closeAll();
	}

	@Test
	public void fitsTheWidthsAgainstStedIntensity() {
		ResultsTable rt=Analyzer.getResultsTable();
		rt.reset();
		double[] intensities={80, 40, 20, 10, 5};
		for (double intensity : intensities) {
			rt.incrementCounter();
			rt.addValue("STED Intensity", intensity);
			rt.addValue("STED peak width [nm]", 200*Math.sqrt(5/intensity));
			rt.addValue("Width Standard Deviation", 2);
		}
		final CalcSaturationInt calc=new CalcSaturationInt();
		calc.setup("", null);
		String out=TestImages.output(() -> calc.run(null));
		assertEquals("", out);

		ImagePlus plot=WindowManager.getCurrentImage();
		String[] title=plot.getTitle().split("[=;]");
		assertTrue(plot.getTitle().startsWith("Saturation Intensity = "));
		// Only A*sqrt(I_S) is fixed by the widths: the fitted curve must give them back.
		double saturation=Double.parseDouble(title[1].trim()), confocal=Double.parseDouble(title[3].trim());
		for (double intensity : intensities)
			assertEquals(200*Math.sqrt(5/intensity), confocal*Math.sqrt(saturation/intensity), 1e-3);
	}
}
