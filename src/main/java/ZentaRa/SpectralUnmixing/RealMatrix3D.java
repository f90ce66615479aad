/*
 * Stores a dense three-dimensional array of doubles, with a parallel boolean array that records
 * which cells have been written. The setters write one cell or one full line along a single axis,
 * and each marks every cell it touches. Each collapse method forms a weighted sum along one axis
 * and returns a two-dimensional commons-math matrix. Before summing, each collapse method asks
 * checkAllSet whether every cell was written and shows an ImageJ message if not.
 */
package ZentaRa.SpectralUnmixing;

import ij.IJ;

import org.apache.commons.math.linear.Array2DRowRealMatrix;

/** RealMatrix3D, a 3-dimensional matrix (a tensor) with functionality for collapsing along one dimension to obtain a 2-dim matrix.
 */

	
	public class RealMatrix3D
	{
	
		/**
		 * Indexed [a][b][c]; a cell that was never set keeps the Java default 0.0, and that value
		 * takes part in the collapse sums.
		 */
		private double[][][] Data;
		/**
		 * Set to true by each setter for the cells it writes; checkAllSet combines all flags.
		 */
		private boolean[][][] DataSet;
		
		private int SizeA;
		private int SizeB;
		private int SizeC;
		
		/**
		 * Cube of side MatrixSize; the loop sets every flag to false, which new boolean arrays
		 * already hold.
		 */
		public RealMatrix3D(int MatrixSize)
		{
			Data = new double[MatrixSize][MatrixSize][MatrixSize];
			DataSet = new boolean[MatrixSize][MatrixSize][MatrixSize];
			for (int m=0; m<MatrixSize; m++)
			{
				for (int n=0; n<MatrixSize; n++)
				{
					for (int o=0; o<MatrixSize; o++)
					{
						DataSet[m][n][o] = false;
					}	
				}		
			}
			SizeA=MatrixSize;
			SizeB=MatrixSize;
			SizeC=MatrixSize;
		}	
		
		public RealMatrix3D(int MatrixSizeA, int MatrixSizeB, int MatrixSizeC)
		{
			Data = new double[MatrixSizeA][MatrixSizeB][MatrixSizeC];
			DataSet = new boolean[MatrixSizeA][MatrixSizeB][MatrixSizeC];
			for (int m=0; m<MatrixSizeA; m++)
			{
				for (int n=0; n<MatrixSizeB; n++)
				{
					for (int o=0; o<MatrixSizeC; o++)
					{
						DataSet[m][n][o] = false;
					}	
				}		
			}
			SizeA=MatrixSizeA;
			SizeB=MatrixSizeB;
			SizeC=MatrixSizeC;
		}	
		
		public void setValue (int m, int n, int o, double value) throws IndexOutOfBoundsException
		{
			// Only upper bounds are checked here; a negative index fails at the array access with
			// ArrayIndexOutOfBoundsException, itself an IndexOutOfBoundsException.
			if (m>=SizeA || n>=SizeB || o>=SizeC) throw new IndexOutOfBoundsException();
			{
				Data[m][n][o]=value;
				DataSet[m][n][o]=true;
			}
		}
		
		/**
		 * Values must have exactly SizeA entries. Example: SizeA=3, Values {1,2,3}, row 0, col 1
		 * gives Data[0][0][1]=1, Data[1][0][1]=2, Data[2][0][1]=3.
		 */
		public void setDimAValues (int row, int col, double[] Values) throws IndexOutOfBoundsException
		{
			if(Values.length!=SizeA || row>=SizeB || col>=SizeC) throw new IndexOutOfBoundsException();	
			for (int i=0; i<SizeA; i++)
			{
				Data[i][row][col]=Values[i];
				DataSet[i][row][col]=true;
			}	
		}	
		
		public void setDimBValues (int layer, int col, double[] Values) throws IndexOutOfBoundsException
		{
			if(layer>=SizeA || Values.length!=SizeB || col>=SizeC) throw new IndexOutOfBoundsException();	
			for (int i=0; i<SizeB; i++)
			{
				Data[layer][i][col]=Values[i];
				DataSet[layer][i][col]=true;
			}	
		}
		
		/**
		 * Writes a line along the third axis at a fixed layer and row; Values must have exactly
		 * SizeC entries.
		 */
		public void setDimCValues (int layer, int row, double[] Values) throws IndexOutOfBoundsException
		{
			if(layer>=SizeA || row>=SizeB || Values.length!=SizeC) throw new IndexOutOfBoundsException();	
			for (int i=0; i<SizeC; i++)
			{
				Data[layer][row][i]=Values[i];
				DataSet[layer][row][i]=true;
			}	
		}			
		
		public double getValue (int m, int n, int o) throws IndexOutOfBoundsException
		{
			if (m>=SizeA || n>=SizeB || o>=SizeC) throw new IndexOutOfBoundsException();
			return Data[m][n][o];
		}
		
		/**
		 * Returns the backing array itself, so writes through it change Data without updating
		 * DataSet.
		 */
		public double[][][] getData()
		{
			return Data;
		}	
	
		/**
		 * result[i][j] = sum over k of Data[k][i][j]*weights[k], giving a SizeB by SizeC matrix.
		 * Example: weights {1, 0.5}, Data[0][i][j]=4, Data[1][i][j]=2 gives 4+1=5.
		 */
		public Array2DRowRealMatrix collapseDimA(double[] weights) throws IndexOutOfBoundsException, DataNotCompletelySetException
		{
			boolean IgnoreNotCompleteData=true;
			if (weights.length!=SizeA) throw new IndexOutOfBoundsException();
			if (this.checkAllSet()==false)
			{
				// IgnoreNotCompleteData is true, so after the message the sum proceeds, using 0.0
				// for unset cells.
				IJ.showMessage("RealMatrix3D: not all Data is completely set. Go on? (need a yesno dialog here..");
				if(!IgnoreNotCompleteData) throw new DataNotCompletelySetException("RealMatrix3D: not all data has been set before collapsing the matrix.");
			}
			Array2DRowRealMatrix NewMatrix = new Array2DRowRealMatrix(SizeB, SizeC);
			double LayerSum=0;
			for (int i=0; i<SizeB; i++)
			{
				for (int j=0; j<SizeC; j++)
				{
					//compute LayerSum at [i][j] and store it in new [i][j]
					for (int k=0; k<SizeA; k++)
					{
						LayerSum+=Data[k][i][j]*weights[k];
					}
					NewMatrix.setEntry(i, j, LayerSum);
					// Clears the accumulator so the next cell starts from zero.
					LayerSum=0;
				}	
			}	
			return NewMatrix;
		}
	
		/**
		 * Sums over the second index, giving a SizeA by SizeC matrix with weights indexed by that
		 * second axis.
		 */
		public Array2DRowRealMatrix collapseDimB(double[] weights) throws IndexOutOfBoundsException, DataNotCompletelySetException
		{
			boolean IgnoreNotCompleteData=true; //needs to come from outside
			if (weights.length!=SizeB) throw new IndexOutOfBoundsException();
			
			if (this.checkAllSet()==false)
			{
				IJ.showMessage("RealMatrix3D: not all Data is completely set. Go on? (need a yesno dialog here..");
				if(!IgnoreNotCompleteData) throw new DataNotCompletelySetException("RealMatrix3D: not all data has been set before collapsing the matrix.");
			}
			
			Array2DRowRealMatrix NewMatrix = new Array2DRowRealMatrix(SizeA, SizeC);
			double LayerSum=0;
			for (int i=0; i<SizeA; i++)
			{
				for (int j=0; j<SizeC; j++)
				{
					//compute LayerSum at [i][j] and store it in new [i][j]
					for (int k=0; k<SizeB; k++)
					{
						LayerSum+=Data[i][k][j]*weights[k];
					}
					NewMatrix.setEntry(i, j, LayerSum);
					LayerSum=0;
				}	
			}
			return NewMatrix;
		}
		
		/**
		 * Sums over the third index, giving a SizeA by SizeB matrix.
		 */
		public Array2DRowRealMatrix collapseDimC(double[] weights) throws IndexOutOfBoundsException, DataNotCompletelySetException
		{
			boolean IgnoreNotCompleteData=true;
			if (weights.length!=SizeC) throw new IndexOutOfBoundsException();
			if (this.checkAllSet()==false)
			{
				IJ.showMessage("RealMatrix3D: not all Data is completely set. Go on? (need a yesno dialog here..");
				if(!IgnoreNotCompleteData) throw new DataNotCompletelySetException("RealMatrix3D: not all data has been set before collapsing the matrix.");
			}
			Array2DRowRealMatrix NewMatrix = new Array2DRowRealMatrix(SizeA, SizeB);
			double LayerSum=0;
			for (int i=0; i<SizeA; i++)
			{
				for (int j=0; j<SizeB; j++)
				{
					//compute LayerSum at [i][j] and store it in new [i][j]
					for (int k=0; k<SizeC; k++)
					{
						LayerSum+=Data[i][j][k]*weights[k];
					}
					NewMatrix.setEntry(i, j, LayerSum);
					LayerSum=0;
				}			
			}	
			return NewMatrix;
		}

		
	/**
	 * The non-short-circuit & still visits every cell; a matrix with any zero dimension returns
	 * true.
	 */
	public boolean checkAllSet()
	{
		boolean allSet=true;
		for (int i=0; i<SizeA; i++)
		{
			for (int j=0; j<SizeB; j++)
			{
				for (int k=0; k<SizeC; k++)
				{
					allSet=allSet & DataSet[i][j][k];
				}	
			}				
		}
		return allSet;
	}	
	
	}
