/*
 * On creation, fills the activity's content area with a SettingsFragment. It uses the framework
 * fragment manager, not the support one, to do so.
 */
package eu.dordevex.topmetsat;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.forecast.core.SettingsFragment;

/**
 * Hosts the display settings screen.
 */
public class DisplayPrefsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}
}
