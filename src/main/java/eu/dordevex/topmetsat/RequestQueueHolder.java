package eu.dordevex.topmetsat;

import android.content.Context;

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
    private P.o_2 store;
    private Context context;

    private RequestQueueHolder(Context context) {
        this.context=context;
        store = getStore();
    }

    private P.o_2 getStore() {
        if (store == null) {
            // Built from the application context, so the store does not hold on to an activity.
            store = Q.l_2.a(context.getApplicationContext());
        }
        return store;
    }

    void save(P.n_2 r, String key) {
            // The key is set on r before it is stored.
            r.N(key);
            getStore().a(r);
    }


    void remove(String key) {
            if (store != null) {
                store.d(key);
            }
    }



}
