package ZentaRa.SaturationInt;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Plot;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import loci.plugins.util.LibraryChecker;

import org.apache.commons.math.FunctionEvaluationException;
import org.apache.commons.math.optimization.OptimizationException;
import org.apache.commons.math.optimization.fitting.CurveFitter;
import org.apache.commons.math.optimization.general.LevenbergMarquardtOptimizer;
import org.apache.commons.math.stat.descriptive.rank.Max;
import org.apache.commons.math.util.MathUtils;

/**
 * ImageJ filter that reads widths against STED intensity from the results table and fits width = A
 * / sqrt(1 + intensity / I_S), then plots the data with the fitted curve.
 */
public class CalcSaturationInt implements PlugInFilter {

    double[] initialParams;
    public boolean canceled = false;
    private String arg;
    private ImagePlus imp;
    
    public void DoCalcSaturationInt(double[] Intensity, double[] Width, double[] WidthStdDev) {
        // Start values come from the first row only: A starts at its width, I_S at half its
        // intensity. For example, a first row with intensity 80 and width 200 starts the fit at
        // (200, 40).
        estimateParams(Intensity, Width);
        LevenbergMarquardtOptimizer optimizer = new LevenbergMarquardtOptimizer();
        optimizer.setMaxIterations(500);

        // points are weighted by the inverse of their width standard deviation
        CurveFitter fitter = new CurveFitter(optimizer);
        for (int i = 0; i<Width.length; i++) {
            // A row whose standard deviation is zero gets an infinite weight.
            fitter.addObservedPoint(1/WidthStdDev[i], Intensity[i], Width[i]);
        }

        try {
            double[] params = fitter.fit(new SaturationFunction(), initialParams);
            
            //plot
            int nrValues = 100;
            double[] plotX = new double[nrValues];
            double[] plotY = new double[nrValues];
            SaturationFunction fitFunction = new SaturationFunction();

            double lowerX = 1;
            // The curve is drawn in 100 steps from 1 up to the largest intensity, rounded to a
            // whole number. With an upper bound of 101 the step is 1, so x runs 1, 2, ..., 100 and
            // stops one step short of the upper bound.
            double upperX = MathUtils.round(new Max().evaluate(Intensity), 0);
            
            for (int i = 0; i < plotX.length; i++) {
                plotX[i] = lowerX + (upperX - lowerX)/plotX.length*i;
                plotY[i] = fitFunction.value(plotX[i], params);
            }

            // params[1] is shown as the saturation intensity and params[0] as the confocal FWHM.
            Plot plot = new Plot("Saturation Intensity = " + params[1] + "; confocal FWHM[nm] = " + params[0], "STED Intensity", "width [nm]", Intensity, Width);
			// Both axes start at zero and end 5% above the largest value of the sampled curve or widths.
			plot.setLimits(0, new Max().evaluate(plotX)*1.05, 0, Math.max(new Max().evaluate(plotY), new Max().evaluate(Width))*1.05);
			plot.addPoints(plotX, plotY, Plot.LINE);
			plot.addErrorBars(WidthStdDev);
            plot.draw();
            plot.show();
            
        } catch(FunctionEvaluationException e) {
			IJ.showMessage("FunctionEvaluationException: " + e);
		} catch(OptimizationException e) {
			IJ.showMessage("OptimizationException: " + e);
        } catch(IllegalArgumentException e) {
			IJ.showMessage("IllegalArgumentException: " + e);
		} catch(Exception e) {
			IJ.showMessage("Exception: " + e);
		}        
    }
    
    private void estimateParams(double[] Intensity, double[] Width) {
        this.initialParams = new double[2];
        this.initialParams[0] = Width[0];
        this.initialParams[1] = Intensity[0]/2;
    }

    public int setup(String arg, ImagePlus imp) {
		this.arg = arg;
		this.imp = imp;
		// Nothing is read from or written to the image; only the results table is used.
		return DOES_ALL + NO_CHANGES;
	}

    public void run(ImageProcessor ip) {      
        if (!LibraryChecker.checkJava()) return;
        if (!LibraryChecker.checkImageJ()) return;
        ResultsTable rt = Analyzer.getResultsTable();
        if (rt == null || rt.getColumnIndex("STED Intensity") == ResultsTable.COLUMN_NOT_FOUND || rt.getColumnIndex("STED peak width [nm]") == ResultsTable.COLUMN_NOT_FOUND
                || rt.getColumnIndex("Width Standard Deviation") == ResultsTable.COLUMN_NOT_FOUND) {
            IJ.error("No results table open -> please execute EvaluatePSF first");
            return;
        }
	
		// Columns are looked up by their exact headings, so these names must match the headings in
		// the table.
		int IntensityIndex = rt.getColumnIndex("STED Intensity");
		int WidthIndex = rt.getColumnIndex("STED peak width [nm]");
		int WidthStdDevIndex = rt.getColumnIndex("Width Standard Deviation");

        DoCalcSaturationInt(rt.getColumnAsDoubles(IntensityIndex), rt.getColumnAsDoubles(WidthIndex), rt.getColumnAsDoubles(WidthStdDevIndex));
    }
}
