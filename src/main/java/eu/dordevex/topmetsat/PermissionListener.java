/*
 * Callbacks for changes in a request code's cached permission state.
 */
package eu.dordevex.topmetsat;

interface PermissionListener {
    void onPermissionGranted(int requestCode);

    void onPermissionDenied(int requestCode);
}
