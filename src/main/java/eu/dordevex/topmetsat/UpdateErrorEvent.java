package eu.dordevex.topmetsat;

import P.u_2;

/**
 * Posted on the event bus when the update request fails, holding the reported error.
 */
class UpdateErrorEvent {
  final u_2 error;

  UpdateErrorEvent(u_2 error) {
    this.error = error;
  }
}
