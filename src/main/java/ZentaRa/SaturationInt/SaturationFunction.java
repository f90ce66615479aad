package ZentaRa.SaturationInt;

import org.apache.commons.math.FunctionEvaluationException;
import org.apache.commons.math.complex.Complex;
import org.apache.commons.math.optimization.fitting.ParametricRealFunction;

/**
 * Width model value = params[0] / sqrt(1 + x / params[1]), params[0] being the width at x = 0. For
 * example, params (200, 50) at x = 150 gives 200 / 2 = 100.
 */
public class SaturationFunction  implements ParametricRealFunction {
  
// params[0]: confocal width
// params[1]: saturation intensity
// x: illumination intensity
    
    public double value(double x, double[] params) throws FunctionEvaluationException {

        return params[0] / (new Complex(1 + x/params[1], 0)).sqrt().getReal();
    }
    
    public double[] gradient(double x, double[] params) throws FunctionEvaluationException {
        double[] gradient = {0.0, 0.0};

        // Partial derivative with respect to params[0], the inverse square-root factor alone.
        gradient[0] = 1 / (new Complex(1 + x/params[1], 0)).sqrt().getReal();
        gradient[1] = 0.5 * value(x, params) * x / (params[1] * params[1] + x * params[1]);
        
        return gradient;
    }

}
