/*
 * Callback type handed to NetworkClient.fetchCookieValue, narrowed to one method that takes the
 * id.
 */
package app.sdk.init;

import app.tracking.NetworkClient;

/**
 * Receives the client id that the collection server hands out as cookie "a".
 */
public interface CookieReceiver extends NetworkClient.CookieCallback {
    void onCookie(String cid);
}
