/*
 * Builds a confirmation dialog whose icon, texts and button actions depend on an integer type,
 * which newInstance stores in the fragment arguments. Type 1 sends both buttons to MainActivity
 * and type 2 to TMConnectActivity, so each type must be shown from that activity or the cast
 * fails. Type 3 only sets its texts, and its buttons run no action of their own.
 */
package app.forecast.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import eu.dordevex.topmetsat.MainActivity;
import eu.dordevex.topmetsat.R;
import eu.dordevex.topmetsat.TMConnectActivity;

public class SubscriptionDialog extends DialogFragment {
  int dialogIcon;
  int dialogTitle;
  int dialogMessage;
  int positiveButton;
  int negativeButton;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Relies on newInstance having filled the arguments.
    final int type = getArguments().getInt("type");

    // Types outside 1 to 3 leave all five resource fields at their default 0.
    switch (type) {
      case 1: {
        dialogIcon = R.drawable.ic_checked;
        dialogTitle = R.string.link_subscription_title;
        dialogMessage = R.string.link_subscription_message;
        positiveButton = R.string.link_subscription_yes;
        negativeButton = R.string.link_subscription_no;
        break;
      }

      case 2: {
        dialogIcon = R.drawable.ic_checked;
        dialogTitle = R.string.connect_confirm_title;
        dialogMessage = R.string.connect_confirm_message;
        positiveButton = R.string.connect_confirm_yes;
        negativeButton = R.string.connect_confirm_no;
        break;
      }

      case 3: {
        dialogIcon = R.drawable.ic_checked;
        dialogTitle = R.string.battery_title;
        dialogMessage = R.string.battery_message;
        positiveButton = R.string.battery_ok;
        negativeButton = R.string.battery_no;
        break;
      }
    }

		return new AlertDialog.Builder(getActivity())
      .setIcon(dialogIcon)
      .setTitle(dialogTitle)
      .setMessage(dialogMessage)
      .setPositiveButton(
        positiveButton,
        new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
            // type is final so both listeners can capture it. Each branch casts the hosting
            // activity to the class that owns the callback.
            switch (type) {
              case 1: {
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.onDialogButtonClicked(type);
                break;
              }

              case 2: {
                TMConnectActivity activity = (TMConnectActivity) getActivity();
                activity.submitConnect(type);
                break;
              }
            }
					}
				}
      )
      .setNegativeButton(
        negativeButton,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (type) {
              case 1: {
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.onDialogNegativeClick(type);
                break;
              }

              case 2: {
                TMConnectActivity activity = (TMConnectActivity) getActivity();
                activity.onDialogNegativeClick(type);
                break;
              }

            }
            
          }
        }
      )
      .create();
	}

	/**
	 * Keeping type in the arguments bundle lets the framework rebuild the fragment with the same
	 * type.
	 */
	public static SubscriptionDialog newInstance(int type) {
		SubscriptionDialog sd = new SubscriptionDialog();
		Bundle args = new Bundle();
		args.putInt("type", type);
		sd.setArguments(args);
		return sd;
	}

}
