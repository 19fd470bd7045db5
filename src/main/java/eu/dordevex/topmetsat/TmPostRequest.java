package eu.dordevex.topmetsat;

import P.u_2;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A POST request whose body is the parameter encoding followed by an extra string. Both listeners
 * only log.
 */
public class TmPostRequest extends Q.k_2 {

  private String body;

  /**
   * Creates a new POST request.
   *
   * @param url URL for the request to go to
   * @param body data appended to the request body
   */
  public TmPostRequest(String url, String body){
    super(1, url, RESPONSE_LISTENER, ERROR_LISTENER);

    this.body = body;
  }

  /**
   * Returns the encoded parameters followed by the raw body.
   */
  @Override
  public byte[] j()
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();

    try
    {
      bos.write(super.j());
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
  protected Map p()
  {
    // Values are read from MainActivity each time this is called, not when the request is built.
    MainActivity.log(this,5,10,"called");
    Map parameters = new HashMap();

    parameters.put("p0", "YOUR_APP_KEY");
    parameters.put("p1", MainActivity.getUserName());
    parameters.put("p2", MainActivity.getSecKey());
    parameters.put("p3", MainActivity.getDeviceName());
    parameters.put("p4", MainActivity.requestInfo);
    parameters.put("p5", MainActivity.requestDetail);

    return parameters;
  }

  //create response listeners
  static final P.p_2.b_2 RESPONSE_LISTENER = new P.p_2.b_2() {
    @Override
    public void a(Object response) {
      handleResponse((String)response);
    }

    public void handleResponse(String response) {
      MainActivity.log(this,5,10,"response = " + response);
    }
  };

  static final P.p_2.a_2 ERROR_LISTENER = new P.p_2.a_2() {
    @Override
    public void a(u_2 error) {
      MainActivity.log(this, 5, 10, "error = " + error);
    }
  };
}
