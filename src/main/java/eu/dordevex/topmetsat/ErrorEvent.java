package eu.dordevex.topmetsat;

import P.u_2;

/**
 * Posted on the event bus when the login request fails, holding the reported error.
 */
class ErrorEvent{
  final u_2 error;

  ErrorEvent(u_2 error) {
    this.error = error;
  }
}
