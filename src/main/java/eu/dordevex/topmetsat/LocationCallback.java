/*
 * Single-method callback that receives each new Android Location update.
 */
package eu.dordevex.topmetsat;

import android.location.Location;

interface LocationCallback {
    void onLocationChanged(Location location);
}
