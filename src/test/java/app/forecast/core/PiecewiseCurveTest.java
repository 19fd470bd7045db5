/*
 * Checks PiecewiseCurve's straight-segment interpolation through point insertion and removal,
 * periodic against open extrapolation, mapRange with either setting, restore and inverse, each
 * value traced by hand.
 */
package app.forecast.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The timeline's time-to-pixel mappings rest on these rules. */
public class PiecewiseCurveTest {

	@Test
	public void insertKeepsKnotsAscendingAndRemoveShiftsBack() {
		PiecewiseCurve c = new PiecewiseCurve(false, new double[] { 0, 2, 4 }, new double[] { 0, 20, 40 });
		// Knots are now 0,2,3,4 with values 0,20,100,40, so 2.5, halfway from 20 to 100, gives 60.
		c.insertPoint(3, 100);
		assertEquals(60, c.valueAt(2.5), 1e-9);
		c.insertPoint(2, -20); // an equal knot goes before the existing one
		// Halfway between 0 and -20 gives -10, while at 2 itself the later knot's 20 is returned.
		assertEquals(-10, c.valueAt(1), 1e-9);
		assertEquals(20, c.valueAt(2), 1e-9);
		// Indices count from 0: removing 1 drops the -20 knot, and removing 2 then drops the knot
		// at 3, leaving slope 10 throughout.
		c.removePoint(1);
		assertEquals(10, c.valueAt(1), 1e-9);
		c.removePoint(2);
		assertEquals(30, c.valueAt(3), 1e-9);
		assertEquals(-10, c.valueAt(-1), 1e-9); // extrapolated along the end segments
		assertEquals(50, c.valueAt(5), 1e-9);
	}

	@Test
	public void periodicCurveRepeatsWithItsRise() {
		double[] knots = { 0, 5, 10 }, values = { 0, 1, 4 };
		PiecewiseCurve c = new PiecewiseCurve(true, knots.clone(), values.clone());
		// Period 10 and rise 4: 12 maps to 2 (0.4) plus 4, and -3 maps to 7 (2.2) minus 4.
		assertEquals(4.4, c.valueAt(12), 1e-9);
		assertEquals(-1.8, c.valueAt(-3), 1e-9);
		assertEquals(0.2, c.slope(12), 1e-9);
		assertEquals(0.6, c.slope(-3), 1e-9);
		PiecewiseCurve open = new PiecewiseCurve(false, knots, values);
		// The open curve extends its end segments instead: 4 + 2 * 0.6 at 12.
		assertEquals(5.2, open.valueAt(12), 1e-9);
		assertEquals(0.6, open.slope(12), 1e-9);
		assertEquals(0.2, open.slope(-3), 1e-9);
	}

	@Test
	public void mapRangeStretchesTheCentreWithinTheSameSpan() {
		PiecewiseCurve kept = new PiecewiseCurve(false, new double[] { -10, -1, 1, 10 }, new double[] { -10, -5, 5, 10 });
		// Keeping the span fixes the ends at ±10 and the outer slope 5/9, so the centre knot moved
		// to 2 takes 10 - 8 * 5/9.
		kept.mapRange(-1, 1, -2, 2, true);
		assertEquals(-10, kept.valueAt(-10), 1e-9);
		assertEquals(10, kept.valueAt(10), 1e-9);
		assertEquals(0, kept.valueAt(0), 1e-9);
		assertEquals(5.0 / 9, kept.slope(5), 1e-9); // outer slope unchanged
		assertEquals(10 - 8 * 5.0 / 9, kept.valueAt(2), 1e-9);
		PiecewiseCurve moved = new PiecewiseCurve(false, new double[] { -10, -1, 1, 10 }, new double[] { -10, -5, 5, 10 });
		// Without keeping it, the values ±5 move out to ±2 (slope 10/4) and the outer segments
		// shift with them.
		moved.mapRange(-1, 1, -2, 2, false);
		assertEquals(5, moved.valueAt(2), 1e-9);
		assertEquals(2.5, moved.slope(0), 1e-9);
		assertEquals(5 + 8 * 5.0 / 9, moved.valueAt(10), 1e-9);
		moved.restore();
		assertEquals(5, moved.valueAt(1), 1e-9);
	}

	@Test
	public void inverseExchangesKnotsAndValues() {
		PiecewiseCurve c = new PiecewiseCurve(false, new double[] { 0, 1, 3 }, new double[] { 0, 10, 12 });
		Curve inverse = c.inverse();
		for (double x : new double[] { 0.5, 1, 2.5 }) {
			assertEquals(x, inverse.valueAt(c.valueAt(x)), 1e-9);
		}
		// Inverse slopes are reciprocals: 1/10 on the first segment, 2/2 on the second.
		assertEquals(0.1, inverse.slope(5), 1e-9);
		assertEquals(1, inverse.slope(11), 1e-9);
		c.scaleValues(2);	// the original changes; its inverse stays
		assertEquals(2, inverse.valueAt(11), 1e-9);
	}
}
