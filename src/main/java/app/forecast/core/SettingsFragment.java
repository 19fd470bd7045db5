package app.forecast.core;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class SettingsFragment extends PreferenceFragment {
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Builds the preference screen from the XML resource with this id.
      this.addPreferencesFromResource(2132017152);
   }
}
