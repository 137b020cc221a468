/*
 * Wraps Volley to send a multipart POST upload, a form POST or a GET, and turns each reply into
 * listener callbacks. Each call first fires onFetchStart, then builds a request and queues it
 * through the shared VolleySingleton. Replies go to onSuccess, which parses JSON and calls
 * onFetchComplete or onFetchFailure. Failures go to onError, which reduces them to a message
 * string. postRequest and readText store url and params in fields, and onSuccess logs whatever the
 * latest call stored. A progress dialog is shown and dismissed separately by the caller.
 */
package tk.obmeza.funnyjokesstory;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.widget.ProgressBar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds at most one dialog and the url and params of its last post or read.
 */
public class VolleyRequest {

    public static final String STORY_READ = "http://203.0.113.10/Jokes/index.php/";
    /**
     * Starting socket timeout in milliseconds for form posts and reads.
     */
    private static final int TIME_OUT = 2000;
    private static final int MAX_RETRIES = 4;
    private static final String TAG = VolleyRequest.class.getSimpleName();
    /**
     * Volley grows the timeout by itself times this factor on each retry, so 2000 ms becomes 6000,
     * 18000, 54000 and then 162000 across the four retries.
     */
    private static final float BACKOFF_MULT = 2f;
    private String url;
    private Map<String, String> params;
    private ProgressDialog dialog;

    /**
     * The url is built in a local variable, so it is neither stored nor logged by onSuccess.
     */
    public void uploadData(Context context, String method, final Map<String, String> params,
                           final Map<String, VolleyMultipartRequest.DataPart> data, final VolleyListener listener, String baseUrl) {
        if (listener != null) {
            listener.onFetchStart();
            Log.d(TAG, "onFetchStart");
        }
        String url = baseUrl + method;
        Log.d(TAG, url);
        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, url,
                response -> onSuccess(listener, new String(response.data)), error -> onError(listener, error)) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                return data;
            }
        };
        // Allows one retry with multiplier 1, so the second attempt waits 10000 + 10000 = 20000
        // ms.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));
        // Unlike the other two requests, this one may be stored in Volley's cache.
        VolleySingleton.getInstance(context).addToRequest(multipartRequest.setShouldCache(true));

    }

    public void postRequest(Context context, String method, final Map<String, String> params, final VolleyListener listener, String baseUrl) {
        if (listener != null) {
            listener.onFetchStart();
        }
        // The url and params are stored so onSuccess can log them when the reply arrives.
        this.url = baseUrl + method;
        this.params = params;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> onSuccess(listener, response), error -> onError(listener, error)) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(TIME_OUT,
                MAX_RETRIES, BACKOFF_MULT));
        VolleySingleton.getInstance(context).addToRequest(stringRequest.setShouldCache(false));
    }

    public void readText(Context context, String url, final VolleyListener listener) {
        if (listener != null) {
            listener.onFetchStart();
        }
        // params is left as the last post set it, so onSuccess may log those too.
        this.url = url;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> onSuccess(listener, response), error -> onError(listener, error)) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String utf8String = new String(response.data, "UTF-8");
                    return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // This ParseError reaches onError, which has no body to read and so reports
                    // the generic message.
                    return Response.error(new ParseError(e));
                }
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(TIME_OUT,
                MAX_RETRIES, BACKOFF_MULT));
        VolleySingleton.getInstance(context).addToRequest(stringRequest.setShouldCache(false));
    }

    /**
     * A reply that is not a JSON object ends in onFetchFailure with the parser's message and goes
     * no further.
     */
    private void onSuccess(VolleyListener listener, String response) {
        if (url != null) {
            Log.d(TAG, url);
        }
        if (params != null) {
            Log.d(TAG, params.toString());
        }
        Log.d(TAG, response);
        JSONObject json;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onFetchFailure(e.getLocalizedMessage());
            }
            return;
        }
        if (listener != null) {
            try {
                // Responses wrapped in "result" carry a success flag and an error message
                if (!json.isNull("result")) {
                    JSONObject result = json.getJSONObject("result");
                    if (result.getBoolean("success")) {
                        listener.onFetchComplete(result);
                    } else {
                        listener.onFetchFailure(result.getString("error"));
                    }
                } else {
                    listener.onFetchComplete(json);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                listener.onFetchFailure(e.getLocalizedMessage());
            }
        }
    }

    /**
     * Sets the failure text in this order: a fixed text for no connection, then the "error" field
     * of a JSON body, then the raw body, then a generic text.
     */
    private void onError(VolleyListener listener, VolleyError volleyError) {
        if (volleyError instanceof NoConnectionError) {
            if (listener != null) {
                listener.onFetchFailure("Network connectivity Problem");
            }
        } else {
            if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                VolleyError error = new VolleyError(new String(volleyError.networkResponse.data));
                String message = "";

                // A body that is not JSON is ignored here and leaves message empty.
                try {
                    JSONObject errorObject = new JSONObject(error.getMessage());
                    if (errorObject.has("error")) {
                        message = errorObject.getString("error");
                    }
                } catch (JSONException e) {

                }
                // An absent or empty "error" value falls back to the whole body text.
                if (message.isEmpty()) {
                    message = error.getMessage();
                }
                if (listener != null) {
                    listener.onFetchFailure(message);
                }
            } else if (listener != null) {
                listener.onFetchFailure("Something went wrong. Please try again later.");
            }
        }
    }

    public void showProgressDialog(Activity activity) {
        // Indeterminate and not cancelable by the user; the default content is then replaced by a
        // bare spinner on a transparent background.
        dialog = ProgressDialog.show(activity, null,
                null, true, false);
        ProgressBar progressBar = new ProgressBar(activity);
        dialog.setContentView(progressBar);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Dismisses only the latest dialog this object showed, and does nothing if none is showing.
     */
    public void cancelProgressDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
