package com.weather.with.background.widget.network;

/**
 * Receives the replies of the requesters on the main thread. A listener that is also a Volley
 * Response.ErrorListener gets onErrorResponse as well as onNetworkError when a request fails.
 */
public interface NetworkListener {

    /**
     * @param response the reply body
     * @param tag      the tag of the request (see each requester)
     */
    void onNetworkSuccess(RequestType requestType, String response, String tag);

    /**
     * @param code    the HTTP status, or -1 when no reply came
     * @param message the tag (WeatherNetwork) or a description of the failure (other requesters)
     */
    void onNetworkError(RequestType requestType, int code, String message);
}
