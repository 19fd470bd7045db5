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
    private RequestQueue store;
    private Context context;

    private RequestQueueHolder(Context context) {
        this.context=context;
        store = getStore();
    }

    private RequestQueue getStore() {
        if (store == null) {
            // Built from the application context, so the store does not hold on to an activity.
            store = Volley.newRequestQueue(context.getApplicationContext());
        }
        return store;
    }

    void save(Request r, String key) {
            // The key is set on r before it is stored.
            r.setTag(key);
            getStore().add(r);
    }


    void remove(String key) {
            if (store != null) {
                store.cancelAll(key);
            }
    }



}
