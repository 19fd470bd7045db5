/*
 * Carries the Volley error of a failed login request to event-bus subscribers.
 */
package eu.dordevex.topmetsat;

import com.android.volley.VolleyError;

class ErrorEvent{
  final VolleyError error;

  ErrorEvent(VolleyError error) {
    this.error = error;
  }
}
