package eu.dordevex.topmetsat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A POST request whose body is the parameter encoding followed by an extra string. Both listeners
 * only log.
 */
public class TmPostRequest extends StringRequest {

  private String body;

  /**
   * Creates a new POST request.
   *
   * @param url URL for the request to go to
   * @param body data appended to the request body
   */
  public TmPostRequest(String url, String body){
    super(Request.Method.POST, url, RESPONSE_LISTENER, ERROR_LISTENER);

    this.body = body;
  }

  /**
   * Returns the encoded parameters followed by the raw body.
   */
  @Override
  public byte[] getBody()
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();

    try
    {
      bos.write(super.getBody());
      // Characters outside ISO-8859-1 are written as '?'.
      bos.write(this.body.getBytes("ISO-8859-1"));
    }
    catch (Exception e)
    {
      // On failure the bytes written so far are still returned.
      e.printStackTrace();
    }

    return bos.toByteArray();
  }

  /**
   * Returns a collection of parameters.
   */

  @Override
  protected Map getParams()
  {
    // Values are read from MainActivity each time this is called, not when the request is built.
    MainActivity.log(this,5,10,"called");
    Map parameters = new HashMap();

    parameters.put("p0", "YOUR_APP_KEY");
    parameters.put("p1", MainActivity.getUserName());
    parameters.put("p2", MainActivity.getSecKey());
    parameters.put("p3", MainActivity.getDeviceName());
    parameters.put("p4", MainActivity.androidVersionString);
    parameters.put("p5", MainActivity.appVersion);

    return parameters;
  }

  //create response listeners
  static final Response.Listener RESPONSE_LISTENER = new Response.Listener() {
    @Override
    public void onResponse(Object response) {
      handleResponse((String)response);
    }

    public void handleResponse(String response) {
      MainActivity.log(this,5,10,"response = " + response);
    }
  };

  static final Response.ErrorListener ERROR_LISTENER = new Response.ErrorListener() {
    @Override
    public void onErrorResponse(VolleyError error) {
      MainActivity.log(this, 5, 10, "error = " + error);
    }
  };
}
