/*
 * Shows an error or warning alert chosen by an integer type and reports the type back to the host
 * activity when the user taps OK. newInstance stores the type and a device string as fragment
 * arguments. onCreateDialog reads them, picks a title and message for the type, and builds an
 * AlertDialog with a single positive button. The fields are filled only inside onCreateDialog, so
 * they hold nothing before the dialog is created.
 */
package eu.dordevex.topmetsat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

public class DownloadErrorDialog extends DialogFragment {

    int iconRes;
    int titleRes;
    String message;
    int positiveButtonRes;

    /**
     * The arguments go in a Bundle so the framework can restore them when it recreates the
     * fragment; bbDevice is only used for type 1.
     */
    public static DownloadErrorDialog newInstance(int type, String bbDevice) {

        DownloadErrorDialog f = new DownloadErrorDialog();

        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("bbDevice", bbDevice);
        f.setArguments(args);
        return f;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        // final because the click listener below reads it after this method returns.
        final int type = getArguments().getInt("type");
        String bbDevice = getArguments().getString("bbDevice");

        iconRes = R.drawable.error_dialog_icon_background;
        positiveButtonRes = R.string.ok;

        // Known types are -1 and 2 for account errors, 1, 3, 4 and 6 for download errors, and -100
        // for the warning list; any other value shows the generic download error text.
        switch (type) {
            case -1:
                titleRes = R.string.account_error_title;
                message = getResources().getString(R.string.account_no_connect);
                break;
            case 2:
                titleRes = R.string.account_error_title;
                message = getResources().getString(R.string.account_not_connected);
                break;
            case 1:
                titleRes = R.string.dialog_title_download_error;
                // bbDevice fills the format specifiers in the download_error string.
                message = String.format(getResources().getString(R.string.download_error), bbDevice);

                break;
            case 4:
                titleRes = R.string.dialog_title_download_error;
                message = getResources().getString(R.string.image_not_in_storage);
                break;

            case 3:
                titleRes = R.string.dialog_title_download_error;
                message = getResources().getString(R.string.image_has_no_download_thread);
                break;
            case 6:
                titleRes = R.string.dialog_title_download_error;
                message = getResources().getString(R.string.max_number_of_downloads_exceeded);
                break;
            case -100:
                titleRes = R.string.warnings;
                // Each collected message takes its own line.
                message = TextUtils.join("\n", TMConnectActivity.errorMessages);
                break;
            default:
                titleRes = R.string.dialog_title_download_error;
                message = getResources().getString(R.string.dialog_content_unknown_download_error);

        }
        // Build the dialog and set up the button click handler

        return new AlertDialog.Builder(getActivity())
                .setIcon(iconRes)
                .setTitle(titleRes)
                .setMessage(message)
                .setPositiveButton(positiveButtonRes,

                        new DialogInterface.OnClickListener() {
                            // The host activity must be a TMConnectActivity or the cast throws;
                            // the type is passed back so the host can react to the specific error.
                            public void onClick(DialogInterface dialog, int whichButton) {


                                /* User clicked OK so do some stuff */
                                ((TMConnectActivity) getActivity()).onDialogPositiveClick(type);

                            }
                        }

                )
                .create();
    }

}
