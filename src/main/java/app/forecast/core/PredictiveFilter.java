/*
 * Moves a value toward a target, or toward a periodic resting point, with a simulated second-order
 * system. Each update computes an acceleration (output), adds it into rate and then adds rate into
 * value over the wall-clock time since the previous step. addSample feeds outside increments into
 * value and blends their speed into rate. setTarget, setRate and setEnabled clear isFinished so
 * stepping can resume, and stepping only happens while isActive is false.
 */
package app.forecast.core;

import eu.dordevex.topmetsat.MainActivity;

import java.util.Date;

public class PredictiveFilter {
  private double proportionalGain = 0.1;
  private double activeGain = -0.002;
  private double lowGain = -0.002;
  private final double dFactor = 0.2;
  private double target = Double.NaN;
  private double scale=1;
  private double sine_shift = 0;
  private final double targetGain = 0.00001;
  private final double max_sine_shift = 1;
  private double start_period = 15 * 60000; // 1/96th day
  private double period = 15 * 60000;
  private double value = 0;
  private long sample_time;
  private double input;
  private double output;
  private double rate = 0; //velocity
  private boolean isActive = false;
  private boolean isFinished = true;

  private void clearTarget() {
    target = Double.NaN;
  }

  private void reset() {
    sample_time = 0;
    isFinished = true;
  }

  public PredictiveFilter() {
  }

  public void update() {
    MainActivity.log(this, 10, 5, "isFinished = " + isFinished);
    // Any comparison with NaN is false, so only a set target is cleared; the tolerance is 1% of
    // period, 9000 for the default 900000.
    if (Math.abs(value - target) < period * 0.01) { ///1% tolerance
      clearTarget();
    }

    if (!isActive && !isFinished) {

      // r is value's position within the period as a fraction, shifted by sine_shift and wrapped
      // back into [0,1) by subtracting the floor, which also covers negative value.
      double r = value % period / period;
      r += sine_shift;
      r = r - Math.floor(r);
      double wave_signal = 1 - r;
      // The two terms grow steeply near r=0 and r=1 and push value toward the nearer period
      // boundary. For r=0.25 this gives -1.531 + 0.260 = -1.271, and then -1.521 after the linear
      // pull below.
      double wave_feedback = -r * wave_signal * Math.pow((r + 0.1), -2) + wave_signal * r * Math.pow((0.1 + wave_signal), -2);
      if (r < 0.5) {
        wave_feedback -= r * max_sine_shift;
      } else {
        wave_feedback += wave_signal * max_sine_shift;
      }
      if (Double.isNaN(target)) {
        // Multiplied out, the damping is activeGain*rate/proportionalGain whatever the period,
        // while the wave term scales with period/start_period; with the defaults, output =
        // 10*wave_feedback - 0.02*rate.
        double res =  (wave_feedback * scale + activeGain * rate * (start_period / period));
        output = (period/start_period) * res / proportionalGain;        /// Proportionalglied
      } else {
        // Acceleration is proportional to the remaining distance: a gap of 1000 gives
        // 1000*0.00001/0.1 = 0.1, plus damping of -0.02*rate.
        double res =  ((target - value) * targetGain * scale + activeGain * rate);
        output = res / proportionalGain;				/// Proportionalglied
      }

      long time = new Date().getTime();
      // A first step after reset, or a gap over 50 ms, counts as dt 0, so that call only refreshes
      // sample_time and moves nothing.
      if (sample_time == 0) sample_time = time;
      double dt = time - sample_time;
      if (dt > 50) {
        MainActivity.log(this, 10, 7, "sample time reset to 100: dt was =" + dt);
        dt = 0;
      }
      sample_time = time;

      // rate is updated first and the new rate then moves value.
      rate = rate + output * dt;
      value = value + rate * dt;

      if (Math.abs(rate) < 0.01 && Math.abs(output) < 0.01) {

        reset();

      }

    }

  }


  public double getValue() {
    return value;
  }

  public double getInput() {
    return input;
  }


  /**
   * sample_time is shared with update. The observed speed dv/dt, with dt at least 1 ms, is blended
   * into rate with weight 0.2: from rate 0, dv 10 over 5 ms gives 0.4.
   */
  public void addSample(double dv) {
    long time = new Date().getTime();
    long dt = time - sample_time;
    long delay = Math.max(dt, 1); //  dt < 1ms?
    if (sample_time != 0) { // the first sample has no earlier one to measure a speed from
      double veloNew = dv / delay;
      rate += ((veloNew - rate) * dFactor);
    }
    sample_time = time;

    value += dv;
  }


  public boolean isSettled() {
    return isFinished;
  }


  public void setTarget(double target) {
    this.target = target;
    input = target;
    isFinished = false;
  }

  /**
   * false zeroes both scale and damping, so update outputs 0 and value just coasts at its current
   * rate.
   */
  public void setAdaptive(boolean adaptive) {

    if (adaptive) {
      activeGain = lowGain;
      scale =1;
    } else {
      activeGain = 0;
      scale = 0;
    }
  }

  public void setEnabled(boolean enabled) {
    isActive = enabled;
    if (enabled) isFinished = false;
  }

  public void setValue(double value) {
    MainActivity.log(this, 10, 5, ":xExt =" + value);
    this.value = value;
    this.input = value;
  }

  public void setPeriod(double period) {
    this.period = period;
  }


  public void setOffset(double offset) {
    this.sine_shift = offset;
  }


  public void setRate(double rate) {
    this.rate = rate;
    isFinished = false;
  }
}
