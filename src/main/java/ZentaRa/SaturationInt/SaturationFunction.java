package ZentaRa.SaturationInt;

import org.apache.commons.math.FunctionEvaluationException;
import org.apache.commons.math.complex.Complex;
import org.apache.commons.math.optimization.fitting.ParametricRealFunction;

/**
 * Width model value = params[0] * sqrt(params[1] / x). Through the complex square root, a negative
 * ratio gives 0 instead of NaN. For example, params (200, 50) at x = 200 gives 200 * 0.5 = 100.
 */
public class SaturationFunction  implements ParametricRealFunction {
  
// params[0]: confocal width
// params[1]: saturation intensity
// x: illumination intensity
    
    public double value(double x, double[] params) throws FunctionEvaluationException {

        double value = 0.0;

        value = params[0] * (new Complex(params[1]/x, 0)).sqrt().getReal();
        
        return value;
    }
    
    public double[] gradient(double x, double[] params) throws FunctionEvaluationException {
        double[] gradient = {0.0, 0.0};

        // Partial derivative with respect to params[0], the square-root factor alone.
        gradient[0] = (new Complex(params[1]/x, 0)).sqrt().getReal();
        gradient[1] = 0.0 * params[0] * (new Complex((1/params[1])/x, 0)).sqrt().getReal();
        
        return gradient;
    }

}
