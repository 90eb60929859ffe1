/*
 * Wraps a WebSocket client that connect opens on its own thread and disconnect closes. sendMessage
 * sends text only while the connected flag set in onOpen is true. Each incoming message is parsed
 * on the socket's callback thread with FormatUtils.parse, and its JSONARRAY entries are then
 * dispatched on the UI thread by their mt code: stored in the ItemStore, passed to
 * MainActivity.updateData, or posted to the activity's Handler. The callbacks cast the listeners
 * and the context to HostActivity, MainActivity and Activity, so they must be those types. A
 * failed send, like an unrequested close, disconnects and reconnects to the last url.
 */
package app.socket;

import app.utils.FormatUtils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.HostActivity;
import app.UiUpdateTask;
import app.state.RequestFlags;
import app.model.DetailRow;
import app.ui.LoadingOverlay;
import app.ui.TimeoutCountDown;
import app.socket.ws.client.SocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import app.socket.data.ItemStore;

import com.briletia.msebroker_sgt.activities.MainActivity;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketManager {

    /**
     * The shared instance, created lazily by getInstance; it keeps the first Context passed and is
     * never replaced.
     */
    public static SocketManager instance;
    /**
     * Cast to Activity in onMessage to reach the UI thread, so it must be an Activity when
     * messages arrive.
     */
    public Context context;

    public StatusListener statusListener;
    public ActivityCallback activityListener;

    /**
     * Replaced by a fresh client on every connect call, since a client object cannot be started
     * twice.
     */
    public SocketClient socket;

    public  int     state       = 0;
    /**
     * Set only in onOpen and cleared by disconnect or an unrequested close; sendMessage sends
     * nothing while it is false, so messages sent before the handshake are lost, not queued.
     */
    public  boolean connected   = false;
    /**
     * Last address given to connect, reused by the reconnects in onClose and sendMessage; it is
     * stored even when the URI fails to parse.
     */
    public  String  url;

    public SocketManager(Context context)
    {
        this.context = context;
    }

    /**
     * synchronized so two threads cannot both create an instance; the context of the first call is
     * kept and later contexts are ignored.
     */
    public static synchronized SocketManager getInstance(Context context)
    {
        if (null == instance) {
            instance = new SocketManager(context);
        }
        return instance;
    }

    /**
     * Starts a new client on its own thread and returns at once; the outcome arrives later through
     * onOpen, onError or onClose.
     */
    public void connect(String url)
    {
        this.url = url;

        URI uri;

        // A malformed url ends the call with no client created, leaving the socket field as it
        // was.
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        try {
            socket = new SocketClient(uri) {

                @Override
                public void onOpen(ServerHandshake serverHandshake) {

                    // Runs on the client's thread, so the UI update is posted to the host
                    // activity's UI thread; statusListener must be a HostActivity or the cast
                    // fails.
                    connected = true;

                    if (statusListener != null) {
                        HostActivity host = (HostActivity) statusListener;
                        host.activity.runOnUiThread(new UiUpdateTask(host));
                    }
                }

                @Override
                public void onMessage(final String message) {

                    // Parsing happens here on the socket thread; only the dispatch below runs on
                    // the UI thread.
                    if (activityListener != null) {

                        final DetailRow row = FormatUtils.parse(message, null);

                        ((Activity) context).runOnUiThread(

                                new Runnable() {
                                    @Override
                                    public void run() {

                                        // A message that FormatUtils.parse could not turn into a
                                        // row is dropped.
                                        if (null == row) {
                                            return;
                                        }

                                        // Checked again because activityListener may be cleared
                                        // between receipt and the moment the UI thread runs this
                                        // task.
                                        if (null == activityListener) {
                                            return;
                                        }

                                        ArrayList<DetailRow> array;

                                        // activityListener must be a MainActivity, and both its
                                        // itemStore and that store's viewHost must be set, or the
                                        // whole message is dropped.
                                        ItemStore itemStore = ((MainActivity) activityListener).itemStore;

                                        if (null == itemStore || null == itemStore.viewHost) {
                                            return;
                                        }

                                        if (!(row instanceof DetailRow)) {
                                            return;
                                        }

                                        // Only the list under JSONARRAY is processed; each entry
                                        // carries its type code under mt and its payload under
                                        // data.
                                        if (null == row.fields.get("JSONARRAY")) {
                                            return;
                                        }

                                        array = (ArrayList<DetailRow>) row.fields.get("JSONARRAY");

                                        if (null == array) {
                                            return;
                                        }

                                        // Each handled entry ends in continue, so an entry matches
                                        // at most one branch; entries with an unknown mt fall
                                        // through every branch and are skipped.
                                        for (DetailRow item : array) {

                                            if (item.fields.get("mt") == null) {
                                                continue;
                                            }

                                            // data of these types is not handled
                                            if (
                                                item.fields.get("mt").equals("LR") ||
                                                item.fields.get("mt").equals("SH") ||
                                                item.fields.get("mt").equals("MA")
                                            )
                                            {
                                                DetailRow row = (DetailRow) item.fields.get("data");
                                                continue;
                                            }

                                            // SL rows are appended with no duplicate check; the
                                            // list is created on first use.
                                            if (item.fields.get("mt").equals("SL")) {
                                                if(itemStore.items == null) {
                                                    itemStore.items = new ArrayList<>();
                                                }
                                                itemStore.items.add((DetailRow) item.fields.get("data"));
                                                continue;
                                            }

                                            // II rows are kept once per tag id under key 23. For
                                            // example, with pending tags 200 and 840, a new row
                                            // tagged 840 replaces index 1 in place, while a row
                                            // tagged 5 is appended as a third entry. Both keys are
                                            // unboxed as int, so each row needs an Integer there.
                                            if (item.fields.get("mt").equals("II")) {
                                                itemStore.messageType = "II";
                                                if(itemStore.pendingItems == null) {
                                                    itemStore.pendingItems = new ArrayList<>();
                                                }
                                                DetailRow row = (DetailRow) item.fields.get("data");
                                                int index = -1;
                                                if(itemStore.pendingItems != null) {
                                                    for(int i=0;i<itemStore.pendingItems.size();i++) {
                                                        DetailRow it = itemStore.pendingItems.get(i);
                                                        if((int)it.fields.get("23") == (int)row.fields.get("23")) {
                                                            index = i;
                                                            break;
                                                        }
                                                    }
                                                }
                                                if(index == -1) {
                                                    itemStore.pendingItems.add(row);
                                                } else {
                                                    itemStore.pendingItems.set(index, row);
                                                }
                                                ((MainActivity) itemStore.viewHost).updateData(
                                                    itemStore.messageType,
                                                    row
                                                );
                                                continue;
                                            }

                                            // LT rows are not stored; they only go to updateData.
                                            if (item.fields.get("mt").equals("LT")) {
                                                itemStore.messageType = "LT";
                                                ((MainActivity) itemStore.viewHost).updateData(
                                                    itemStore.messageType,
                                                    (DetailRow) item.fields.get("data")
                                                );
                                                continue;
                                            }

                                            // MS stores the selected row, shows the loading
                                            // overlay with a countdown, sends an AC message back
                                            // over this socket, then passes the selection to
                                            // updateData.
                                            if (item.fields.get("mt").equals("MS")) {

                                                itemStore.selectedItem = (DetailRow) item.fields.get("data");

                                                MainActivity activity = (MainActivity) itemStore.viewHost;

                                                // RequestFlags.showingOverlay is true only while
                                                // show() runs.
                                                RequestFlags.showingOverlay = true;
                                                LoadingOverlay loadingOverlay = LoadingOverlay.getInstance(activity);
                                                loadingOverlay.show();
                                                RequestFlags.showingOverlay = false;
                                                // The countdown is started with 20000L and 1000L and
                                                // kept in the overlay's countDown field.
                                                loadingOverlay.countDown = new TimeoutCountDown(loadingOverlay, 20000L, 1000L).start();

                                                // Goes through the singleton, so it is sent only
                                                // while connected; the text contains no null and
                                                // passes sendMessage's filter.
                                                SocketManager.getInstance(activity).sendMessage("{\"data\":\"x\",\"mt\":\"AC\"}");

                                                ((MainActivity) itemStore.viewHost).updateData("MS", itemStore.selectedItem);

                                                continue;
                                            }

                                            // These five codes and the six further below share one
                                            // path: the code is stored as messageType and the
                                            // payload goes to updateData.
                                            if (
                                                item.fields.get("mt").equals("VS") ||
                                                item.fields.get("mt").equals("2F" ) ||
                                                item.fields.get("mt").equals("SU") ||
                                                item.fields.get("mt").equals("MD") ||
                                                item.fields.get("mt").equals("TS")
                                            )
                                            {
                                                itemStore.messageType = item.fields.get("mt").toString();

                                                ((MainActivity) itemStore.viewHost).updateData(
                                                    itemStore.messageType,
                                                    (DetailRow) item.fields.get("data")
                                                );
                                                continue;
                                            }

                                            // ST parses the raw message again as a JSON array, so
                                            // the handler receives the JSON text of the first
                                            // element whose mt is ST, with the parsed row as obj.
                                            if (item.fields.get("mt").equals("ST")) {
                                                itemStore.messageType = "ST";

                                                try {
                                                    JSONArray messageArray = new JSONArray(message);

                                                    for (int j = 0; j < messageArray.length(); j++ ) {
                                                        JSONObject data = messageArray.getJSONObject(j);

                                                        // getString throws if an element lacks mt; the catch
                                                        // below then ends the search for this entry.
                                                        if (data.getString("mt").equals("ST")) {
                                                            MainActivity activity = (MainActivity) itemStore.viewHost;
                                                            String type = itemStore.messageType;
                                                            DetailRow stData = (DetailRow) item.fields.get("data");
                                                            String json = data.toString();
                                                            // Nothing is posted to a finishing activity, and a
                                                            // null handler also drops the message.
                                                            if (!activity.isFinishing()) {
                                                                Bundle bundle = new Bundle();
                                                                bundle.putString("type", type);
                                                                bundle.putString("message", json);
                                                                Message handlerMessage = new Message();
                                                                handlerMessage.obj = stData;
                                                                handlerMessage.setData(bundle);
                                                                Handler handler = activity.handler;
                                                                if (handler != null) {
                                                                    handler.sendMessage(handlerMessage);
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                continue;
                                            }

                                            if (
                                                item.fields.get("mt").equals("SG") ||
                                                item.fields.get("mt").equals("GX") ||
                                                item.fields.get("mt").equals("SC") ||
                                                item.fields.get("mt").equals("FJ") ||
                                                item.fields.get("mt").equals("SM") ||
                                                item.fields.get("mt").equals("TG")
                                            )
                                            {
                                                itemStore.messageType = item.fields.get("mt").toString();

                                                ((MainActivity) itemStore.viewHost).updateData(
                                                    itemStore.messageType,
                                                    (DetailRow) item.fields.get("data")
                                                );
                                                continue;
                                            }

                                            // ID sends the whole raw message text, not just this
                                            // entry, with no obj, to the activity's handler.
                                            if (item.fields.get("mt").equals("ID")) {
                                                itemStore.messageType = "ID";
                                                MainActivity activity = (MainActivity) itemStore.viewHost;
                                                if (!activity.isFinishing()) {
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("type", "ID");
                                                    bundle.putString("message", message);
                                                    Message handlerMessage = new Message();
                                                    handlerMessage.setData(bundle);
                                                    Handler handler = activity.handler;
                                                    if (handler != null) {
                                                        handler.sendMessage(handlerMessage);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                        );
                    }
                }

                @Override
                public void onError(Exception e) {
                    e.getMessage();

                    if (statusListener != null) {
                        Objects.requireNonNull((HostActivity) statusListener);
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    // A close that disconnect did not ask for (by the server, the network or an
                    // error) clears connected and reopens the socket at the same url, as a failed
                    // send does; the shown screen subscribes again in onOpen. The late close of a
                    // socket already replaced changes nothing.
                    if (connected && SocketManager.this.socket == this) {
                        connected = false;
                        SocketManager.this.connect(url);
                    }
                }
            };

            // The client's run method starts on a new thread kept in connectThread, which
            // disconnect checks before closing.
            if (socket.connectThread != null) {
                throw new IllegalStateException("WebSocketClient objects are not reuseable");
            }
            (socket.connectThread = new Thread(socket)).start();

        } catch (Exception e) {
            // Failures are only printed; connected stays as it was and no retry happens.
            e.printStackTrace();
        }
    }

    /**
     * Close code 1000 (normal closure) is sent only if a connect thread was started. connected is
     * cleared either way, and before the close, so sends stop immediately and onClose does not
     * reopen the socket.
     */
    public void disconnect()
    {
        if (socket != null) {
            connected = false;
            if (socket.connectThread != null) {
                socket.connection.close(CloseFrame.NORMAL, "", false);
            }
        }
    }

    public void sendMessage(String message)
    {
        // Any message whose text contains null anywhere is dropped without sending, for example
        // {"data":null}, as is a null reference.
        if (message == null || (String.valueOf(message)).contains("null")) {
            return;
        }

        // Nothing is queued: while not connected, the message is lost.
        if (socket != null && connected) {

            try {
                socket.send(message);

            } catch (Exception e) {
                e.printStackTrace();

                // Reconnects at the last url only while still marked connected; disconnect clears
                // that flag first, so the close does not trigger a second reconnect from onClose.
                if (connected) {
                    disconnect();
                    connect(url);
                }
            }
        }
    }

    /**
     * Marker with no methods; onMessage casts the listener to MainActivity, so other
     * implementations fail there.
     */
    public interface ActivityCallback
    {
    }

    /**
     * Marker with no methods; onOpen casts the listener to HostActivity.
     */
    public interface StatusListener
    {
    }
}
