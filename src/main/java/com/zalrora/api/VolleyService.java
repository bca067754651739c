/*
 * Lazily created singleton that sends a JsonObjectRequest on one shared Volley queue. The request
 * can run behind a loader dialog, and the result goes back through VolleyRequestListener. The
 * queue is built on the first post and reused afterward, and the dialog is hidden on either
 * outcome before the listener runs.
 */
package com.zalrora.api;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.zalrora.utils.customLoaderDialog;

import org.json.JSONObject;

/**
 * Sends JSON requests on one Volley queue; the reply's JSONObject, or the error text, goes to the
 * listener with the request code.
 */
public class VolleyService {
    private static VolleyService instance;
    private RequestQueue queue;

    public static VolleyService getInstance() {
        if (instance == null) {
            instance = new VolleyService();
        }
        return instance;
    }

    public void post(Context context, int method, String url, JSONObject params, final VolleyRequestListener listener,
                     final RequestCode requestCode, boolean showLoader) {
        // The loader is made even when showLoader is false, so both callbacks can call hide
        // unconditionally; hide on a never-shown loader does nothing.
        final customLoaderDialog loader = new customLoaderDialog(context);
        if (showLoader) {
            loader.show();
        }
        if (queue == null) {
            // The shared queue outlives any one caller, so it is built from the application
            // context rather than the passed activity.
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        queue.add(new JsonObjectRequest(method, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loader.hide();
                listener.onSuccess(requestCode, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loader.hide();
                // The error reaches the listener only as its string text, not as the VolleyError
                // object.
                listener.onException(requestCode, String.valueOf(error));
            }
        }));
    }
}
