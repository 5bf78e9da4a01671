/*
 * Creates the Volley queue once and shares it; getInstance returns that queue's holder.
 */
package com.garlenor.threeclicks.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's single Volley request queue.
 */
public class RequestManager {

    /**
     * Created lazily on the first getInstance call and never reset.
     */
    private static RequestManager INSTANCE;

    private final RequestQueue mRequestQueue;

    private RequestManager(Context context) {
        // The application context keeps the queue from holding on to the activity passed in.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so that concurrent first calls build one queue; after that the context argument
     * is ignored.
     */
    public static synchronized RequestManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new RequestManager(context);
        }
        return INSTANCE;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}
