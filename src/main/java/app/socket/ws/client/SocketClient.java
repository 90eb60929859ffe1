package app.socket.ws.client;

import org.java_websocket.WebSocketImpl;
import org.java_websocket.client.WebSocketClient;

import java.net.URI;

/**
 * A WebSocketClient whose run loop is started on connectThread, and whose connection is closed
 * directly with close(code, reason, remote).
 */
public abstract class SocketClient extends WebSocketClient {

    public Thread connectThread;
    public final WebSocketImpl connection;

    public SocketClient(URI uri) {
        super(uri);
        connection = (WebSocketImpl) getConnection();
    }
}
