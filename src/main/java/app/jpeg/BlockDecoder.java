/*
 * Turns per-block DCT coefficients into packed ARGB pixels. Each 16x16 block carries six 8x8
 * coefficient sets: four for the luma quadrants and one each for Cb and Cr at half resolution. The
 * constructor builds the cosine table and the index tables that map zigzag-ordered coefficients
 * and pixel positions. inverseTransform then fills the float Y, Cb and Cr planes in one pass, or
 * the accumulate methods add one coefficient at a time. toRgb must run afterwards, writing one
 * block into the caller's pixels array.
 */
package app.jpeg;

public class BlockDecoder {
	/**
	 * Entry [row][col] is the 1-based zigzag position of that coefficient, so storage offsets
	 * subtract 1; initIndices inverts it into zigzagRow and zigzagCol.
	 */
	static final int[][] zigzagOrder = {{  1,  2,  6,  7, 15, 16, 28, 29 },
										{  3,  5,  8, 14, 17, 27, 30, 43 },
										{  4,  9, 13, 18, 26, 31, 42, 44 },
										{ 10, 12, 19, 25, 32, 41, 45, 54 },
										{ 11, 20, 24, 33, 40, 46, 53, 55 },
										{ 21, 23, 34, 39, 47, 52, 56, 61 },
										{ 22, 35, 38, 48, 51, 57, 60, 62 },
										{ 36, 37, 49, 50, 58, 59, 63, 64 }};

	// position of the i-th zigzag coefficient:
	// zigzagOrder[zigzagRow[i]][zigzagCol[i]] == i + 1
	int[] zigzagCol;
	int[] zigzagRow;

	int blocksWide;
	int blocksHigh;
	int blockCount;
	int width;
	int height;
	int lumaSize;
	int coeffCount;
	int[][][][] coeffIndex;	// indexed by [block][component][row][col]
	int[][][][] lumaIndex;	// [block][quadrant][row][col]
	int[][][][] chromaIndex;// [block][row][col][subpixel]

	private short[] coefficients;
	private int[] pixels;

	public BlockDecoder(short[] coefficients, int[] pixels, int blocksWide, int blocksHigh) {
		this.coefficients = coefficients;
		this.pixels = pixels;
		this.blocksWide = blocksWide;
		this.blocksHigh = blocksHigh;
		this.blockCount = blocksWide * blocksHigh;
		this.width  = blocksWide * 16;
		this.height = blocksHigh * 16;
		this.lumaSize = blockCount * 256;
		this.coeffCount = blockCount * 64 * 6;

		// cosTable is static, so each new decoder rebuilds the table that all instances share.
		cosTable = buildCosTable(N);
		initIndices();

		// The planes start at zero because the accumulate methods add onto them.
		this.yPlane = new float[lumaSize];
		for(int pixel = 0; pixel < lumaSize; ++pixel)
			yPlane[pixel] = 0;
		this.cbPlane = new float[lumaSize];
		for(int pixel = 0; pixel < lumaSize; ++pixel)
			cbPlane[pixel] = 0;
		this.crPlane = new float[lumaSize];
		for(int pixel = 0; pixel < lumaSize; ++pixel)
			crPlane[pixel] = 0;
	}

	private static final int N = 8; // NxN (8x8) DCT
	static float cosTable[][];

	/**
	 * Row j holds frequency j sampled at each position i, and row 0 is sqrt(1/8), about 0.354.
	 * With the /256 in the callers, a DC coefficient therefore adds coefficient / 2048 to each
	 * pixel.
	 */
	static public float[][] buildCosTable(int n) {
		float[][] result = new float[n][n];
		for (int i = 0; i < N; i++) {
			result[0][i] = (float) Math.sqrt(1.0 / n);
			for (int j = 1; j < N; j++) {
				result[j][i] = (float) (Math.sqrt(2.0 / n) 
						* Math.cos((2.0 * i + 1.0) * Math.PI * j / (2.0 * n)));
			}
		}
		return result;
	}

	private float[] yPlane;
	private float[] cbPlane;
	private float[] crPlane;

	private void initIndices() {
		this.coeffIndex  = new int[blockCount][6][N][N];
		this.lumaIndex   = new int[blockCount][4][N][N];
		this.chromaIndex = new int[blockCount][N][N][4];
		zigzagCol = new int[64];
		zigzagRow = new int[64];
		for(int i = 0; i < N; ++i) {
			for(int j = 0; j < N; ++j) {
				// Inverts the table: for zigzag position z, zigzagRow gives its first index and
				// zigzagCol its second.
				zigzagCol[zigzagOrder[j][i] - 1] = i;
				zigzagRow[zigzagOrder[j][i] - 1] = j;
			}
		}
		// Blocks are laid out row by row: with blocksWide = 3, block 4 starts at baseX 16, baseY
		// 16.
		for(int block = 0; block < blockCount; ++block) {
			int baseX = (block % blocksWide) * 16;
			int baseY = (block / blocksWide) * 16;

			for(int row = 0; row < N; ++row) {
				for(int col = 0; col < N; ++col) {
					for(int component = 0; component < 6; ++component) { // Y1, Y2, Y3, and Y4 indices first, then Cb and Cr
						// Blocks are stored one after another, 384 coefficients each, in zigzag
						// order; block 1, component 4, [0][0] maps to 384 + 256 + 0 = 640.
						coeffIndex[block][component][row][col]
							= block * 64 * 6 + component * 64 + zigzagOrder[row][col] - 1;
					}
					// Quadrants 0..3 are the top-left, top-right, bottom-left and bottom-right of
					// the 16x16 area, so block 0, quadrant 3, [0][0] maps to 8 * width + 8.
					lumaIndex[block][0][row][col]
						= (baseY + row) * width + baseX + col;
					lumaIndex[block][1][row][col]
						= (baseY + row) * width + baseX + col + N;
					lumaIndex[block][2][row][col]
						= (baseY + row + N) * width + baseX + col;
					lumaIndex[block][3][row][col]
							 = (baseY + row + N) * width + baseX + col + N;
					// Each chroma sample covers a 2x2 pixel square. Subpixels 0 to 3 are top-left,
					// bottom-left, top-right and bottom-right, so block 0, [1][2], subpixel 3 maps
					// to 3 * width + 5.
					chromaIndex[block][row][col][0]
						= (baseY + 2 * row) * width + baseX + 2 * col;
					chromaIndex[block][row][col][1]
						= (baseY + 2 * row + 1) * width + baseX + 2 * col;
					chromaIndex[block][row][col][2]
						= (baseY + 2 * row) * width + baseX + 2 * col + 1;
					chromaIndex[block][row][col][3]
							 = (baseY + 2 * row + 1) * width + baseX + 2 * col + 1;
				}
			}
		}
	}

	/* Cb: adds one coefficient of the 8x8 block over the 16x16 area, each value covering 2x2 pixels */
	public void accumulateCb(int block, int coeffIndex) {
		// The coeffIndex parameter is a zigzag position from 0 to 63 and shadows the field. It
		// gives the frequency row and column whose basis pattern, scaled by the Cb coefficient, is
		// added to every pixel of the block.
		int freqCol = zigzagCol[coeffIndex];
		int freqRow = zigzagRow[coeffIndex];

		for(int blockX = 0; blockX < N; ++blockX) {
			for(int blockY = 0; blockY < N; ++blockY) {
				for(int subpixel = 0; subpixel < 4; ++subpixel) {
					cbPlane[chromaIndex[block][blockX][blockY][subpixel]]
					 += cosTable[freqRow][blockX]
					 * coefficients[this.coeffIndex[block][4][freqRow][freqCol]]
					 *cosTable[freqCol][blockY]/256.0;
				}
			}
		}
	}

	/* Y: adds one coefficient of an 8x8 block to its 8x8 quadrant of the 16x16 luma area */
	public void accumulateComponent(int block, int componentIndex, int coeffIndex) {
		// componentIndex must be 0 to 3 because lumaIndex has only four quadrants; it picks both
		// the coefficient set and the quadrant that receives the values.
		int freqCol = zigzagCol[coeffIndex];
		int freqRow = zigzagRow[coeffIndex];

		for (int x = 0; x < N; x++) {
			for (int y = 0; y < N; y++) {
				yPlane[lumaIndex[block][componentIndex][x][y]]
				 += (cosTable[freqRow][x]
				 * coefficients[this.coeffIndex[block][componentIndex][freqRow][freqCol]]
				 * cosTable[freqCol][y]/256.0);
			}
		}
	}

	/* Cr: like Cb, each value covering 2x2 pixels */
	public void accumulateCr(int block, int coeffIndex) {
		int freqCol = zigzagCol[coeffIndex];
		int freqRow = zigzagRow[coeffIndex];

		for (int x = 0; x < N; x++) {
			for (int y = 0; y < N; y++) {
				for (int subpixel = 0; subpixel < 4 ; ++subpixel) {
					crPlane[chromaIndex[block][x][y][subpixel]] += 
						cosTable[freqRow][x] 
									   * coefficients[
									 this.coeffIndex[block][5][freqRow][freqCol]]
									   * cosTable[freqCol][y]/256.0;
				}
			}
		}
	}

	/**
	 * Rebuilds all three planes from every block's coefficients by assignment rather than
	 * addition, so values from earlier accumulate calls are replaced.
	 */
	public void inverseTransform() {
		float partialSum;

		for(int block = 0; block < blockCount; ++block) {
			for (int i = 0; i < 4; i++) {
				for (int X = 0; X < N; X++) {
					for (int Y = 0; Y < N; Y++) {
						partialSum = 0;
						// The transform is separable: the inner loop combines column frequency V
						// with output Y, and the outer loop weights that sum by row frequency U
						// for output X.
						for (int U = 0; U < N; U++) {
							float temp = 0;
							for (int V = 0; V < N; V++) {
								temp += coefficients[coeffIndex[block][i][U][V]] * cosTable[V][Y]/256.0;
							}
							partialSum += cosTable[U][X] * temp;
						}
						yPlane[lumaIndex[block][i][X][Y]] = partialSum;
					}
				}
			}
			for (int X = 0; X < N; X++) {
				for (int Y = 0; Y < N; Y++) {
					partialSum = 0;
					for (int U = 0; U < N; U++) {
						float temp = 0;
						for (int V = 0; V < N; V++) {
							temp += coefficients[coeffIndex[block][4][U][V]] * cosTable[V][Y]/256.0;
						}
						partialSum += cosTable[U][X] * temp;
					}
					// One Cb value is written to all four pixels of its 2x2 square.
					for (int i = 0; i < 4; i++) {
						cbPlane[chromaIndex[block][X][Y][i]] = partialSum;
					}
				}
			}
			for (int X = 0; X < N; X++) {
				for (int Y = 0; Y < N; Y++) {
					partialSum = 0;
					for (int U = 0; U < N; U++) {
						float temp = 0;
						for (int V = 0; V < N; V++) {
							temp += coefficients[coeffIndex[block][5][U][V]] * cosTable[V][Y]/256.0;
						}
						partialSum += cosTable[U][X] * temp;
					}
					for (int i = 0; i < 4; i++) {
						crPlane[chromaIndex[block][X][Y][i]] = partialSum;
					}
				}
			}
		}
	}

	/**
	 * Rows give R, G and B; columns weight Y, Cb and Cr with the JFIF conversion factors.
	 */
	static final double[][] colorMatrix = new double[][] {
															{1, -0.0, 1.402},
															{1, -.3441, -.7141},
															{1, 1.772, 0}
														};
														
	/**
	 * Reads all 256 pixels of the block through chromaIndex, because its four subpixels per chroma
	 * sample cover the whole 16x16 area.
	 */
	public void toRgb(int block) {
		for(int X = 0; X < N; X++) {
			for(int Y = 0; Y < N; Y++) {
				for(int subpixel = 0; subpixel < 4; ++subpixel) {
					double r = colorMatrix[0][0] * (yPlane[chromaIndex[block][X][Y][subpixel]] + .5) 
							 + colorMatrix[0][1] * (cbPlane[chromaIndex[block][X][Y][subpixel]])
							 + colorMatrix[0][2] * (crPlane[chromaIndex[block][X][Y][subpixel]]);
					double g = colorMatrix[1][0] * (yPlane[chromaIndex[block][X][Y][subpixel]] + .5) 
							 + colorMatrix[1][1] * (cbPlane[chromaIndex[block][X][Y][subpixel]])
							 + colorMatrix[1][2] * (crPlane[chromaIndex[block][X][Y][subpixel]]);
					double b = colorMatrix[2][0] * (yPlane[chromaIndex[block][X][Y][subpixel]] + .5) 
							 + colorMatrix[2][1] * (cbPlane[chromaIndex[block][X][Y][subpixel]])
							 + colorMatrix[2][2] * (crPlane[chromaIndex[block][X][Y][subpixel]]);
					// Channels are scaled from 0..1 to 0..255 and then clamped; Y = 0 with Cb = Cr
					// = 0 gives 0.5 * 255 = 127.5, which rounds to 128, a mid grey.
					int ir = (int) Math.round(r * 255);
					int ig = (int) Math.round(g * 255);
					int ib = (int) Math.round(b * 255);
					if(ir > 255) ir = 255;
					else if(ir < 0) ir = 0;
					if(ig > 255) ig = 255;
					else if(ig < 0) ig = 0;
					if(ib > 255) ib = 255;
					else if(ib < 0) ib = 0;
					// Alpha is set to 0xff, so every written pixel is opaque.
					int pixel = 0xff << 24 | (ir & 0xff) << 16 | (ig & 0xff) << 8 | (ib & 0xff);
					pixels[chromaIndex[block][X][Y][subpixel]] = pixel;
				}
			}
		}
	}
}
