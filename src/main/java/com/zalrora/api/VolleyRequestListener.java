/*
 * Receives a request's outcome, the response or error text, with its RequestCode.
 */
package com.zalrora.api;

public interface VolleyRequestListener {
    void onSuccess(RequestCode requestCode, Object response);

    void onException(RequestCode requestCode, String errorMessage);
}
