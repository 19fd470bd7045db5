/*
 * Carries the Volley error of a failed update request to event-bus subscribers.
 */
package eu.dordevex.topmetsat;

import com.android.volley.VolleyError;

class UpdateErrorEvent {
  final VolleyError error;

  UpdateErrorEvent(VolleyError error) {
    this.error = error;
  }
}
