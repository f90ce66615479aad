/*
 * Tests that a fit of a 21x21 spot with amplitude 80, background 5, centre (8, 9.8) and sigma 3
 * recovers all five values within 1e-3, starting from a sigma of 10.
 */
package ZentaRa;

import static org.junit.Assert.assertEquals;

import ZentaRa.GaussianFit.GaussianFit;

import ij.process.FloatProcessor;

import org.junit.Test;

public class GaussianFitTest {
	@Test
	public void recoversAKnownSpotFromAWideStart() {
		FloatProcessor fp=new FloatProcessor(21, 21);
		for (int y=0; y<21; y++)
			for (int x=0; x<21; x++)
				fp.setf(x, y, (float) (80*Math.exp(-((x-8)*(x-8)+(y-9.8)*(y-9.8))/(2*3*3))+5));
		double[] fit=new GaussianFit(1, 2).doGaussianFit(fp, 100, 10);
		assertEquals(80, fit[0], 1e-3);
		assertEquals(5, fit[1], 1e-3);
		assertEquals(8, fit[2], 1e-3);
		assertEquals(9.8, fit[3], 1e-3);
		assertEquals(3, fit[4], 1e-3);
	}
}
