/*
 * Tests the saturation fit on a results table filled by hand. The widths follow
 * 141.3/sqrt(1+I/10), so the plot title must report saturation intensity 10 and confocal width
 * 141.3. A table missing one of the three columns must give the message instead.
 */
package ZentaRa.SaturationInt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ZentaRa.TestImages;

import ij.WindowManager;
import ij.gui.PlotWindow;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;

import org.junit.After;
import org.junit.Test;

public class CalcSaturationIntTest {
	@After
	public void tearDown() {
		TestImages.closeAll();
	}

	private static String calc(String without, double... intensities) {
		ResultsTable rt=Analyzer.getResultsTable();
		rt.reset();
		for (double intensity : intensities) {
			rt.incrementCounter();
			rt.addValue("STED Intensity", intensity);
			// For intensity 10 the width is 141.3/sqrt(2), about 99.9.
			rt.addValue("STED peak width [nm]", 141.3/Math.sqrt(1+intensity/10));
			rt.addValue("Width Standard Deviation", 2);
		}
		if (without!=null) rt.deleteColumn(without);
		final CalcSaturationInt calc=new CalcSaturationInt();
		calc.setup("", null);
		return TestImages.output(() -> calc.run(null));
	}

	@Test
	public void fitsSaturationIntensityAndConfocalWidth() {
		assertEquals("", calc(null, 5, 10, 20, 40, 80));
		PlotWindow plot=(PlotWindow) WindowManager.getCurrentImage().getWindow();
		// Splitting at = and ; puts the two fitted numbers in parts 1 and 3.
		String[] title=plot.getImagePlus().getTitle().split("[=;]");
		assertTrue(title[0].startsWith("Saturation Intensity"));
		assertEquals(10, Double.parseDouble(title[1].trim()), 1e-3);
		assertEquals(141.3, Double.parseDouble(title[3].trim()), 1e-3);
		double[] limits=plot.getPlot().getLimits();
		// The limits are x min, x max, y min and y max, so the plot must reach intensity 80 and
		// the widest width, which is at intensity 5.
		assertTrue(limits[1]>=80 && limits[3]>=141.3/Math.sqrt(1.5));
	}

	@Test
	public void reportsAResultsTableWithoutAllThreeColumns() {
		assertTrue(calc("Width Standard Deviation", 5, 10).contains("No results table open -> please execute EvaluatePSF first"));
	}
}
