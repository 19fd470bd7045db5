/*
 * Round-trips a seeded picture through StandInEncoder and JpegDecoder. The header's weight model
 * fixes a priority order of coefficients. The encoder streams the coefficients in that order from
 * any starting coefficient. The decoder must rebuild the exact coefficients and nearly the same
 * pixels however its work is chunked or resumed. The static fields depend on each other in
 * declaration order: HEAD, ORDER, PICTURE, then COEFS.
 */
package app.jpeg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/* JpegDecoder against the stand-in encoder (stubs/java/app/jpeg/StandInEncoder.java). */
public class JpegDecoderTest {
	/**
	 * Pixel blocks are 16 square: 44 wide needs 3 (48) and 30 high needs 2 (32).
	 */
	static final int W = 44, H = 30, BW = 3, BH = 2;	// partial blocks on both sides
	static final String CJW = W + "," + H;
	static final byte[] HEAD = StandInEncoder.header(.3, .6, 10, new WeightModel(W, H, .15).getWeights());
	static final int[] ORDER = JpegDecoder.priorityOrder(StandInEncoder.model(W, H, HEAD));
	static final int[] PICTURE = picture();
	static final short[] COEFS = StandInEncoder.encode(PICTURE, BW, BH);

	/* random colours, one per 2x2 square, so chroma subsampling loses nothing */
	static int[] picture() {
		Random random = new Random(7);
		int[] squares = new int[BW * 8 * BH * 8], pixels = new int[BW * 16 * BH * 16];
		for (int i = 0; i < squares.length; ++i)
			squares[i] = 0xff000000 | random.nextInt(0x1000000);
		// Pixel i at row i/48, column i%48 takes the square at row/2, column/2 of the 24-wide
		// grid.
		for (int i = 0; i < pixels.length; ++i)
			pixels[i] = squares[(i / (BW * 16)) / 2 * BW * 8 + (i % (BW * 16)) / 2];
		return pixels;
	}

	/**
	 * Counts from decodeNext run two per coefficient up to ORDER.length * 2, so the resume test
	 * passes half its even offset here.
	 */
	static ByteArrayInputStream stream(int fromCoefficient) {
		return new ByteArrayInputStream(StandInEncoder.stream(HEAD, COEFS, ORDER, fromCoefficient));
	}

	static JpegDecoder decodeAll(int chunk) throws IOException {
		JpegDecoder decoder = new JpegDecoder();
		decoder.load(CJW, stream(0));
		finish(decoder, chunk, 0);
		return decoder;
	}

	/* decodes to the end, checking each count against the previous one */
	static void finish(JpegDecoder decoder, int chunk, int before) throws IOException {
		// Each call must advance by the chunk rounded down to even, at least 2 and capped at the
		// total: chunks 0 and 3 both step by 2; -1 ends the loop.
		for (int done; (done = decoder.decodeNext(chunk)) != -1; before = done)
			assertEquals(Math.min(before + Math.max(2, chunk / 2 * 2), ORDER.length * 2), done);
		assertEquals(ORDER.length * 2, before);
	}

	/**
	 * Compares all four 8-bit channels of every packed pixel, alpha included.
	 */
	static int maxChannelDifference(int[] a, int[] b) {
		assertEquals(a.length, b.length);
		int max = 0;
		for (int i = 0; i < a.length; ++i)
			for (int shift = 0; shift < 32; shift += 8)
				max = Math.max(max, Math.abs((a[i] >> shift & 0xff) - (b[i] >> shift & 0xff)));
		return max;
	}

	@Test
	public void decodesThePictureWithinRoundingWhateverTheChunkSize() throws IOException {
		JpegDecoder large = decodeAll(8000);
		assertEquals(BW * 16, large.getBlockWidth());
		assertEquals(BH * 16, large.getBlockHeight());
		assertArrayEquals(COEFS, large.getCoefs());
		assertTrue(maxChannelDifference(PICTURE, large.getPixels()) <= 3);	// coefficients round to 1/256
		for (int chunk : new int[] {0, 2, 3, 1000}) {
			JpegDecoder small = decodeAll(chunk);
			assertArrayEquals(COEFS, small.getCoefs());
			assertArrayEquals("chunk " + chunk, large.getPixels(), small.getPixels());
		}
	}

	@Test
	public void resumeAtAnEvenOffsetMatchesOneUnbrokenPass() throws IOException {
		JpegDecoder whole = decodeAll(8000);
		for (int offset : new int[] {2, 1554, 2000, ORDER.length * 2 - 2}) {
			// the first pass stops at or past the offset (DownloadTask's, when interrupted)
			JpegDecoder first = new JpegDecoder();
			first.load(CJW, stream(0));
			// decodeNext(1000) can pass the offset; the assertion after each call fails the test
			// at once if it returns -1 before the offset is reached.
			for (int done = 0; done < offset; assertTrue(done > 0))
				done = first.decodeNext(1000);
			// The resumed decoder starts from the first one's coefficient and pixel arrays and
			// reads the stream from coefficient offset / 2.
			JpegDecoder resumed = new JpegDecoder(first.getCoefs(), first.getPixels());
			resumed.loadWithSize(CJW, offset + 1);
			resumed.setInputStream(stream(offset / 2));
			finish(resumed, 1000, offset);
			assertArrayEquals("offset " + offset, whole.getCoefs(), resumed.getCoefs());
			// Coefficients must match exactly; pixels may differ by 1 per channel from the
			// unbroken pass.
			assertTrue("offset " + offset, maxChannelDifference(whole.getPixels(), resumed.getPixels()) <= 1);
		}
	}

	@Test
	public void priorityOrderPutsHigherImportanceFirstAndTiesByIndex() throws IOException {
		// one block, luma weights 1 and chroma .5: luma k=1 ties with chroma k=0
		WeightModel one = StandInEncoder.model(16, 16, StandInEncoder.header(.5, .5, 0, new double[] {1, 1, 1, 1, .5, .5}));
		int[] order = JpegDecoder.priorityOrder(one);
		// Luma k=0 scores 1 and leads; luma k=1 and chroma k=0 all score 0.5, so index order gives
		// 1, 65, 129, 193, 256, 320; luma k=2 at 1/3 follows.
		assertArrayEquals(new int[] {0, 64, 128, 192, 1, 65, 129, 193, 256, 320, 2}, Arrays.copyOf(order, 11));

		WeightModel model = StandInEncoder.model(W, H, HEAD);
		double[] blocks = model.normalizedWeights(), weights = model.getWeights();
		int[] sorted = ORDER.clone();
		Arrays.sort(sorted);
		// Sorted ORDER must read 0, 1, 2 and so on, so every coefficient appears exactly once.
		for (int g = 0; g < sorted.length; ++g)
			assertEquals(g, sorted[g]);
		for (int i = 1; i < ORDER.length; ++i) {
			int a = ORDER[i - 1], b = ORDER[i];
			// Index g splits into block g/384, component g/64%6 and position g%64; importance is
			// block weight times component weight over position plus 1.
			double ia = blocks[a / 384] * weights[a / 64 % 6] / (a % 64 + 1);
			double ib = blocks[b / 384] * weights[b / 64 % 6] / (b % 64 + 1);
			assertTrue(ia > ib || ia == ib && a < b);
		}
	}
}
