package ZentaRa.GaussianFit;

import ij.IJ;
import ij.process.ImageProcessor;

import org.apache.commons.math.FunctionEvaluationException;
import org.apache.commons.math.optimization.OptimizationException;
import org.apache.commons.math.optimization.fitting.CurveFitter;
import org.apache.commons.math.optimization.general.LevenbergMarquardtOptimizer;

/**
 * Fits a symmetric 2-D Gaussian on a constant background to the pixels of an image with a
 * Levenberg-Marquardt curve fit over the flattened pixel index.
 */
public class GaussianFit {

    private int peaks;

    /**
     * peaks is the number of Gaussians and dimensions the image's, which the callers give as 1 and
     * 2: the model holds one Gaussian in 2-D.
     */
    public GaussianFit(int peaks, int dimensions) {
	this.peaks = peaks;
    }

    /**
     * Returns amplitude, background, x centre, y centre and sigma in pixels. The fit starts at the
     * brightest pixel, with the range of values as amplitude and the lowest value as background;
     * if it fails, the failure is reported and these start values are returned.
     */
    public double[] doGaussianFit(ImageProcessor ip, int maxIterations, double sigmaEstimate) {
	int width = ip.getWidth();
	int height = ip.getHeight();
	LevenbergMarquardtOptimizer optimizer = new LevenbergMarquardtOptimizer();
	optimizer.setMaxIterations(maxIterations);
	CurveFitter fitter = new CurveFitter(optimizer);
	double min = Double.MAX_VALUE;
	double max = -Double.MAX_VALUE;
	int maxIndex = 0;
	for (int y = 0; y < height; y++) {
	    for (int x = 0; x < width; x++) {
		double value = ip.getPixelValue(x, y);
		fitter.addObservedPoint(y * width + x, value);
		if (value < min) min = value;
		if (value > max) {
		    max = value;
		    maxIndex = y * width + x;
		}
	    }
	}
	double[] start = {max - min, min, maxIndex % width, maxIndex / width, sigmaEstimate};
	try {
	    double[] fit = fitter.fit(new ParametricGaussianFunction(peaks, width, height), start);
	    // the model is even in sigma, so the fit may end at -sigma
	    fit[4] = Math.abs(fit[4]);
	    return fit;
	} catch (FunctionEvaluationException e) {
	    IJ.error("Gaussian fit failed: " + e);
	} catch (OptimizationException e) {
	    IJ.error("Gaussian fit failed: " + e);
	}
	return start;
    }
}
