package ZentaRa.SpectralUnmixing;

import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageConverter;

import loci.formats.FormatTools;

import org.apache.commons.math.linear.Array2DRowRealMatrix;
import org.apache.commons.math.linear.InvalidMatrixException;
import org.apache.commons.math.linear.RealMatrix;

/** Spectral Unmixer, can unmix or mix defined channel-specific structures according to their excitation patterns
 *	Input: ImagePlus, Crosstalk Parameters
 *	Output: ImagePlus with unmixed structure channels
 * This class provides the interface for the mixing/problem definition.
 * Taking a matrix, a weight vector, and the image to be processed, 
 * this class writes the result of applying either the unmixing function or the mixing function into a new ImagePlus.
 **/
	
	
	//channels*channels*channels
	public class SpectralUnmixer
	{
		private int noC; //amount Channels, width/height of Parameters, length of weight vector
		private RealMatrix3D CrosstalkParameters; //x: structure, y: excitation, z: output 
		
		//Constructor
		public SpectralUnmixer(int size)
		{
			// The tensor is always a noC cube, and every setter below rejects an index >= noC.
			noC=size;
			CrosstalkParameters = new RealMatrix3D(noC);
		}	
		
		//Configuration
		public int getSize()
		{
			return noC;
		}	
		
		//Change size after creation, all data will be lost!
		public void resize(int dim)
		{
			noC=dim;
			CrosstalkParameters = new RealMatrix3D(noC);
		}
		
		
		/**
		 * values[i] is the output row for excitation i. Only values[0] is length-checked here; the
		 * other rows are checked by setDimCValues.
		 */
		public void setStructureParameters(int structure, double[][] values) throws IndexOutOfBoundsException
		{
			//throws exception
			if (values.length!=noC || values[0].length!=noC || structure>=noC) throw new IndexOutOfBoundsException();
			//write values
			for (int i=0; i<noC; i++)
			{
				CrosstalkParameters.setDimCValues(structure, i, values[i]);			
			}
		}
		
		public void setStructureExcitationParameters(int structure, int excitation, double[] values) throws IndexOutOfBoundsException
		{
			//throws exception
			if (values.length!=noC || structure>=noC || excitation>=noC) throw new IndexOutOfBoundsException();
			//write values
			CrosstalkParameters.setDimCValues(structure, excitation, values);
		}
		
		public void setParameter(int structure, int excitation, int output, double value) throws IndexOutOfBoundsException
		{
			//throws exception
			if (structure>=noC || excitation>=noC || output>=noC) throw new IndexOutOfBoundsException();
			{
				CrosstalkParameters.setValue(structure, excitation, output, value);
			}
		}	
		
		public double getParameter(int structure, int excitation, int output) throws IndexOutOfBoundsException
		{
			//throws exception
			if (structure>=noC || excitation>=noC || output>=noC) throw new IndexOutOfBoundsException();
			return CrosstalkParameters.getValue(structure, excitation, output);
		}
		
		public double[][][] getData()
		{
			return CrosstalkParameters.getData();
		}	
	
	
		//Unmixing
		public ImagePlus Unmix(ImagePlus unmixedImage, double[] WeightVector)
		{
			ImagePlus resultImage;
		
			try
			{
				// Collapses the excitation dimension with WeightVector into a noC x noC
				// structure-by-output matrix, then inverts and transposes it. A singular matrix
				// raises InvalidMatrixException, handled below. A wrong WeightVector length is not
				// caught here.
				resultImage = this.DoUnmix(unmixedImage, CrosstalkParameters.collapseDimB(WeightVector).inverse().transpose());
			}
		
			catch(DataNotCompletelySetException e)
			{
				IJ.showMessage("Crosstalk Parameter Data has not been set completely. Returning empty image.");
				// Failure returns an empty ImagePlus, not null, so callers must check the result
				// rather than test for null.
				resultImage = new ImagePlus();
			}		
		
			catch(InvalidMatrixException e)
			{
				IJ.showMessage("Matrix is invalid. Non-invertible");
				resultImage = new ImagePlus();
			}		
			return resultImage;
		}
		
		public ImagePlus Mix (ImagePlus unmixedImage, double[] WeightVector) //counterpart to Unmix
		{
			ImagePlus resultImage;
		
			try
			{
				// Unmix applies the inverse of the transposed matrix, so mixing applies the transposed
				// one.
				Array2DRowRealMatrix projection = CrosstalkParameters.collapseDimB(WeightVector);
				resultImage = this.DoUnmix(unmixedImage, projection.transpose());
			}
		
			catch(DataNotCompletelySetException e)
			{
				IJ.showMessage("Crosstalk Parameter Data has not been set completely. Returning empty image.");
				resultImage = new ImagePlus();
			}
			
			return resultImage;
		}


		/**
		 * Works on a duplicate, so the input image is left unchanged. For each z, t and pixel, the
		 * dimC channel values form one vector, are multiplied by UnmixingMatrix, and are written
		 * back to the same voxels. The matrix must therefore be dimC x dimC.
		 */
		private ImagePlus DoUnmix(ImagePlus unmixedImage, RealMatrix UnmixingMatrix)
		{
			ImageStack input = unmixedImage.getImageStack();
			ImagePlus outputImage = unmixedImage.duplicate();
			// 32-bit, so results above the input's bit depth or below 0 are kept
			new ImageConverter(outputImage).convertToGray32();
			ImageStack output = outputImage.getImageStack();
			
			//Get Metadata
			String dimensionOrder = "XYCZT";
			int dimZ = unmixedImage.getNSlices();
			int dimC = unmixedImage.getNChannels();
			int dimT = unmixedImage.getNFrames();
		
			//Get Slice Data
				double[] inputVector = new double[dimC];
				double[] outputVector = new double[dimC];
				int[] targetChannels = new int[dimC];
				
			

		
			for (int z=0; z<dimZ; z++)
			{
				for (int t=0; t<dimT; t++)
				{
					for(int x=0; x<input.getWidth(); x++)
					{
						for(int y=0; y<input.getHeight(); y++)
						{
							//get Pixel data at x,y for the 1-dim Input View vector
							for(int c=0; c<dimC; c++)
							{
								// In XYCZT order the channel varies fastest. Example: with dimC=3
								// and dimZ=2, z=1, c=2, t=0 gives plane 1*3+2 = 5.
								targetChannels[c] = FormatTools.getIndex(dimensionOrder, dimZ, dimC, dimT, dimZ*dimT*dimC, z, c, t);
								// Reading from the duplicate is sound: this pixel's channels are
								// all read before any of them is overwritten.
								inputVector[c] = output.getVoxel(x, y, targetChannels[c]);
							}
						
							//get multiplication with matrix / dotproduct 
							outputVector = UnmixingMatrix.operate(inputVector);
									
							//write new Pixel data to the output view of x,y
							for (int c=0; c<dimC; c++)
							{
								// Every result is scaled by 1000 before it is stored.
								output.setVoxel(x, y, targetChannels[c], 1000*outputVector[c]);
							}
						}
					}
				}		
			}

			
		//Set Metadata of output
			//change title to ...unmixed
		
			String title = unmixedImage.getTitle();
			outputImage.setTitle(title+" - unmixed ");
			
			//insert as Hyperstack
			//hyperstack must be of form (xyczt) (not xyzct or ztc)
			 outputImage.setDimensions(dimC , dimZ, dimT);
			
			//keep the display range of the input only if it spans the full range of its bit depth
			double colorRangeMax = Math.pow(2, unmixedImage.getBytesPerPixel()*8)-1;	
			double colorRangeMin = 0;
			double stackRangeMax = unmixedImage.getDisplayRangeMax();
			double stackRangeMin = unmixedImage.getDisplayRangeMin();
			if (stackRangeMin > colorRangeMin || stackRangeMax <colorRangeMax)
			{
				outputImage.resetDisplayRange();
			}
			else
			{
				outputImage.setDisplayRange(stackRangeMin, stackRangeMax);
			}
			// Wrapped as a grayscale composite so each channel is displayed as its own image.
			CompositeImage comp = new CompositeImage(outputImage, CompositeImage.GRAYSCALE);
			comp.resetDisplayRanges();
			
			return comp;
	
			}
	
	}
