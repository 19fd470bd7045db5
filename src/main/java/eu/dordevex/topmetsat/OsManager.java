/*
 * Tracks Android system state for the app in static fields: location updates, network
 * connectivity, runtime permissions, GPS availability and memory pressure. attach must run before
 * anything that uses the activity or the system managers, and initialize before listeners are
 * added or permissions are requested, since both only fill static fields. LocationForwarder relays
 * location fixes and ConnectivityReceiver relays connectivity broadcasts, and each passes the
 * event to its own listener list. Permission requests go through a queue: ensurePermission adds a
 * code, and handlePermissionResult removes the head and starts the next request.
 */
package eu.dordevex.topmetsat;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import app.forecast.core.Lifecycle;

/**
 * Declared abstract with only static members, so it cannot be instantiated directly and all state
 * is shared process-wide.
 */
abstract class OsManager {
    /**
     * Raw lists: the typed add methods keep each list to one listener type, and the notify methods
     * cast on read.
     */
    private static ArrayList connectionListeners;
    private static ArrayList locationListeners;
    private static ArrayList gpsListeners;
    private static ArrayList permissionListeners;
    /**
     * A FIFO queue of request codes. The head is the request now before the user, and the same
     * code may be queued more than once.
     */
    private static ArrayList pendingPermissionRequests;
    private static LocationForwarder locationListener;
    private static ConnectivityReceiver connectivityReceiver;
    private static ConnectivityManager connectivityManager;
    private static LocationManager locationManager;
    private static MainActivity activity;
    /**
     * The last state seen by ConnectivityReceiver. It starts false, so the first connected
     * broadcast fires notifyConnected.
     */
    private static boolean connected;
    /**
     * The type of the last connected network. It defaults to 0, so a first connection on
     * TYPE_MOBILE (0) raises no type-change event.
     */
    private static int networkType;
    /**
     * Cached grant state indexed by request code (0 location, 1 storage). Any other code throws
     * ArrayIndexOutOfBoundsException.
     */
    private static boolean[] permissionGranted;
    private static boolean[] permissionAsked;
    private static boolean locationPromptAllowed;
    private static AlertDialog lowMemoryDialog;
    private static NetworkInfo networkInfo;


    /**
     * The passive provider returns the newest fix from any provider without starting one. The
     * result is null when no fix exists, when permission is missing, or on any other exception,
     * including a call before attach.
     */
    public static Location getLastLocation() {
        try {
            return locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        } catch (java.lang.SecurityException ex) {
            // Location permission missing: no last location available
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /*Memory status*/
    public static String getMemoryReport() {
        //memory function
        android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
        android.app.ActivityManager activityManager = (android.app.ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        Runtime runtime = Runtime.getRuntime();
        // The mi values cover the whole device and the Runtime values cover this process's heap,
        // all in bytes.
        String memoryReport =
                "Available Memory = " + mi.availMem + "\n" +
                "Total Memory = " + mi.totalMem + "\n" +
                "Runtime Max Memory = " + runtime.maxMemory() + "\n" +
                "Runtime Total Memory = " + runtime.totalMemory() + "\n" +
                "Runtime Free Memory = " + runtime.freeMemory() + "\n";
        return memoryReport;

    }


    /**
     * Returns true at once when the permission is held. Otherwise it queues the code and starts
     * the system request only if the queue was empty. Example: ensurePermission(0) and then
     * ensurePermission(1), both missing, shows only the location request, and storage follows once
     * location's result arrives.
     */
    public static boolean ensurePermission(int requestCode) {
        MainActivity.log("OSmanager", 5, 3, "requestcode = " + requestCode);
        if (!isPermissionGranted(requestCode)) {
            if (pendingPermissionRequests.isEmpty()) {
                startPermissionRequest(requestCode);
            }
            // The code is added after the empty check, so only the first queued code is requested
            // now. The head stays queued until its result is handled.
            pendingPermissionRequests.add(requestCode);
            return false;
        }
        return true;
    }

    public static boolean ensureGpsEnabled() {
        if (isGpsEnabled()) {
            return true;
        }
        // Shows a new dialog on every call while GPS is off.
        showLocationSettingsDialog();
        return false;
    }

    public static boolean isPermissionGranted(int requestCode) {
        MainActivity.log("OSmanager", 5, 3, "requestcode = " + requestCode);
        // Storage on API 33+ counts as granted without any check.
        if(!needsPermission(requestCode)){
            return true;
        }

        // Refreshes the cache from the live check, which keeps it current for
        // handlePermissionResult's change detection.
        permissionGranted[requestCode] = ContextCompat.checkSelfPermission(activity, getPermissionName(requestCode)) == PackageManager.PERMISSION_GRANTED;

        return permissionGranted[requestCode];
    }

    public static void registerConnectivityReceiver() {
        IntentFilter filter =
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Must be paired with unregisterConnectivityReceiver. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        activity.registerReceiver(connectivityReceiver, filter);
    }


    public static void unregisterConnectivityReceiver(){
        activity.unregisterReceiver(connectivityReceiver);
    }


    /**
     * Replaces every list, so calling it again drops all registered listeners and pending
     * permission requests.
     */
    public static void initialize(){
        connectionListeners = new ArrayList();
        gpsListeners = new ArrayList();
        locationListeners = new ArrayList();
        permissionListeners = new ArrayList();
        pendingPermissionRequests = new ArrayList();
        locationListener = new LocationForwarder();
        connectivityReceiver = new ConnectivityReceiver();

        //set default settings:
        permissionGranted = new boolean[2];
        permissionAsked = new boolean[2];
        locationPromptAllowed = true;
        for(int i=0;i<2;i++) {
            permissionGranted[i] = false;
        }
        for(int i=0;i<2;i++) {
            permissionAsked[i] = true;
        }
        connected = false;
    }


    public static boolean isGpsEnabled() {
        try {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Queries the live state instead of the connected flag, and overwrites the networkInfo that
     * ConnectivityReceiver also writes.
     */
    public static boolean isNetworkConnected() {
        if(connectivityManager == null){
            return false;
        }
        networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isLowOnMemory(){
        MainActivity.log("OSmanager", 5, 3, getMemoryReport());
        // The threshold in bytes, about 20 MB of heap headroom.
        final int residualFreeMemory = 20000000;

        //memory function
        android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
        android.app.ActivityManager activityManager = (android.app.ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        Runtime runtime = Runtime.getRuntime();
        // The heap still obtainable is the maximum heap minus the part in use (allocated minus
        // free). Example: max 256 MB, total 100 MB and free 10 MB give 256 − 90 = 166 MB, which is
        // not low.
        long freeMemory = runtime.maxMemory() -(runtime.totalMemory()-runtime.freeMemory());
        boolean lowOnMemory;
        if (freeMemory< residualFreeMemory){
            lowOnMemory = true;
        }else{
            lowOnMemory=false;
        }
        if(lowOnMemory){
            MainActivity.log("OSmanager", 5, 8, "lowOnMemory: " + lowOnMemory + " freeMemory: " + freeMemory);
            // A side effect of the query: a low result also shows the exit dialog.
            showLowMemoryDialog();
        }
        return lowOnMemory;
    }

    /**
     * Only grantResults[0] is read because each request asks for a single permission. An empty
     * array, as on a cancelled request, counts as denied.
     */
    public static void handlePermissionResult(int requestCode, String[] permissions,
                                              int[] grantResults) {
        MainActivity.log("OSmanager", 5, 3, "requestcode = " + requestCode);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Listeners hear only changes in the cached value. Granted fires only if the code was
            // not granted before, and denied only if it was.
            if (!permissionGranted[requestCode]) {
                notifyPermissionGranted(requestCode);
            }
            permissionGranted[requestCode] = true;
            MainActivity.showToast("Permission granted");
        } else {
            if (permissionGranted[requestCode]) {
                notifyPermissionDenied(requestCode);
            }
            permissionGranted[requestCode] = false;
            MainActivity.showToast("Permission missing");
        }

        // Assumes this result belongs to the queue head. With an empty queue, remove(0) throws
        // IndexOutOfBoundsException.
        pendingPermissionRequests.remove(0);
        if (!pendingPermissionRequests.isEmpty()) {
            // Starts the next queued code. Duplicate codes are each requested again.
            startPermissionRequest((Integer)pendingPermissionRequests.get(0));
        }
    }

    /**
     * Returns null for any code other than 0 or 1.
     */
    private static String getPermissionName(int requestCode){
        switch(requestCode){
            case 0:
                //location
                return Manifest.permission.ACCESS_FINE_LOCATION;
            case 1:
                //filesystem
                return Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        return null;
    }

    /**
     * Only code 1 on API 33+ is exempt. Every other code, unknown ones included, reports that it
     * needs a permission.
     */
    private static boolean needsPermission(int requestCode){
        //if T+ permission overhead for filesystem access is not needed
        if(requestCode == 1 && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            return false;
        }
        return true;
    }

    static void onNetworkTypeChanged(){
        notifyNetworkTypeChanged();

    }




    static void onDisconnected(){
        notifyDisconnected();
    }

    /**
     * Calling it again replaces the activity and both manager references.
     */
    public static void attach(MainActivity mainActivity) {
        activity = mainActivity;
        locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
        connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }


    public static void showLowMemoryDialog() {
        if (activity != null){
            MainActivity.log("OSmanager", 5, 8, "called");

            // Skips a second dialog while the one stored in lowMemoryDialog is still showing.
            if (lowMemoryDialog == null || !lowMemoryDialog.isShowing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.memory_error_explain)
                        .setPositiveButton(R.string.exit_app, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Old images are cleaned before the process is killed.
                                activity.cleanOldImages();
                                exitApp();
                            }
                        });

                // If showing the dialog throws, the app exits at once instead.
                try {
                    (lowMemoryDialog = builder.create()).show();
                }
                catch(Exception ex){
                    ex.printStackTrace();
                    exitApp();
                }
            }
        }
    }

    /**
     * Returns false while location permission is missing (a request is then queued), when
     * registration throws, or when GPS is off. In the last case the registrations stay active and
     * network fixes still arrive.
     */
    public static boolean startLocationUpdates() {
        MainActivity.log("OSmanager", 5, 8, "called");

        if (!ensurePermission(0)) {
            return false;
        }

        try {
            // A distance of 0 means a GPS fix is delivered about every 10 s whether or not the
            // device moved.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000L, 0.0F, locationListener);//Once every 10 seconds
            // Network fixes come at most every 60 s and only after moving at least 1000 m.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000L, 1000.0F, locationListener); //Once every 60 seconds
            MainActivity.log("OSmanager", 5, 5, "LocationListener registered succesful");
        } catch (SecurityException securityException) {
            securityException.printStackTrace();
            return false;
        } catch (IllegalArgumentException illegalArgumentException) {
            illegalArgumentException.printStackTrace();
            return false;
        }

        if (!isGpsEnabled()) {
            return false;
        }
        return true;
    }

    public static void stopLocationUpdates() {
        MainActivity.log("OSmanager", 5, 8, "called");
        // One listener serves both providers, so this removes both registrations.
        locationManager.removeUpdates(locationListener);
    }

    public static void noOp() { }

    /**
     * Remove-then-add keeps one entry per listener and moves a re-added listener to the end of the
     * notify order. The other add methods work the same way.
     */
    public static void addLocationListener(LocationCallback listener) {
        locationListeners.remove(listener);
        locationListeners.add(listener);
    }

    public static void removeLocationListener(LocationCallback listener) {
        locationListeners.remove(listener);
    }

    /**
     * GPS listeners get stop() when GPS turns on and start() when it turns off, through
     * LocationForwarder.
     */
    public static void addGpsListener(Lifecycle listener) {
        gpsListeners.remove(listener);
        gpsListeners.add(listener);
    }

    public static void removeGpsListener(Lifecycle listener) {
        gpsListeners.remove(listener);
    }

    /**
     * Connection listeners get onDone on connect, onError on disconnect and
     * onProgress(networkType) on a type change.
     */
    public static void addConnectionListener(ProgressListener listener) {
        connectionListeners.remove(listener);
        connectionListeners.add(listener);
    }

    public static void removeConnectionListener(ProgressListener listener) {
        connectionListeners.remove(listener);
    }

    public static void addPermissionListener(PermissionListener listener) {
        permissionListeners.remove(listener);
        permissionListeners.add(listener);
    }

    public static void removePermissionListener(PermissionListener listener) {
        permissionListeners.remove(listener);
    }




    /**
     * No reference is kept, unlike the low-memory dialog, so each call shows another dialog. The
     * positive button opens the system location settings.
     */
    private static void showLocationSettingsDialog() {
        MainActivity.log("OSmanager", 5, 3, "called");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.gps_disabled)).setPositiveButton(activity.getString(R.string.gps_enable), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                dialog.dismiss();
            }
        }).setNegativeButton(activity.getString(R.string.gps_ignore), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                locationPromptAllowed = false;
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Goes straight to the system and skips the queue. startPermissionRequest wraps it for queued
     * codes.
     */
    public static void requestPermission(int requestCode) {
        MainActivity.log("OSmanager", 5, 3, "requestcode = " + requestCode);
        if(!needsPermission(requestCode))
            return;
        ActivityCompat.requestPermissions(activity,
                new String[]{getPermissionName(requestCode)},
                requestCode);
    }

    public static boolean startPermissionRequest(int requestCode) {
        MainActivity.log("OSmanager", 5, 3, "requestcode = " + requestCode);
        requestPermission(requestCode);
        return false;
    }

    /**
     * Stops the background service and then ends the process with System.exit, so no activity
     * lifecycle callbacks run afterwards.
     */
    public static void exitApp(){
        MainActivity.log("OSmanager", 5, 10, "hard exit method called");
        activity.stopService(new Intent(activity, AvailabillityCheckService.class));
        System.exit(0);
    }

    /**
     * Finishes the activities in the task and removes it from recents without killing the process.
     * Before attach this does nothing.
     */
    public static void finishTask(){
        MainActivity.log("OSmanager", 5, 10, "soft exit method called");
        if(activity != null){
            activity.finishAndRemoveTask();
        }
    }


    private static void notifyGpsEnabled() {
        for(int i = 0; i < gpsListeners.size(); ++i) {
            ((Lifecycle)gpsListeners.get(i)).stop();
        }

    }

    private static void notifyGpsDisabled() {
        for(int i = 0; i < gpsListeners.size(); ++i) {
            ((Lifecycle)gpsListeners.get(i)).start();
        }

    }

    private static void notifyDisconnected(){
        for(int i = 0; i < connectionListeners.size(); ++i) {
            ((ProgressListener)connectionListeners.get(i)).onError();
        }
    }

    private static void notifyConnected() {
        for(int i = 0; i < connectionListeners.size(); ++i) {
            ((ProgressListener)connectionListeners.get(i)).onDone();
        }

    }

    private static void notifyNetworkTypeChanged() {
        for(int i = 0; i < connectionListeners.size(); ++i) {
            ((ProgressListener)connectionListeners.get(i)).onProgress(networkType);
        }

    }

    /**
     * Called for every fix from either provider, in listener registration order.
     */
    private static void notifyLocationChanged(Location location) {
        for(int i = 0; i < locationListeners.size(); ++i) {
            ((LocationCallback)locationListeners.get(i)).onLocationChanged(location);
        }

    }

    private static void notifyPermissionGranted(int requestCode) {
        for(int i = 0; i < permissionListeners.size(); ++i) {
            ((PermissionListener)permissionListeners.get(i)).onPermissionGranted(requestCode);
        }

    }

    private static void notifyPermissionDenied(int requestCode) {
        for(int i = 0; i < permissionListeners.size(); ++i) {
            ((PermissionListener)permissionListeners.get(i)).onPermissionDenied(requestCode);
        }

    }

    /**
     * A single instance is registered for both GPS and network updates. Only GPS enable and
     * disable events are passed on.
     */
    private static class LocationForwarder implements LocationListener {
        private LocationForwarder() {
        }

        public void onLocationChanged(Location location) {
            MainActivity.log(this, 5, 3, "location = " + location);
            OsManager.notifyLocationChanged(location);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            MainActivity.log(this, 5, 8, "provider = " + provider);
        }

        public void onProviderEnabled(String provider) {
            MainActivity.log(this, 5, 8, "provider = " + provider);
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                OsManager.notifyGpsEnabled();
            }

        }

        public void onProviderDisabled(String provider) {
            MainActivity.log(this, 5, 8, "provider = " + provider);
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                OsManager.notifyGpsDisabled();
            }

        }
    }

    /**
     * Turns connectivity broadcasts into change events: listeners hear only transitions, not every
     * broadcast.
     */
    private static class ConnectivityReceiver extends BroadcastReceiver {
        private ConnectivityReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            MainActivity.log(this, 5, 4, "intent = " + intent);
            // Reads the current state instead of the intent extras, because one broadcast can
            // describe a network other than the active one.
            networkInfo = OsManager.connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (!connected) {
                    connected = true;
                    OsManager.notifyConnected();
                }

                // Example: moving from Wi-Fi to mobile while staying connected fires only
                // onNetworkTypeChanged, not onDone. networkType is not reset on disconnect, so
                // reconnecting on the same type fires no type change.
                if (networkInfo.getType() != networkType) {
                    networkType = networkInfo.getType();
                    OsManager.onNetworkTypeChanged();
                }

            } else {
                if (connected) {
                    connected = false;
                    OsManager.onDisconnected();
                }

            }
        }
    }
}
