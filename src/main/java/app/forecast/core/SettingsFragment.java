package app.forecast.core;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import eu.dordevex.topmetsat.R;

public class SettingsFragment extends PreferenceFragment {
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Builds the settings screen from the preferences XML resource.
      this.addPreferencesFromResource(R.xml.preferences);
   }
}
