/*
 * Holds the login status code and device name posted after a login response.
 */
package eu.dordevex.topmetsat;

class ConnectEvent {
  final int status;
  final String device;

  ConnectEvent(int status, String device) {
    this.status = status;
    this.device = device;
  }
}
