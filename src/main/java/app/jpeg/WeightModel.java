package app.jpeg;

import java.io.DataInputStream;
import java.io.IOException;

public class WeightModel {

	private double offsetX;
	private double offsetY;
	private double exponent;
	private int blocksAcross;
	private int blocksDown;
	private double[] weights; // {y11, y12, y21, y22, u, v}
	private int blockTotal;
	static final int[][] zigzagOrder = {{  1,  2,  6,  7, 15, 16, 28, 29 },
										{  3,  5,  8, 14, 17, 27, 30, 43 },
										{  4,  9, 13, 18, 26, 31, 42, 44 },
										{ 10, 12, 19, 25, 32, 41, 45, 54 },
										{ 11, 20, 24, 33, 40, 46, 53, 55 },
										{ 21, 23, 34, 39, 47, 52, 56, 61 },
										{ 22, 35, 38, 48, 51, 57, 60, 62 },
										{ 36, 37, 49, 50, 58, 59, 63, 64 }};
	
	public WeightModel(int width, int height) {
		this(width, height, .5);
	}
	public WeightModel(int width, int height, double chromaWeight) {
		// Partial blocks round up, so a width of 100 gives 7 blocks across.
		this.blocksAcross = (int) Math.ceil((double) width / 16.);
		this.blocksDown = (int) Math.ceil((double) height / 16.);
		this.blockTotal = blocksAcross * blocksDown;
		this.weights = new double[6];
		setWeights(chromaWeight);		
	}

	// falls off with the distance of block (x, y) from the offset point
	public double weightAt(int x, int y) {
		// Distance from the offset point, where offsets are fractions of the block grid, is
		// divided by the grid diagonal, plus one, then raised to -exponent. The weight is 1 at the
		// offset point and 2^-exponent a full diagonal away. An exponent of 0 gives 1 everywhere.
		double distanceWeight = Math.pow(Math.sqrt(
				(x - offsetX * blocksAcross) 
			  * (x - offsetX * blocksAcross) 
			  + (y - offsetY * blocksDown) 
			  * (y - offsetY * blocksDown))
			/ 
			Math.sqrt(blocksAcross * blocksAcross + blocksDown * blocksDown)
			+ 1, 
			-exponent);
		return distanceWeight;
	}

	public double[] normalizedWeights() {
		// Entries are row-major by block and sum to 1. With no blocks, both arrays are empty.
		double rawWeights[] = new double[blockTotal];
		double normalizedWeights[] = new double[blockTotal];
		double weightSum = 0;
		for(int y = 0; y < blocksDown; ++y) {
			for(int x = 0; x < blocksAcross; ++x) {
				rawWeights[y * blocksAcross + x] = weightAt(x, y);
				weightSum += rawWeights[y*blocksAcross + x];
			}
		}
		for(int i = 0; i < blockTotal; ++i) {
			normalizedWeights[i] = rawWeights[i] / weightSum;
		}
		return normalizedWeights;
	}

	/**
	 * Returns the internal array itself, so writes by the caller change this model.
	 */
	public double[] getWeights() {
		return weights;
	}

	/**
	 * Reads nine doubles in order: offsetX, offsetY, exponent, then six weights that replace those
	 * set by setWeights.
	 */
	public void readFrom(DataInputStream in) throws IOException {
		offsetX = in.readDouble();
		offsetY = in.readDouble();
		exponent = in.readDouble();
		for(int i = 0; i < 6; ++i) {
			weights[i] = in.readDouble();
		}
	}

	public void setWeights(double chromaWeight) {
		// The four luma weights share 1 - chromaWeight/3 and the two chroma weights share
		// chromaWeight/3, so all six sum to 1. A chromaWeight of .5 gives about .208 for each luma
		// weight and .083 for each chroma weight.
		for(int i = 0; i < 4; ++i) {
			weights[i] = (1 - chromaWeight / 3) / 4;
		}
		for(int i = 4; i < 6; ++i) {
			weights[i] = chromaWeight / 3 / 2;
		}
	}
}
