package eu.dordevex.topmetsat;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.app.ActivityCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionOrderTest {

	@After
	public void restoreSystemDialog() {
		ActivityCompat.setPermissionCompatDelegate(null);
	}

	@Test
	public void locationGrantedAfterStorageStartsLocationUpdates() {
		// The system's permission dialog: requests are answered by the test below.
		ActivityCompat.setPermissionCompatDelegate(new ActivityCompat.PermissionCompatDelegate() {
			public boolean requestPermissions(android.app.Activity activity, String[] permissions, int requestCode) {
				return true;
			}

			public boolean onActivityResult(android.app.Activity activity, int requestCode, int resultCode, android.content.Intent data) {
				return false;
			}
		});
		try (AppHost host = new AppHost()) {
			OsManager.ensurePermission(0); // queued behind the request of onStart, as after storage's
			int[] granted = {PackageManager.PERMISSION_GRANTED};
			host.activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, granted);
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			host.activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, granted);
			LocationManager locations = (LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE);
			assertFalse(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		}
	}
}
