package com.garlenor.threeclicks.network;

import android.app.Activity;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garlenor.threeclicks.R;

/**
 * Tells the user with a toast that a request to the server failed.
 */
public class NetworkErrorsHandler implements Response.ErrorListener {

    private final Activity mActivity;

    public NetworkErrorsHandler(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Toast.makeText(mActivity, R.string.network_error, Toast.LENGTH_SHORT).show();
    }
}
