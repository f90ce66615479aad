package ZentaRa;

import static org.junit.Assert.assertEquals;

import ZentaRa.GaussianFit.GaussianFit;

import ij.process.FloatProcessor;

import org.junit.Test;

public class GaussianFitTest {
	@Test
	public void recoversAKnownSpot() {
		FloatProcessor fp=new FloatProcessor(21, 21);
		for (int y=0; y<21; y++)
			for (int x=0; x<21; x++)
				fp.setf(x, y, (float) (100*Math.exp(-((x-10.3)*(x-10.3)+(y-9.6)*(y-9.6))/(2*2.2*2.2))+10));
		double[] fit=new GaussianFit(1, 2).doGaussianFit(fp, 100, 3);
		assertEquals(100, fit[0], 1e-3);
		assertEquals(10, fit[1], 1e-3);
		assertEquals(10.3, fit[2], 1e-3);
		assertEquals(9.6, fit[3], 1e-3);
		assertEquals(2.2, Math.abs(fit[4]), 1e-3);
	}
}
