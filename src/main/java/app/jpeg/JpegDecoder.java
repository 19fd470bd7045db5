/*
 * Turns a stream of coefficients into a coefficient array and ARGB pixels that are kept and
 * updated together. load sizes fresh arrays from a "W,H" string and reads the stream head itself.
 * loadWithSize instead keeps the arrays given to the constructor and rebuilds the pixels from
 * them, and then needs a setInputStream before decodeNext, since only setInputStream sets order
 * and input. decodeNext walks order from position, stores each coefficient, passes it to the
 * BlockDecoder and converts each touched block to RGB once per call. position is the shared
 * cursor: it indexes order, marks where stale coefficients begin, and times two gives the byte
 * count reported.
 */
package app.jpeg;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Decodes the progressive image stream: a weight model (9 doubles) followed by big-endian 16-bit
 * coefficients in priority order. Coefficient g = block * 384 + component * 64 + zigzag position.
 * The pixels (ARGB, row stride getBlockWidth()) are updated in place as coefficients arrive.
 */
public class JpegDecoder {
	private static final int COEFS_PER_BLOCK = 384; // 6 components of 64

	private short[] coefs;
	/**
	 * blocksWide*16 by blocksHigh*16 ARGB values, so 256 per block.
	 */
	private int[] pixels;
	private int width;
	private int height;
	private int blocksWide;
	private int blocksHigh;
	private BlockDecoder blocks;
	private DataInputStream input;
	private int[] order;		// priority order of the coefficient numbers, set by setInputStream
	private int position;		// coefficients decoded so far, counted from coefficient 0
	/**
	 * Together with touchedList this forms the set of blocks reached in the current decodeNext,
	 * and that call's finally block clears the flags again.
	 */
	private boolean[] touched;	// blocks to convert at the end of decodeNext
	private int[] touchedList;

	public JpegDecoder() {
		this(new short[0], new int[0]);
	}

	/* rebuilt from stored arrays; loadWithSize sizes it and continues from them */
	public JpegDecoder(short[] coefs, int[] pixels) {
		this.coefs = coefs;
		this.pixels = pixels;
	}

	/* fresh image: size from cjwParam ("W,H"), new arrays, model read from the stream head */
	public void load(String cjwParam, InputStream stream) throws IOException {
		setSize(cjwParam);
		coefs = new short[blocksWide * blocksHigh * COEFS_PER_BLOCK];
		pixels = new int[blocksWide * blocksHigh * 256];
		blocks = new BlockDecoder(coefs, pixels, blocksWide, blocksHigh);
		position = 0;
		setInputStream(stream);
	}

	/* resume: keeps the arrays, continues at coefficient size / 2 */
	public void loadWithSize(String cjwParam, int size) {
		setSize(cjwParam);
		blocks = new BlockDecoder(coefs, pixels, blocksWide, blocksHigh);
		// size is a byte count, so 3000 resumes at coefficient 1500.
		position = size / 2;
		// order and input stay unset here, so setInputStream must be called before decodeNext.
		rebuild();
	}

	/*
	 * Reads the weight model at the stream head. On a resume, coefficients stored beyond the
	 * resume point (decoded after the last reported count) are cleared, since the stream sends them again.
	 */
	public void setInputStream(InputStream stream) throws IOException {
		DataInputStream data = new DataInputStream(stream);
		WeightModel model = new WeightModel(width, height);
		model.readFrom(data);
		order = priorityOrder(model);
		input = data;
		boolean stale = false;
		for (int i = position; i < order.length; ++i) {
			if (coefs[order[i]] != 0) {
				coefs[order[i]] = 0;
				stale = true;
			}
		}
		// Rebuilds only when something was cleared, because rebuild converts every block.
		if (stale)
			rebuild();
	}

	/*
	 * Decodes up to bytes / 2 coefficients, at least one. Returns the bytes decoded so far (2 per
	 * coefficient, from coefficient 0), or -1 when the stream ended before any coefficient.
	 */
	public int decodeNext(int bytes) throws IOException {
		// Two bytes make one coefficient, so 5 asks for 2, and 0 or 1 still ask for 1.
		int wanted = Math.max(1, bytes / 2);
		int done = 0;
		int touchedCount = 0;
		try {
			// Once position reaches the end of order nothing is read, done stays 0 and -1 is
			// returned.
			while (done < wanted && position < order.length) {
				int high = input.read();
				if (high < 0)
					break;
				int low = input.read();
				if (low < 0)
					break;	// half a coefficient at the end is dropped
				int g = order[position];
				// The value is big-endian and signed: high 0xFF with low 0x38 gives -200.
				coefs[g] = (short) ((high << 8) | low);
				++position;
				++done;
				// For g = 1000 this gives block 2, component (1000 / 64) % 6 = 3 and k = 40.
				int block = g / COEFS_PER_BLOCK;
				int component = (g / 64) % 6;
				int k = g % 64;
				// The component's flag picks the call. With a nonzero flag, component 4 goes to
				// accumulateCb and every other component goes to accumulateCr.
				if (ImageListener.flags[component] == 0)
					blocks.accumulateComponent(block, component, k);
				else if (component == 4)
					blocks.accumulateCb(block, k);
				else
					blocks.accumulateCr(block, k);
				// Each block is recorded once, so it is converted once per call however many
				// coefficients reach it.
				if (!touched[block]) {
					touched[block] = true;
					touchedList[touchedCount++] = block;
				}
			}
		} finally {
			// This runs even when a read throws, so coefficients already stored still reach the
			// pixels and the next call starts with all flags clear.
			for (int i = 0; i < touchedCount; ++i) {
				blocks.toRgb(touchedList[i]);
				touched[touchedList[i]] = false;
			}
		}
		// The count starts at coefficient 0, so after a resume it includes the earlier bytes and
		// can be passed back to loadWithSize.
		return done == 0 ? -1 : position * 2;
	}

	/**
	 * The order in which coefficients are sent, highest importance first, ties by g ascending:
	 * importance(g) = normalizedWeights()[b] * weights[c] / (k + 1), g = b * 384 + c * 64 + k.
	 * The encoder sends coefficients in this order too.
	 */
	public static int[] priorityOrder(WeightModel model) {
		final double[] blockWeights = model.normalizedWeights();
		final double[] weights = model.getWeights();
		int count = blockWeights.length * COEFS_PER_BLOCK;
		final double[] importance = new double[count];
		Integer[] sorted = new Integer[count];
		for (int g = 0; g < count; ++g) {
			// For example, block weight 0.5, component weight 2 and k = 3 give 0.5 * 2 / 4 = 0.25.
			importance[g] = blockWeights[g / COEFS_PER_BLOCK] * weights[(g / 64) % 6] / (g % 64 + 1);
			sorted[g] = g;
		}
		Arrays.sort(sorted, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				// The arguments are swapped to sort by descending importance. The tie-break on g
				// makes the order total, so the same model always yields the same sequence.
				int byImportance = Double.compare(importance[b], importance[a]);
				return byImportance != 0 ? byImportance : Integer.compare(a, b);
			}
		});
		int[] result = new int[count];
		for (int i = 0; i < count; ++i)
			result[i] = sorted[i];
		return result;
	}

	/* the ARGB pixels, one array updated in place */
	public int[] getPixels() {
		return pixels;
	}

	public short[] getCoefs() {
		return coefs;
	}

	/**
	 * Pixel width rounded up to whole blocks, so a width of 100 gives 112.
	 */
	public int getBlockWidth() {
		return blocksWide * 16;
	}

	public int getBlockHeight() {
		return blocksHigh * 16;
	}

	private void setSize(String cjwParam) {
		String[] parts = cjwParam.split(",");
		width = Integer.parseInt(parts[0].trim());
		height = Integer.parseInt(parts[1].trim());
		// Ceiling division: "100,50" gives 7 × 4 blocks, which means 10752 coefficients and 7168
		// pixels.
		blocksWide = (width + 15) / 16;
		blocksHigh = (height + 15) / 16;
		touched = new boolean[blocksWide * blocksHigh];
		touchedList = new int[blocksWide * blocksHigh];
	}

	/* planes from the whole coefficient array, then all pixels */
	private void rebuild() {
		// Needed after coefficients change outside decodeNext, because decodeNext converts only
		// the blocks it touched.
		blocks.inverseTransform();
		for (int block = 0; block < blocksWide * blocksHigh; ++block)
			blocks.toRgb(block);
	}
}
