/*
 * Sends a login POST through the shared Volley queue and reads the outcome from the response
 * headers. It stores the subscription result in the app's default preferences, then posts a
 * ConnectEvent or ErrorEvent on the default EventBus. requestLogin builds and queues the request.
 * Volley calls parseNetworkResponse first, which fills the static fields and writes the
 * preferences. On success the listener then posts the statusCode and device just parsed. The
 * header fields are static, so every instance shares them, and they keep the previous response's
 * values until overwritten.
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

class TmConnectTask {
  private Context context;
  private String tag;
  private final EventBus eventBus;

  /**
   * Static so the success listener, which runs after parsing, can read what parseNetworkResponse
   * stored for this response.
   */
  private static String status; // response header bb_status
  private static String username; // bb_username
  private static String secKey; // bb_seckey
  private static String regions; // bb_regions
  private static String device; // bb_device
  private static String description; // bb_descr
  private static String[] regionList;
  // values above are received as response headers

  private static char[] HEADER_CHARS = {'Y','O','U','R','_','A','P','P','_','K','E','Y'};
  /**
   * Joined once from the character array and sent as parameter p0.
   */
  private static String HEADER_KEY = String.valueOf(HEADER_CHARS);

  private static String manufacturer = Build.MANUFACTURER;
  private static String model = Build.MODEL;
  private static String osVersion = "Android " + android.os.Build.VERSION.RELEASE;
  private static int statusCode = -1; // bbStatus
  private static int responseCode; // 200, 404 etc.


  TmConnectTask(Context context, String tag)  {
    this.context = context;
    this.tag = tag;
    eventBus = EventBus.getDefault();
  }

  /**
   * tmUser and tmPwd are captured by getParams and sent as p1 and p2; the result is reported only
   * through the event bus.
   */
  void requestLogin(final String tmUser, final String tmPwd) {

    StringRequest tmConnectRequest = new StringRequest(1, // POST
        "https://satellite-service.example:9797/iap/tmauth",
        new Response.Listener() {
          @Override
          public void onResponse(Object response) {
            handleResponse((String) response);
          }

          public void handleResponse(String response) {
            // Ignores the body, which parsing always sets to "test"; on a non-200 reply device is
            // not reread and still holds the previous response's value.
            eventBus.post(new ConnectEvent(statusCode, device));
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            eventBus.post(new ErrorEvent(error));
          }
        }) {
      @Override
      protected Response parseNetworkResponse(NetworkResponse response) {
        try {
          responseCode = response.statusCode;
          Map<String, String> responseHeaders = response.headers;

          // bbStatus is via response header
          if (responseCode == HttpURLConnection.HTTP_OK) { // 200
            status = responseHeaders.get("bb_status"); // -> statusCode
            username = responseHeaders.get("bb_username");
            secKey = responseHeaders.get("bb_seckey");
            regions = responseHeaders.get("bb_regions");
            device = responseHeaders.get("bb_device");
            description = responseHeaders.get("bb_descr");

            // A missing or non-numeric bb_status makes parseInt throw, and a missing bb_regions
            // makes split throw; either goes to the catch, so nothing is written and the error
            // listener runs.
            statusCode = Integer.parseInt(status);
            // Example: bb_regions "A,B" gives {"A","B"}, later saved as an insertion-ordered set.
            regionList = regions.split(",");
          } else { // 404
            statusCode = 404;
          }
          SharedPreferences.Editor editor = MainActivity.defaultPrefs.edit();

          // Code 0 saves credentials, links, stores the regions and sets the message to "-"; codes
          // 2 and -1 save credentials and link but clear the regions; all other codes only store a
          // message.
          switch (statusCode) {
            case 0:
              editor.putString(MainActivity.subscriptionUserNameKey, username);
              editor.putString(MainActivity.subscriptionAuthCodeKey, secKey);
              editor.putBoolean(MainActivity.subscriptionLinkedKey, true);
              editor.putStringSet(MainActivity.subscriptionValidRegionsKey, new LinkedHashSet<>(Arrays.asList(regionList)));
              editor.putString(MainActivity.subscriptionErrorKey, "-");
              break;
            case 1:
              editor.putString(MainActivity.subscriptionErrorKey, context.getString(R.string.TmNotPaid));
              break;
            case 2:
              editor.putString(MainActivity.subscriptionUserNameKey, username);
              editor.putString(MainActivity.subscriptionAuthCodeKey, secKey);
              editor.putBoolean(MainActivity.subscriptionLinkedKey, true);
              editor.putStringSet(MainActivity.subscriptionValidRegionsKey, null);
              editor.putString(MainActivity.subscriptionErrorKey, context.getString(R.string.TmNotConnect));
              break;
            case 3:
              editor.putString(MainActivity.subscriptionErrorKey, context.getString(R.string.TmLatestVersion));
              break;
            case 4:
              editor.putString(MainActivity.subscriptionErrorKey, context.getString(R.string.TmWrongCredentials));
              break;
            case 6:
              editor.putString(MainActivity.subscriptionErrorKey, context.getString(R.string.TmConnectSubs));
              break;
            case -1:
              editor.putString(MainActivity.subscriptionUserNameKey, username);
              editor.putString(MainActivity.subscriptionAuthCodeKey, secKey);
              editor.putBoolean(MainActivity.subscriptionLinkedKey, true);
              editor.putStringSet(MainActivity.subscriptionValidRegionsKey, null);
              editor.putString(MainActivity.subscriptionErrorKey, context.getString(R.string.TmNoConnect));
              break;
            default:
              editor.putString(MainActivity.subscriptionErrorKey, context.getString(R.string.TmServerError));
          }

          // Only codes -1, 0 and 2 flag a change; the message set above is saved for every code.
          if ((statusCode == -1) || (statusCode == 0) || (statusCode == 2)){
            editor.putBoolean(MainActivity.subscriptionUpdateDoneKey, true);
          }
          // apply updates the in-memory preferences at once and writes to disk in the background.
          editor.apply();

          Log.d("TMConnectRequest", status + " " + username + " " + regions + " " + device + " " + description);

          // The listener receives this fixed string, not the server body.
          return Response.success("test", HttpHeaderParser.parseCacheHeaders(response));
        }
        catch (Exception e) {
          // Any exception in parsing becomes a ParseError delivered to the error listener.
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
        parameters.put("p7", "0");
        parameters.put("p8", context.getString(R.string.tMTM));
        parameters.put("p9", MainActivity.appVersion);

        return parameters;
      }
    };

    RequestQueueHolder.getInstance(context).add(tmConnectRequest, tag);

  }
}
