package eu.dordevex.topmetsat;

// This class is used together with the event bus
class UpdateEvent {
  /**
   * Carries no data. The update task writes its results to the shared preferences instead.
   */
  UpdateEvent() {
  }
}
