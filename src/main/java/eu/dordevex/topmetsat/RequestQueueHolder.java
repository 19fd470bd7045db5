package eu.dordevex.topmetsat;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

class RequestQueueHolder {
    private static RequestQueueHolder sInstance;

    /**
     * Lazily created and synchronized so only one instance exists; later calls ignore their
     * context argument.
     */
    static synchronized RequestQueueHolder getInstance(Context context){
        if(sInstance==null){
            sInstance = new RequestQueueHolder(context);
        }
        return sInstance;
    }
    private RequestQueue requestQueue;
    private Context context;

    private RequestQueueHolder(Context context) {
        this.context=context;
        requestQueue = getRequestQueue();
    }

    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built from the application context, so the queue does not hold on to an activity.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    void add(Request r, String tag) {
            // The tag is set on r before it is queued.
            r.setTag(tag);
            getRequestQueue().add(r);
    }


    void cancelAll(String tag) {
            if (requestQueue != null) {
                requestQueue.cancelAll(tag);
            }
    }



}
