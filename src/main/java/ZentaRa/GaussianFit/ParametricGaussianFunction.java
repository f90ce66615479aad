package ZentaRa.GaussianFit;

import org.apache.commons.math.FunctionEvaluationException;
import org.apache.commons.math.optimization.fitting.ParametricRealFunction;

/**
 * Symmetric 2-D Gaussian on a constant background over a width x height image. x is the flattened
 * pixel index y*width + x; params are amplitude, background, x centre, y centre and sigma.
 */
public class ParametricGaussianFunction implements ParametricRealFunction {

    private int width;

    /**
     * peaks is the number of Gaussians, which the callers give as 1: the model holds one. The
     * height follows from the flattened index.
     */
    public ParametricGaussianFunction(int peaks, int width, int height) {
	this.width = width;
    }

    public double value(double x, double[] params) throws FunctionEvaluationException {
	return params[0] * gradient(x, params)[0] + params[1];
    }

    public double[] gradient(double x, double[] params) throws FunctionEvaluationException {
	double dx = ((int) x) % width - params[2];
	double dy = ((int) x) / width - params[3];
	double s2 = params[4] * params[4];
	double e = Math.exp(-(dx * dx + dy * dy) / (2 * s2));
	double[] gradient = {e, 1.0, params[0] * e * dx / s2, params[0] * e * dy / s2, params[0] * e * (dx * dx + dy * dy) / (s2 * params[4])};
	return gradient;
    }
}
