/*
 * Collects a user name and a four-character password, checks them locally, asks for confirmation
 * through a SubscriptionDialog, and then starts a TmConnectTask whose outcome comes back on the
 * default EventBus as a ConnectEvent or an ErrorEvent. startConnect either shows the validation
 * dialog or the confirmation dialog, and submitConnect shows the progress layout and calls
 * requestLogin. The event handlers hide that layout again and either report a failure status or
 * move on to TMMainActivity. The activity is on the bus only between onStart and onStop.
 */
package eu.dordevex.topmetsat;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.forecast.core.SubscriptionDialog;

public class TMConnectActivity extends AppCompatActivity {

	TextView usernameField;
	TextView passwordField;
	/**
	 * Static, so one list is shared by every instance of this activity and outlives it;
	 * startConnect clears it before each validation and adds one message per failed check.
	 */
	static ArrayList errorMessages = new ArrayList<>();
	LinearLayout progressLayout;
	DialogFragment confirmDialog;
	DownloadErrorDialog resultDialog;
	DownloadErrorDialog validationDialog;
	Context context;
	/**
	 * The same string tags the TmConnectTask in submitConnect and the cancelAll call in onStop,
	 * which ties this screen's requests to its stop.
	 */
	private final String className = this.getClass().getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect);
		context = this;
		usernameField = findViewById(R.id.user_name_field);
		passwordField = findViewById(R.id.password_field);
		progressLayout = findViewById(R.id.progress_layout);
		
	}
	
	// Subscribe to events 
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(ConnectEvent event) {
		// The progress layout shown by submitConnect is hidden first, whatever the outcome.
		progressLayout.setVisibility(View.GONE);
		int eventStatus = event.status;
		String device = event.device;
		// Status 0 is success; any other status is handed with the device to DownloadErrorDialog.
		if (eventStatus != 0) {
			resultDialog = DownloadErrorDialog.newInstance(eventStatus, device);
			resultDialog.show(getFragmentManager(), "dialog");
		} else {
			Toast.makeText(this, this.getString(R.string.update_connect_succesful), Toast.LENGTH_LONG).show();
			Intent intent = new Intent(this, TMMainActivity.class);
            startActivity(intent);
	    }
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(ErrorEvent event) {
		// The ErrorEvent's contents are not read; the user gets a generic toast.
		progressLayout.setVisibility(View.GONE);
		Toast.makeText(this, this.getString(R.string.update_error), Toast.LENGTH_LONG).show();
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
		// This screen's pending requests are cancelled before unregistering from the bus.
		RequestQueueHolder.getInstance(this).cancelAll(className);
		// Unregister this class
		EventBus.getDefault().unregister(this);
	}

	public void openQuestions(View view) {
		//open questions activity
		Intent intent = new Intent(this, QuestionsActivity.class);
		startActivity(intent);
	}

	public void startConnect(View view) {
		// Offline, nothing is validated and the error list is left as it was.
		if (!OsManager.isNetworkConnected()) {
			Toast.makeText(this, getString(R.string.connection_not_found), Toast.LENGTH_LONG).show();
		} else {

			// initialize error list
			errorMessages.clear();
			String username = usernameField.getText().toString();
			String password = passwordField.getText().toString();
			// validate
			if (username.isEmpty()) {
				errorMessages.add(getResources().getString(R.string.username_missing));

			}

			// Special characters not allowed
			Pattern pattern = Pattern.compile("[<>!$%&()=?\" ]");
			// find() rejects the name if any listed character appears anywhere, so "a b" fails on
			// the space; an empty name passes here but was already reported as missing.
			Matcher matcher = pattern.matcher(username);
			if (matcher.find()) {
				errorMessages.add(getResources().getString(R.string.username_wrong));
			}

			if (password.isEmpty()) {
				errorMessages.add(getResources().getString(R.string.password_missing));

			}

			// Password needs to be four characters
			if (passwordField.getText().length() != 4) {
				errorMessages.add(getResources().getString(R.string.password_wrong));
			}

			// Password may only contain A-Z and numbers
			Pattern patternPassword = Pattern.compile("[A-Z0-9]+");
			// matches() needs the whole text to be uppercase letters or digits, so "ab12" passes
			// the length check but fails here; an empty password fails all three password checks
			// and adds three messages.
			Matcher matcherPassword = patternPassword.matcher(passwordField.getText().toString());
			if (!matcherPassword.matches()) {
				errorMessages.add(getResources().getString(R.string.password_wrong_type));
			}

			// With any message collected, DownloadErrorDialog is shown with status -100 and an
			// empty device, and no request is made.
			if (errorMessages.size() != 0) {
				validationDialog = DownloadErrorDialog.newInstance(-100, "");
				validationDialog.show(getFragmentManager(), "dialog");
			}

			else {
			// ask before connecting
				confirmDialog = SubscriptionDialog.newInstance(2);
				// Nothing is sent here; the request starts in submitConnect.
				confirmDialog.show(getFragmentManager(), "dialog");
			}

		}
	}

	public void onDialogNegativeClick(int selected) {

	}

	/**
	 * Result types -1 and 2 (the account is linked, with a message) open the account screen.
	 */
	public void onDialogPositiveClick(int type) {
		// open the account screen for result types -1 and 2
		switch (type) {

		// Types -1 and 2 fall through to the same branch; any other type leaves the switch with no
		// action.
		case -1:
		case 2:
			Intent intent = new Intent(this, TMMainActivity.class);
			startActivity(intent);
			break;

		}
	}

	public void submitConnect(int selected) {
		// Stays visible until onMessageEvent receives a ConnectEvent or an ErrorEvent.
		progressLayout.setVisibility(View.VISIBLE);
		TmConnectTask task = new TmConnectTask(this, className);
		task.requestLogin(usernameField.getText().toString(), passwordField.getText().toString());
	}

}
