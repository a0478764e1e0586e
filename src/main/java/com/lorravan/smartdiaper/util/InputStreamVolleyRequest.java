/*
 * Builds a Volley request that hands the raw response body to a listener and leaves the response
 * headers in a public field. Volley calls parseNetworkResponse on a worker thread and
 * deliverResponse on the main thread, which passes the bytes to the listener. The map given to the
 * constructor is returned from getParams, which Volley's default body encoding uses for POST and
 * PUT requests.
 */
package com.lorravan.smartdiaper.util;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the response body as raw bytes and records the response headers.
 */
public class InputStreamVolleyRequest extends Request<byte[]> {

    /**
     * Null until a response has been parsed by the override below.
     */
    public Map<String, String> responseHeaders;
    private final Response.Listener<byte[]> listener;
    private Map<String, String> headers;

    public InputStreamVolleyRequest(int method, String url, Response.Listener<byte[]> listener,
                            Response.ErrorListener errorListener, HashMap<String, String> headers) {
        super(method, url, errorListener);
        // With caching off, every call goes to the network and the byte body is never served from
        // Volley's cache.
        this.setShouldCache(false);
        this.listener = listener;
        this.headers = headers;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse networkResponse) {
        // Initialise local responseHeaders map with response headers received
        responseHeaders = networkResponse.headers;

        // Pass the response data here
        return Response.success(networkResponse.data, HttpHeaderParser.parseCacheHeaders(networkResponse));
    }

    @Override
    protected void deliverResponse(byte[] arg0) {
        // Pass result to Listener.
        listener.onResponse(arg0);
    }

    @Override
    protected Map<String, String> getParams() {
        // Returned exactly as passed to the constructor, including null.
        return headers;

    }


}
