/*
 * Receives a batch of results as an untyped list.
 */
package app.forecast.core;

import java.util.ArrayList;

public interface ResultListener {
  public void onResult(ArrayList result);
}
