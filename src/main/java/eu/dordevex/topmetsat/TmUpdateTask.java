/*
 * Re-checks the stored subscription by sending the saved user name and auth code from the default
 * preferences to the same authentication endpoint. It updates preferences and purchased regions
 * from the response headers, then posts an UpdateEvent or UpdateErrorEvent on the default
 * EventBus. requestUpdate reads the credentials once, when called, and getParams sends those
 * captured values. Volley runs parseNetworkResponse before the listener, so the preferences are
 * written before any event is posted. The header fields are static and shared by every instance.
 */
package eu.dordevex.topmetsat;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import app.forecast.core.Subscription;

class TmUpdateTask {
  private static String description; // bb_descr
  private static String secKey; // bb_seckey
  private static String status; // bb_status
  private static String username; // bb_username
  private static String regions; // bb_regions
  /**
   * Starts at -1 and keeps the last parsed code across requests.
   */
  private static int statusCode = -1; // bbStatus
  private static String[] regionList;
  private static int responseCode;
  private static char[] HEADER_CHARS = {'Y','O','U','R','_','A','P','P','_','K','E','Y'};
  private static String HEADER_KEY = String.valueOf(HEADER_CHARS);
  private static String manufacturer = Build.MANUFACTURER;
  private static String model = Build.MODEL;
  private static String osVersion = "Android " + android.os.Build.VERSION.RELEASE;

  private Context context;
  private String tag;
  private final EventBus eventBus;

  TmUpdateTask(Context context, String tag) {
    this.context = context;
    this.tag = tag;
    eventBus = EventBus.getDefault();
  }

  /**
   * With no saved credentials, both values are empty strings and are sent as such.
   */
  void requestUpdate() {
    MainActivity.log(this,5,9,"TM updateRequest");
    final String tmUser = MainActivity.defaultPrefs.getString(MainActivity.subscriptionUserNameKey, "");
    final String tmPwd = MainActivity.defaultPrefs.getString(MainActivity.subscriptionAuthCodeKey, "");

    StringRequest tmUpdateRequest = new StringRequest(1, // POST
        "https://satellite-service.example:9797/iap/tmauth",
        new Response.Listener() {
          @Override
          public void onResponse(Object response) {
            handleResponse((String) response);
          }

          public void handleResponse(String response) {
            // Carries no data; the outcome exists only in the preferences written during parsing.
            eventBus.post(new UpdateEvent());
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            eventBus.post(new UpdateErrorEvent(error));
          }
        }) {
      @Override
      protected Response parseNetworkResponse(NetworkResponse response) {
        MainActivity.log(this,5,9,"Response");
        try {
          responseCode = response.statusCode;
          Map<String, String> responseHeaders = response.headers;

          // Unlike the login request, bb_device is not read here.
          if (responseCode == HttpURLConnection.HTTP_OK) { // 200

            description = responseHeaders.get("bb_descr");
            secKey = responseHeaders.get("bb_seckey");
            status = responseHeaders.get("bb_status");
            username = responseHeaders.get("bb_username");
            regions = responseHeaders.get("bb_regions");

            // A missing or non-numeric bb_status, or a missing bb_regions on the next line, throws
            // into the catch, so no preference is changed and the error listener runs.
            statusCode = Integer.parseInt(status);

            regionList = regions.split(",");
          }

          else { // 404
            statusCode = 404;
          }

          SharedPreferences.Editor editor = MainActivity.defaultPrefs.edit();

          MainActivity.log(this,5,9,"bbStatus" + statusCode);
          // Code 0 also marks the regions purchased and leaves the stored message as it was; codes
          // 4, 5 and 6 unlink and reset name and code to "-"; codes 1 and 3 fall to the
          // server-error message.
          switch (statusCode) {
            case 0:
              boolean active0 = true; // active
              editor.putString(MainActivity.subscriptionUserNameKey, username);
              editor.putString(MainActivity.subscriptionAuthCodeKey, secKey);
              editor.putBoolean(MainActivity.subscriptionLinkedKey, active0);
              editor.putStringSet(MainActivity.subscriptionValidRegionsKey, new LinkedHashSet<>(Arrays.asList(regionList)));
              // Only code 0 touches Subscription, marking every listed region purchased with
              // active set to true.
              Subscription.markPurchased(regionList, active0);
              break;

            case -1:
              editor.putString(MainActivity.subscriptionUserNameKey, username);
              editor.putString(MainActivity.subscriptionAuthCodeKey, secKey);
              editor.putBoolean(MainActivity.subscriptionLinkedKey, true);
              editor.putStringSet(MainActivity.subscriptionValidRegionsKey, null);
              editor.putString(MainActivity.subscriptionErrorKey, context.getString(R.string.TmNoConnect));
              break;
            case 2:
              editor.putString(MainActivity.subscriptionUserNameKey, username);
              editor.putString(MainActivity.subscriptionAuthCodeKey, secKey);
              editor.putBoolean(MainActivity.subscriptionLinkedKey, true);
              editor.putStringSet(MainActivity.subscriptionValidRegionsKey, null);
              editor.putString(MainActivity.subscriptionErrorKey, context.getString(R.string.TmNotConnect));
              break;
            case 5:
              // Unlinking stores "-" rather than removing the keys, so a later update sends "-" as
              // p1 and p2.
              editor.putString(MainActivity.subscriptionUserNameKey, "-");
              editor.putString(MainActivity.subscriptionAuthCodeKey, "-");
              editor.putBoolean(MainActivity.subscriptionLinkedKey, false);
              editor.putStringSet(MainActivity.subscriptionValidRegionsKey, null);
              editor.putString(MainActivity.subscriptionErrorKey, context.getString(R.string.TmServerDown));
              break;
            case 6:
              editor.putString(MainActivity.subscriptionUserNameKey, "-");
              editor.putString(MainActivity.subscriptionAuthCodeKey, "-");
              editor.putBoolean(MainActivity.subscriptionLinkedKey, false);
              editor.putStringSet(MainActivity.subscriptionValidRegionsKey, null);
              editor.putString(MainActivity.subscriptionErrorKey, context.getString(R.string.TmConnectSubs));
              break;
            case 4:
              editor.putString(MainActivity.subscriptionUserNameKey, "-");
              editor.putString(MainActivity.subscriptionAuthCodeKey, "-");
              editor.putBoolean(MainActivity.subscriptionLinkedKey, false);
              editor.putStringSet(MainActivity.subscriptionValidRegionsKey, null);
              editor.putString(MainActivity.subscriptionErrorKey, context.getString(R.string.TmWrongCredentials));
              break;
            default:
              editor.putString(MainActivity.subscriptionErrorKey, context.getString(R.string.TmServerError));
          }

          // Codes -1, 0, 1, 2, 4, 5 and 6 set the flag. For example, bb_status 1 stores the
          // server-error message yet still marks the update done, while 3 or a non-200 reply (404)
          // store the message without the flag.
          if ((statusCode == -1) || (statusCode == 0) || (statusCode == 1) ||
              (statusCode == 2) || (statusCode == 4) || (statusCode == 5) ||
              (statusCode == 6)) {
            editor.putBoolean(MainActivity.subscriptionUpdateDoneKey, true);
          }

          // Edits are applied for every code, as in the connect task.
          editor.apply();

          Log.d("TmUpdateRequest", description + " " + username + " " + regions + " " + statusCode);


          // The listener gets this fixed string, not the server body.
          return Response.success("test", HttpHeaderParser.parseCacheHeaders(response));
        }
        catch (Exception e) {
          // A parse failure skips editor.apply, so no change from this response is saved.
          Log.d(">>>>>>>>>>>", e.toString());
          return Response.error(new ParseError(e));
        }

      }

      @Override
      protected Map getParams() {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("p0", HEADER_KEY);
        parameters.put("p1", tmUser);
        parameters.put("p2", tmPwd);
        parameters.put("p3", manufacturer);
        parameters.put("p4", model);
        parameters.put("p5", osVersion);
        parameters.put("p6", model);
        parameters.put("p7", "1");
        parameters.put("p8", context.getString(R.string.tMTM));
        parameters.put("p9", MainActivity.appVersion);

        return parameters;
      }
    };

    // Queued under the caller's tag; all results arrive through the event bus.
    RequestQueueHolder.getInstance(context).add(tmUpdateRequest, tag);

  }
}
