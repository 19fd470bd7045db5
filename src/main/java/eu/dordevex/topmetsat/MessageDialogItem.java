/*
 * Turns a JSON message description into a three-button dialog and keeps all such messages in a
 * static list. The constructor copies the fields from the JSON object, and addMessage appends an
 * item and records its position in index. The dialog's OK button opens the message link. The
 * neutral button hides the item and appends its id to a JSON array of overruled ids stored in the
 * app preferences.
 */
package eu.dordevex.topmetsat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDialogItem {

    /**
     * Shared by all messages and kept in insertion order; it is a raw list, so getMessages casts
     * the returned array.
     */
    public static ArrayList messages = new ArrayList();

    private String id = "";
    private int priority = 0;
    private String link = "";
    private String header = "Header";
    private String body = "message text";
    private String btn_cancel = "negative button";
    private String btn_ok = "positive button";
    private String btn_neutral = "neutral button";

    private boolean visible = true;
    public int index = 0;

    /**
     * The fields are read in order; the first missing or mistyped key throws, the error is
     * printed, and that field and every later one keep their defaults, so id stays empty if the id
     * key is missing.
     */
    public MessageDialogItem(JSONObject jsonObject) {
        try {
            id = jsonObject.getString("id");
            priority = jsonObject.getInt("prio");
            link = jsonObject.getString("link");
            header = jsonObject.getString("header");
            body = jsonObject.getString("body");
            btn_cancel = jsonObject.getString("btn_cancel");
            btn_ok = jsonObject.getString("btn_ok");
            // The neutral button text comes from btn_not_again because that button marks the
            // message as overruled.
            btn_neutral = jsonObject.getString("btn_not_again");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static void addMessage(MessageDialogItem messageDialogItem) {

        // index is the position the item takes, set before the add.
        messageDialogItem.index = messages.size();

        MainActivity.log(messageDialogItem, 5, 5, "added to static List:" + messageDialogItem.getHeader());
        messages.add(messageDialogItem);


    }

    /**
     * The stored array is read, extended and written back, and a missing entry starts a new array;
     * the id is appended even if it is already there. apply writes the preference asynchronously.
     */
    private void saveOverruled() {
        visible = false;

        JSONArray overruledMessagesJarr = null;
        try {

            String overruledMessagesJstr = MainActivity.appPrefs.getString(MainActivity.overruledMessagesKey, null);

            MainActivity.log(this, 5, 10, "overruledMessagesJstr (before)) = " + overruledMessagesJstr);

            if (overruledMessagesJstr == null)
                overruledMessagesJarr = new JSONArray();
            else
                overruledMessagesJarr = new JSONArray(overruledMessagesJstr);

            overruledMessagesJarr.put(id);

            overruledMessagesJstr = overruledMessagesJarr.toString();

            SharedPreferences.Editor editor = MainActivity.appPrefs.edit();
            MainActivity.log(this, 5, 10, "overruledMessagesJstr (after) = " + overruledMessagesJstr);
            editor.putString(MainActivity.overruledMessagesKey, overruledMessagesJstr);
            editor.apply();


        } catch (JSONException e) {
            e.printStackTrace();

        }

    }

    public static MessageDialogItem[] getMessages() {
        // Returns a new array in insertion order; changing the array leaves the list as it is.
        return (MessageDialogItem[]) messages.toArray(new MessageDialogItem[0]);
    }

    private void openLink() {

        Uri uri = Uri.parse(link);

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // started from the application context
        // A link that no app can open throws here; the error is only printed.
        try {
            MyGlobalState.getAppContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public String getHeader() {
        return header;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * OK opens the link and closes the dialog, the negative button only closes it, and the neutral
     * button records the id as overruled before closing.
     */
    public void show(Context context) {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle(header);
        builder.setMessage(body);
        // Pressing back dismisses the dialog without running any button handler.
        builder.setCancelable(true);

        builder.setPositiveButton(btn_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openLink();
                        dialog.cancel();
                    }
                });
        builder.setNegativeButton(btn_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.setNeutralButton(btn_neutral,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        saveOverruled();
                        dialog.cancel();
                    }
                });

        // Create the AlertDialog object and show it
        builder.create().show();
    }
}
