/*
 * Callback interface that receives a selected TimeRange.
 */
package app.forecast.core;

public interface ProductCallback {
   void onChildSelected(TimeRange range);
}
