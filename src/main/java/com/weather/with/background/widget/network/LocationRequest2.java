/*
 * Sends one IP-location request through AddressRequest.get and relays the outcome through a
 * private Reply, which keeps running true until an answer arrives. Because AddressRequest checks
 * for a Volley error listener, a failure reaches Reply.onErrorResponse first. That clears the flag
 * before onNetworkError is passed on.
 */
package com.weather.with.background.widget.network;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Looks up the location of the device's IP address. The reply body comes as
 * CURRENT_LOCATION_IP with an empty tag; a failure's message describes it.
 */
public class LocationRequest2 {

    private final NetworkListener listener;
    /**
     * Shared by every request this object sends; the first answer to arrive clears it.
     */
    private boolean running;

    /**
     * Every reply goes to this listener. A listener that is also a Volley error listener receives
     * the raw error as well.
     */
    public LocationRequest2(NetworkListener listener) {
        this.listener = listener;
    }

    /**
     * True from requestLocation until its reply or failure is delivered.
     */
    public boolean isRunning() {
        return running;
    }

    public void requestLocation(Context context) {
        // A second call while one request is out sends another request, and the flag clears on
        // whichever answer comes first.
        running = true;
        // The empty tag and tagOnError false make onNetworkError carry the error's text instead of
        // a tag.
        AddressRequest.get(UrlBuilder.getIpLocationUrl(), RequestType.CURRENT_LOCATION_IP, new Reply(), "", false);
    }

    /**
     * Clears the running flag, then passes each callback on to the listener.
     */
    private class Reply implements NetworkListener, Response.ErrorListener {

        @Override
        public void onNetworkSuccess(RequestType requestType, String response, String tag) {
            running = false;
            listener.onNetworkSuccess(requestType, response, tag);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            running = false;
            if (listener instanceof Response.ErrorListener) {
                ((Response.ErrorListener) listener).onErrorResponse(error);
            }
        }

        @Override
        public void onNetworkError(RequestType requestType, int code, String message) {
            // The flag is already clear here, since AddressRequest calls onErrorResponse on this
            // Reply first.
            listener.onNetworkError(requestType, code, message);
        }
    }
}
