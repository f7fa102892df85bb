/*
 * Holds one Volley request queue, created on the first getInstance call and shared by every later
 * caller.
 */
package de.welsatra.leitstellenspiel.v2.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One request queue for the whole app, bound to the application context.
 */
public class VolleySingleton {

    private static VolleySingleton instance;
    private final RequestQueue mRequestQueue;

    private VolleySingleton(Context context) {
        // Using the application context keeps the queue from holding on to an activity that passed
        // itself in.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so that two threads arriving first at the same moment cannot create two queues.
     * After the first call, the context argument is ignored.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}
