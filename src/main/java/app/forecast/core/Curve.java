/*
 * Abstract one-variable function. Subclasses supply the value and slope at any x, and an inverse
 * curve.
 */
package app.forecast.core;

/**
 * A function of one variable, such as a mapping between time and screen position.
 */
public abstract class Curve {
   public abstract double valueAt(double x);

   public abstract double slope(double x);

   /**
    * The inverse curve, with knots and values exchanged.
    */
   public abstract Curve inverse();
}
