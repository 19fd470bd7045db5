/*
 * Displays whether a subscription is linked, with its regions, last image time and image path, and
 * lets the user start an update, open the connect or questions screens, or wipe stored settings.
 * updateStatusView reads every value from MainActivity.defaultPrefs and fills the text views. The
 * activity is registered on the bus from onStart to onStop, where requests tagged with the class
 * name are cancelled first. A long press on the status text opens a confirmation dialog whose yes
 * button clears the config file and three preference stores, then ends the task and exits.
 */
package eu.dordevex.topmetsat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows connection status and the last update from MainActivity.defaultPrefs. It refreshes on
 * resume and after an UpdateEvent.
 */
public class TMMainActivity extends AppCompatActivity {

	Button updateButton;
	Button connectButton;
	TextView lastUpdateText;
	TextView dataText;
	TextView regionText;
	TextView statusText;
	String regionNames;
	/**
	 * Tags the TmUpdateTask requests so onStop can cancel them with cancelAll.
	 */
	private final String className = this.getClass().getName();

	private void updateStatusView() {
		// if not connected, show disconnected status
		if(!MainActivity.defaultPrefs.getBoolean(MainActivity.subscriptionLinkedKey, false)) {
			statusText.setText(R.string.disconnected);
			statusText.setTextColor(ContextCompat.getColor(this, R.color.mdtp_red));
			// The linked branch never hides this button, so it keeps whatever visibility the
			// layout or an earlier call gave it.
			connectButton.setVisibility(View.VISIBLE);
			lastUpdateText.setText("-");
			dataText.setText("-");
			regionText.setText("-");
		} else {
			statusText.setText(R.string.status_ok);
			statusText.setTextColor(ContextCompat.getColor(this, R.color.holo_green));
			// Show the last update
			try {
				// The set of valid regions is preferred; without it the single region id string is
				// shown, or a dash.
				if (MainActivity.defaultPrefs.getStringSet(MainActivity.subscriptionValidRegionsKey, null) != null) {
					Set<String> regions = new HashSet<String>(MainActivity.defaultPrefs.getStringSet(MainActivity.subscriptionValidRegionsKey, null));
					// HashSet order decides the join, so {"eu", "af"} can appear as "EU, AF" or
					// "AF, EU".
					regionNames = TextUtils.join(", ", regions.toArray(new String[regions.size()]));
					regionText.setText(regionNames.toUpperCase());
				} else {
					regionText.setText(MainActivity.defaultPrefs.getString(MainActivity.regionIdKey, "-"));
				}
				lastUpdateText.setText(MainActivity.defaultPrefs.getString(MainActivity.lastImageValidTimeKey, "-"));
				dataText.setText(MainActivity.defaultPrefs.getString(MainActivity.lastImagePathKey, "-"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		statusText = findViewById(R.id.status_view);
		// Returning true consumes the long press, so no normal click follows it.
		statusText.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				showResetDialog();
				return true;  
	}
});
		updateButton = findViewById(R.id.update_main_button);
		connectButton = findViewById(R.id.connect_main_button);
		lastUpdateText = findViewById(R.id.last_update_text);
		lastUpdateText.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Consumes the long press without any other action.
				return true;
	}
});
		dataText = findViewById(R.id.data_text);
		regionText = findViewById(R.id.region_text);
		
	}
	
	// Subscribe to events from other threads on the main thread
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(UpdateEvent event){
		Toast.makeText(this, this.getString(R.string.update_succesful), Toast.LENGTH_LONG).show();
		// Re-reads the preferences so the view shows the values stored after the update.
		updateStatusView();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(UpdateErrorEvent event){
		// Update errors are only written to the debug log; the screen does not change.
		Log.d("################", " Something went wrong. Error: "+ event.error );
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateStatusView();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Subscribe to events
		EventBus.getDefault().register(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Pending requests are cancelled before leaving the bus, so their results are not
		// delivered to this stopped screen.
		RequestQueueHolder.getInstance(this).cancelAll(className);
		
		// Unregister this class
		EventBus.getDefault().unregister(this);
	}

	public void openConnectActivity(View view) {
		//open connect activity
		Intent intent = new Intent(this, TMConnectActivity.class);
		startActivity(intent);
	}

	public void openQuestions(View view){
		//open questions activity
		Intent intent = new Intent(this, QuestionsActivity.class);
		startActivity(intent);
	}
	
	public void startUpdate(View view){
		TmUpdateTask task = new TmUpdateTask(this,className);
	    task.requestUpdate();
	}

	/**
	 * Deletes the config file, then clears the status store, the TM store and the default
	 * preferences; only the last uses the context argument. commit() writes synchronously, so each
	 * clear is on disk before exitApp runs.
	 */
	public void clearAllPreferences(Context context) {
    	MainActivity.log(this, 5, 10, "called. Deleting all SharedPreferences and ConfigFile.");
    	// Delete config file
    	UpdateManager.configFile.delete();
        //Clear local storage
        SharedPreferences statusPrefs = getSharedPreferences(getString(R.string.status_file), Context.MODE_PRIVATE);
        SharedPreferences.Editor statusEditor = statusPrefs.edit();
        statusEditor.clear();
        statusEditor.commit();

    	// Clear TM File
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.tm_file), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();

		// Clear App Preferences
		SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor defaultEditor = defaultPreferences.edit();
        defaultEditor.clear();
        defaultEditor.commit();

    	// close task, exit app
    	OsManager.finishTask();
    	OsManager.exitApp();
    }	

	public void showResetDialog() {
	        // 1. Instantiate an AlertDialog.Builder with its constructor
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);

	        // 2. Chain together various setter methods to set the dialog characteristics
	        builder.setTitle(R.string.reset_dialog_title);
	        builder.setMessage(R.string.reset_dialog_message);
	        // Back or a tap outside dismisses the dialog and nothing is cleared.
	        builder.setCancelable(true);
	        

	        builder.setPositiveButton(
	                R.string.yes,
	                new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int id) {
	                          dialog.cancel();
	                          // The dialog is closed first because clearAllPreferences ends the
	                          // task and exits the app.
	                          clearAllPreferences(TMMainActivity.this);
	                    }
	                });
	        builder.setNegativeButton(
	                R.string.no,
	                new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int id) {
	                        dialog.cancel();
	                    }
	                });

	        // 3. Get the AlertDialog from create()
	        AlertDialog dialog = builder.create();
	        dialog.show();
	    }
	}
