package com.veldanex.schoolworld.net;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class RESTClient {
    /** One queue, with its worker threads, serves every request of the app. */
    private static RequestQueue queue;

    private static RequestQueue queue(Context context) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return queue;
    }

    public static void doPostRequest(Context context, String url, Map<String, String> params, final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener) {
        RESTRequest jsonObjReq = new RESTRequest(Request.Method.POST, url, params,
                responseListener, errorListener);
        // 75000 ms socket timeout with zero retries, so a failed or slow POST is reported once
        // instead of being sent again.
        final int socketTimeout = 75000;//75 second time out
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        // Caching is off so every POST reaches the server.
        jsonObjReq.setShouldCache(false);
        queue(context).add(jsonObjReq);
    }

    public static void doPostRequestWithAttachments(Context context, String url, Map<String, String> params, ArrayList<Map<String, Object>> files, final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener) {
        // RESTRequest sends the files as multipart and parses the reply into JSON; a body that is
        // not a JSON object is reported through errorListener.
        RESTRequest jsonObjReq = new RESTRequest(Request.Method.POST, url, params, files,
                responseListener, errorListener);
        // Same policy as doPostRequest: 75 s timeout and no retries, which keeps an upload from
        // being sent twice.
        final int socketTimeout = 75000;//75 second time out
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        jsonObjReq.setShouldCache(false);
        queue(context).add(jsonObjReq);
    }
}
