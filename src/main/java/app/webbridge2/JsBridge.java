/*
 * Exposes one method to page JavaScript that passes a request string unchanged to the shared
 * socket connection.
 */
package app.webbridge2;

import android.webkit.JavascriptInterface;

import app.socket.SocketManager;

public class JsBridge {

    @JavascriptInterface
    public void sendRequest(String request) {
        SocketManager.getInstance(null).sendMessage(request);
    }
}
