/*
 * Models a piecewise-linear curve through ascending knot/value pairs, evaluated by linear
 * interpolation and extended past either end along the first or last segment. In periodic mode an
 * input is wrapped into the base period from the first to the last knot, and each whole period
 * skipped adds the value rise (last value minus first) to the result. insertPoint and removePoint
 * rebuild both arrays in step, and mapRange uses them to stretch the curve around an interval. A
 * snapshot taken at construction lets restore undo all later edits.
 */
package app.forecast.core;

public class PiecewiseCurve extends Curve {
   private double[] knots;
   private double[] values;
   /**
    * Snapshot copies taken at construction; only restore reads them, and it copies them again so
    * they never change.
    */
   private double[] savedKnots;
   private double[] savedValues;
   boolean periodic = false;

   /**
    * Copies the other curve's current arrays, and takes the snapshot from that current state, not
    * from the other curve's own snapshot.
    */
   public PiecewiseCurve(PiecewiseCurve other) {
      this.periodic = other.periodic;
      this.knots = other.knots.clone();
      this.values = other.values.clone();
      this.savedKnots = this.knots.clone();
      this.savedValues = this.values.clone();
   }

   /**
    * Keeps the passed arrays themselves, so the in-place scale and offset methods also change the
    * caller's arrays; only the snapshot is a copy.
    */
   public PiecewiseCurve(boolean periodic, double[] knots, double[] values) {
      this.periodic = periodic;
      this.knots = knots;
      this.values = values;
      this.savedKnots = knots.clone();
      this.savedValues = values.clone();
   }

   /**
    * Knots must be ascending; the new point goes before the first knot that is greater or equal,
    * so it lands ahead of any equal knot. Example: knots {0,2,4}, insert 3: the loop copies 0 and
    * 2, stops at index 2 because 4 >= 3, places 3 there and shifts 4 to index 3, giving {0,2,3,4}.
    */
   public void insertPoint(double knot, double value) {
      double[] oldKnots = this.knots;
      double[] oldValues = this.values;
      this.knots = new double[oldKnots.length + 1];
      this.values = new double[oldValues.length + 1];

      int index;
      for(index = 0; index < oldKnots.length; ++index) {
         double current = oldKnots[index];
         if (current >= knot) {
            break;
         }

         this.knots[index] = current;
         this.values[index] = oldValues[index];
      }

      this.knots[index] = knot;
      this.values[index] = value;
      ++index;

      // Shift the remaining points one place to the right.
      while(index < this.knots.length) {
         this.knots[index] = oldKnots[index - 1];
         this.values[index] = oldValues[index - 1];
         ++index;
      }

   }

   /**
    * Index must be within range; points before it are copied as they are and points after it move
    * one place left.
    */
   public void removePoint(int index) {
      double[] oldKnots = this.knots;
      double[] oldValues = this.values;
      this.knots = new double[oldKnots.length - 1];
      this.values = new double[oldValues.length - 1];

      for(int i = 0; i < index; ++i) {
         this.knots[i] = oldKnots[i];
         this.values[i] = oldValues[i];
      }

      while(index < this.knots.length) {
         int next = index + 1;
         this.knots[index] = oldKnots[next];
         this.values[index] = oldValues[next];
         index = next;
      }
   }

   /**
    * Returns the slope of the segment whose right knot is the first one above the wrapped
    * position; positions left of the first knot use the first segment, positions at or past the
    * last knot use the last one, so at least two knots are needed. Example: knots {0,10},
    * periodic, x = 25 gives periods = floor(25/10) = 2 and local = 5.
    */
   public double slope(double x) {
      double start = this.knots[0];
      double periods = Math.floor((x - start) / (this.knots[this.knots.length - 1] - start));
      double shift;
      if (this.periodic) {
         shift = periods;
      } else {
         shift = 0.0D;
      }

      double end = this.knots[this.knots.length - 1];
      double first = this.knots[0];
      // Position of x within the base period.
      double local = x - shift * (end - first);
      if (local < first) {
         return (this.values[1] - this.values[0]) / (this.knots[1] - first);
      } else {
         for(int i = 0; i < this.knots.length - 1; ++i) {
            int next = i + 1;
            double nextKnot = this.knots[next];
            if (nextKnot > local) {
               return (this.values[next] - this.values[i]) / (nextKnot - this.knots[i]);
            }
         }

         int previous = this.knots.length - 2;
         int last = this.knots.length - 1;
         return (this.values[last] - this.values[previous]) / (this.knots[last] - this.knots[previous]);
      }
   }

   /**
    * Interpolates on the segment found as in slope, then adds the period offset. Example: knots
    * {0,10}, values {0,4}, periodic, x = 25: periods = 2, local = 5, offset = 2 * 4 = 8, segment
    * value 0 + 5 * 4 / 10 = 2, result 10.
    */
   public double valueAt(double x) {
      double start = this.knots[0];
      double periods = Math.floor((x - start) / (this.knots[this.knots.length - 1] - start));
      if (!this.periodic) {
         periods = 0.0D;
      }

      double end = this.knots[this.knots.length - 1];
      double first = this.knots[0];
      // Position of x within the base period.
      double local = x - (end - first) * periods;
      double lastValue = this.values[this.values.length - 1];
      double firstValue = this.values[0];
      // Value offset accumulated over the skipped periods.
      double offset = periods * (lastValue - firstValue);
      if (local < first) {
         return firstValue + (local - first) * (this.values[1] - firstValue) / (this.knots[1] - first);
      } else {
         for(int i = 0; i < this.knots.length - 1; ++i) {
            int next = i + 1;
            double nextKnot = this.knots[next];
            if (nextKnot > local) {
               double value = this.values[i];
               double knot = this.knots[i];
               return offset + (value + (local - knot) * (this.values[next] - value) / (nextKnot - knot));
            }
         }

         int previous = this.knots.length - 2;
         double value = this.values[previous];
         double knot = this.knots[previous];
         int last = this.knots.length - 1;
         return value + (local - knot) * (this.values[last] - value) / (this.knots[last] - knot);
      }
   }

   // Builds a curve with knots and values exchanged, on arrays of its own.
   public Curve inverse() {
      return new PiecewiseCurve(this.periodic, this.values.clone(), this.knots.clone());
   }

   public void mapRange(double from, double to, double newFrom, double newTo, boolean keepEndValues) {
      double[] oldValues = this.values;
      double lastValue = oldValues[oldValues.length - 1];
      double firstValue = oldValues[0];
      double[] oldKnots = this.knots;
      double lastKnot = oldKnots[oldKnots.length - 1];
      double firstKnot = oldKnots[0];
      // Each value is read from the curve before insertion, so the added points lie on it and give
      // corners at from and to without changing its shape.
      this.insertPoint(from, this.valueAt(from));
      this.insertPoint(to, this.valueAt(to));

      double[] current;
      // Knots at or left of from move by newFrom - from, and knots at or right of to move by newTo
      // - to; knots strictly between stay where they are. Example: from 2 to newFrom 1 moves a
      // knot at 0 to -1.
      for(int i = 0; i < this.knots.length; ++i) {
         double knot = this.knots[i];
         if (knot <= from) {
            this.knots[i] = knot - (from - newFrom);
         }

         knot = this.knots[i];
         if (knot >= to) {
            this.knots[i] = knot + (newTo - to);
         }
      }

      // Values of the moved curve at the original end knots, used below to pin the ends.
      double valueAtLast = this.valueAt(lastKnot);
      double valueAtFirst = this.valueAt(firstKnot);
      // With keepEndValues, the drift measured at each original end is removed from the points
      // beyond the new interval bounds, and then explicit points restore the original end values;
      // otherwise the ends keep the moved curve's values.
      if (keepEndValues) {
         for(int i = 0; i < this.knots.length; ++i) {
            if (this.knots[i] <= newFrom) {
               this.values[i] -= valueAtFirst - firstValue;
            }

            if (this.knots[i] >= newTo) {
               this.values[i] += lastValue - valueAtLast;
            }
         }

         this.insertPoint(firstKnot, firstValue);
         this.insertPoint(lastKnot, lastValue);
      } else {
         this.insertPoint(firstKnot, valueAtFirst);
         this.insertPoint(lastKnot, valueAtLast);
      }

      // Drop points that lie outside the original knot range.
      while(this.knots[1] <= firstKnot) {
         this.removePoint(0);
      }

      // Removes trailing points the same way until only the last point lies at or past lastKnot.
      while(true) {
         current = this.knots;
         if (!(current[current.length - 2] >= lastKnot)) {
            return;
         }

         this.removePoint(current.length - 1);
      }
   }

   public void restore() {
      // Copies so that later in-place edits leave the snapshot untouched.
      this.knots = this.savedKnots.clone();
      this.values = this.savedValues.clone();
   }

   /**
    * Multiplies every value in place; with an empty array it returns at once.
    */
   public void scaleValues(double factor) {
      int i = 0;

      while(true) {
         double[] array = this.values;
         if (i >= array.length) {
            return;
         }

         array[i] *= factor;
         ++i;
      }
   }

   public void scaleKnots(double factor) {
      int i = 0;

      while(true) {
         double[] array = this.knots;
         if (i >= array.length) {
            return;
         }

         array[i] *= factor;
         ++i;
      }
   }

   /**
    * Adds the offset to every knot in place, moving the curve along the x axis.
    */
   public void offsetKnots(double offset) {
      int i = 0;

      while(true) {
         double[] array = this.knots;
         if (i >= array.length) {
            return;
         }

         array[i] += offset;
         ++i;
      }
   }

   public void offsetValues(double offset) {
      int i = 0;

      while(true) {
         double[] array = this.values;
         if (i >= array.length) {
            return;
         }

         array[i] += offset;
         ++i;
      }
   }
}
