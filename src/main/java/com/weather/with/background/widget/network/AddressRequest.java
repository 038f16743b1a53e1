/*
 * Wraps Volley's StringRequest so that every requester sends a GET through the shared queue of
 * BaseApplication and hears back through one NetworkListener. request is the public entry point.
 * get is what LocationRequest2 and WeatherNetwork call, and it lets them choose whether a
 * failure's message is the tag.
 */
package com.weather.with.background.widget.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

/**
 * Sends one GET request; the reply goes to the listener as onNetworkSuccess(type, body, tag).
 */
public class AddressRequest {

    /**
     * A failure reaches onErrorResponse (when the listener is a Volley error listener) and
     * onNetworkError(type, code, description). The flag is not used.
     */
    public void request(String url, String tag, boolean flag, NetworkListener listener, RequestType type) {
        get(url, type, listener, tag, false);
    }

    /**
     * The requesters' one way to send: onNetworkError gets the HTTP status (or -1 when no reply
     * came) and, as its message, the tag when tagOnError is set, else the error's text.
     */
    static void get(String url, final RequestType type, final NetworkListener listener, final String tag, final boolean tagOnError) {
        // A StringRequest built without a method argument is a GET, and Volley delivers both
        // callbacks on the main thread.
        BaseApplication.getRequestQueue().add(new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                listener.onNetworkSuccess(type, response, tag);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The raw VolleyError goes first, so a listener such as LocationRequest2's Reply
                // can clear its state before onNetworkError arrives.
                if (listener instanceof Response.ErrorListener) {
                    ((Response.ErrorListener) listener).onErrorResponse(error);
                }
                // A timeout or a lost connection has no networkResponse, hence -1.
                int code = error.networkResponse != null ? error.networkResponse.statusCode : -1;
                listener.onNetworkError(type, code, tagOnError ? tag : error.toString());
            }
        }));
    }
}
