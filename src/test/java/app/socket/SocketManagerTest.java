/*
 * Drives SocketManager with messages fed straight into its SocketClient and with a local streaming
 * stub, checking where each message type ends up and how sending and reconnecting behave. Spy
 * records what reaches MainActivity.updateData and handleSocketMessage, and Probe records the
 * status and refresh calls a screen gets. reset() clears the shared singletons before each test so
 * no socket or store carries over. spy() points the socket at a closed port, and feed() calls
 * onMessage and then drains the main looper, so handler-posted work is done before the assertions.
 */
package app.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.utils.FormatUtils;

import android.os.Message;
import android.widget.TextView;

import app.model.DetailRow;
import app.socket.data.ItemStore;
import app.socket.ws.client.SocketClient;
import app.ui.LoadingOverlay;
import app.webbridge2.JsBridge;

import com.briletia.msebroker_sgt.activities.Harness;
import com.briletia.msebroker_sgt.activities.MainActivity;
import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.fragment.BaseFragment;
import com.briletia.msebroker_sgt.activities.fragment.DashboardFragment;
import com.briletia.msebroker_sgt.activities.fragment.LoginFragment;

import java.util.ArrayList;
import java.util.List;

import org.java_websocket.WebSocket;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StreamingStub;

@RunWith(RobolectricTestRunner.class)
public class SocketManagerTest {

    /** Records what reaches the readers: updateData rows and Handler messages. */
    public static class Spy extends MainActivity {
        /**
         * types and rows are kept in step: entry i of each comes from the same updateData call.
         */
        final List<String> types = new ArrayList<>();
        final List<DetailRow> rows = new ArrayList<>();
        final List<Message> posted = new ArrayList<>();

        @Override
        public void updateData(String type, DetailRow row) {
            types.add(type);
            rows.add(row);
            // Calling through keeps the activity's own handling, so the store and screens still
            // change as they do in the app.
            super.updateData(type, row);
        }

        @Override
        public void handleSocketMessage(Message message) {
            // Message.obtain makes a copy, since the looper may recycle the original once handling
            // returns. super is not called, so posted messages stop here.
            posted.add(Message.obtain(message));
        }

        /**
         * True once an "SU" row whose "66" equals the id has reached updateData; rq() puts the
         * request id in "66", so this tells whether a request was answered.
         */
        boolean reply(int id) {
            for (int i = 0; i < types.size(); i++) {
                if (types.get(i).equals("SU") && Integer.valueOf(id).equals(rows.get(i).values.get("66"))) {
                    return true;
                }
            }
            return false;
        }
    }

    /** A screen that records what the socket's opening tells it. */
    public static class Probe extends BaseFragment {
        final List<Integer> heard = new ArrayList<>();

        @Override
        public void onStatusChanged(int status) {
            // Status is stored negated so it can share the list with refresh modes: status 1
            // becomes -1, while a refresh in mode 2 stays 2.
            heard.add(-status);
        }

        @Override
        public void refresh(int mode) {
            heard.add(mode);
        }
    }

    @Before
    public void reset() {
        // Disconnecting first stops an earlier test's socket before its reference is dropped.
        if (SocketManager.instance != null) {
            SocketManager.instance.disconnect();
        }
        SocketManager.instance = null;
        ItemStore.instance = null;
        ItemStore.messageType = null;
        LoadingOverlay.instance = null;
    }

    static String item(String mt) {
        // The data's "t" repeats the type, so a row that reaches a reader shows which message it
        // came from.
        return "{\"mt\":\"" + mt + "\",\"data\":{\"t\":\"" + mt + "\"}}";
    }

    static String rq(int id) {
        return "{\"mt\":\"RQ\",\"data\":{\"66\":" + id + ",\"67\":2,\"1\":1155}}";
    }

    /** A started app whose socket points at a closed port, so messages are fed by hand. */
    static Spy spy() {
        Spy activity = Robolectric.buildActivity(Spy.class).setup().get();
        SocketManager.getInstance(activity).connect("ws://127.0.0.1:1/");
        return activity;
    }

    static void feed(String message) {
        // Calling onMessage directly skips the network, so the closed port in spy() does not
        // matter.
        SocketManager.instance.socket.onMessage(message);
        Harness.idle();
    }

    static TextView indexText(DashboardFragment dashboard) {
        return dashboard.headerPagerAdapter == null || dashboard.headerPagerAdapter.mktSummaryFragment == null
                ? null : dashboard.headerPagerAdapter.mktSummaryFragment.valueText;
    }

    @Test
    public void loginConnectsAndTheIndexStreamFillsTheDashboard() throws Exception {
        MainActivity activity = Harness.loggedIn();
        SocketManager manager = SocketManager.getInstance(activity);
        assertEquals(activity.getString(R.string.socket_url), manager.url);
        DashboardFragment dashboard = (DashboardFragment) Harness.current(activity);
        Harness.waitFor("the main index", () -> indexText(dashboard) != null && indexText(dashboard).length() > 0);
        TextView value = indexText(dashboard);
        DetailRow klci = null;
        for (DetailRow row : activity.itemStore.pendingItems) {
            // If several rows have "264" equal to the index name, the last one wins.
            klci = "FBM KLCI".equals(row.get("264")) ? row : klci;
        }
        // The header must show the row's "28" value as FormatUtils.formatPrice formats it.
        assertEquals(FormatUtils.formatPrice((Integer) klci.values.get("28")), value.getText().toString());
        assertFalse(LoadingOverlay.getInstance(activity).isShowing());
        SocketClient socket = manager.socket;
        // Menu item 9 must close the socket, clear connected and return to LoginFragment.
        shadowOf(activity).clickMenuItem(9);
        Harness.waitFor("the close", socket::isClosed);
        assertFalse(manager.connected);
        assertTrue(Harness.current(activity) instanceof LoginFragment);
    }

    @Test
    public void eachTypeReachesItsReader() throws Exception {
        Spy activity = spy();
        // The batch holds two "SL" items, then three "II" rows whose third repeats tag 200 with a
        // new "28", then the listed types, an element without "mt" and a final "TG".
        String message = "[" + item("SL") + "," + item("SL")
                + ",{\"mt\":\"II\",\"data\":{\"23\":200,\"28\":1}},{\"mt\":\"II\",\"data\":{\"23\":840,\"28\":2}}"
                + ",{\"mt\":\"II\",\"data\":{\"23\":200,\"28\":3}}";
        String[] forwarded = {"LT", "VS", "2F", "SU", "MD", "TS", "SG", "GX", "SC", "FJ", "SM", "MS", "TG"};
        for (String mt : new String[] {"LT", "VS", "2F", "SU", "MD", "TS", "SG", "GX", "SC", "FJ", "SM", "LR", "SH", "MA", "MS", "ST", "ID"}) {
            message += "," + item(mt);
        }
        message += ",{\"data\":{\"t\":\"none\"}}," + item("TG") + "]";
        feed(message);

        ItemStore store = activity.itemStore;
        assertEquals(2, store.items.size());
        assertEquals("SL", store.items.get(1).get("t"));
        // The second tag-200 row replaced the first in place, so two index rows remain: 200 with
        // "28" 3, then 840.
        assertEquals(2, store.pendingItems.size());
        assertEquals(3, store.pendingItems.get(0).values.get("28"));
        assertEquals(840, store.pendingItems.get(1).values.get("23"));
        // Every II row still reaches updateData, the repeat included, before the other types.
        assertEquals(List.of("II", "II", "II"), activity.types.subList(0, 3));
        assertEquals(3, activity.rows.get(2).values.get("28"));
        // LR, SH, MA, ST and ID never reach updateData, nor does the element without "mt"; the
        // rest arrive in message order.
        assertEquals(List.of(forwarded), activity.types.subList(3, activity.types.size()));
        for (int i = 0; i < forwarded.length; i++) {
            assertEquals(forwarded[i], activity.rows.get(i + 3).get("t"));
        }
        assertEquals("MS", store.selectedItem.get("t"));
        // TG, the last type in the batch, is the one left in messageType.
        assertEquals("TG", ItemStore.messageType);

        // Only ST and ID are posted to handleSocketMessage, in that order.
        assertEquals(2, activity.posted.size());
        Message st = activity.posted.get(0);
        assertEquals("ST", st.getData().getString("type"));
        assertEquals("ST", ((DetailRow) st.obj).get("t"));
        // ST carries its own row as obj and its own JSON under "message"; ID carries the whole raw
        // array and no row.
        assertEquals("ST", new org.json.JSONObject(st.getData().getString("message")).getString("mt"));
        Message id = activity.posted.get(1);
        assertEquals("ID", id.getData().getString("type"));
        assertEquals(message, id.getData().getString("message"));
        assertNull(id.obj);

        // MS's overlay ends after 20 seconds without index rows
        LoadingOverlay overlay = LoadingOverlay.getInstance(activity);
        assertTrue(overlay.isShowing());
        // 19 seconds is short of the 20-second limit, and 21 in all passes it.
        Harness.idleFor(19);
        assertTrue(overlay.isShowing());
        Harness.idleFor(2);
        assertFalse(overlay.isShowing());
    }

    @Test
    public void messagesWithoutAListOrForAFinishingScreenAreDropped() {
        Spy activity = spy();
        // A lone object outside a list is dropped, as are "null" and text that is not JSON.
        feed("{\"mt\":\"SG\",\"data\":{}}");
        feed("null");
        feed("not json");
        feed("[" + item("LR") + "," + item("SH") + "," + item("MA") + "]");
        // A list holding only LR, SH and MA reaches no reader and leaves messageType unset.
        assertTrue(activity.types.isEmpty());
        assertNull(ItemStore.messageType);

        // ST needs every element before it to carry mt
        feed("[{\"data\":{}}," + item("ST") + "]");
        // With the handler gone, ST cannot be posted.
        activity.handler = null;
        feed("[" + item("ST") + "]");
        assertTrue(activity.posted.isEmpty());

        // Once the activity is finishing, ST and ID are dropped even with a handler, while SG
        // still reaches updateData.
        activity.finish();
        activity.handler = new android.os.Handler(android.os.Looper.getMainLooper(), msg -> activity.posted.add(msg));
        feed("[" + item("ST") + "," + item("ID") + "," + item("SG") + "]");
        assertTrue(activity.posted.isEmpty());
        assertEquals(List.of("SG"), activity.types);

        // Without an activity listener nothing is forwarded, so types keeps its single entry.
        SocketManager.instance.activityListener = null;
        feed("[" + item("SG") + "]");
        assertEquals(1, activity.types.size());
    }

    @Test
    public void sendDropsNullAndDisconnectedTextAndAFailedSendOrAClosedSocketReconnects() throws Exception {
        StreamingStub.ensureStarted();
        Spy activity = Robolectric.buildActivity(Spy.class).setup().get();
        SocketManager manager = SocketManager.getInstance(activity);
        String url = activity.getString(R.string.socket_url);
        Probe probe = new Probe();
        activity.openFragment(probe, -1, true);
        // This request is sent before any connection, so request 100 never gets a reply.
        manager.sendMessage(rq(100));
        manager.connect(url);
        // Opening reports status 1 (heard as -1) and then asks the screen to refresh in mode 2.
        Harness.waitFor("the screen's refresh", () -> probe.heard.size() == 2);
        assertEquals(List.of(-1, 2), probe.heard);

        // Request 101 carries "68" as the string "null" and must get no reply, while 102, sent
        // through JsBridge, does.
        manager.sendMessage(rq(101).replace("}}", ",\"68\":\"null\"}}"));
        new JsBridge().sendRequest(rq(102));
        Harness.waitFor("the reply", () -> activity.reply(102));
        assertFalse(activity.reply(101));

        SocketClient first = manager.socket;
        manager.disconnect();
        // After disconnect the send is dropped: the socket object stays the same and nothing
        // reconnects.
        manager.sendMessage(rq(103));
        assertSame(first, manager.socket);
        assertFalse(manager.connected);

        manager.connect(url);
        Harness.waitFor("the connection", () -> probe.heard.size() == 4);
        // Streaming mode is set before the next opening, which then refreshes the screen in mode 1
        // instead of 2.
        activity.preferenceStore.setMode(activity.getString(R.string.streaming));
        SocketClient second = manager.socket;
        // The client closes its own socket, so the next send finds it closed and opens a new one
        // on the same URL, and request 104 is lost.
        second.closeBlocking();
        manager.sendMessage(rq(104));
        assertNotSame(second, manager.socket);
        assertEquals(url, manager.socket.getURI().toString());
        Harness.waitFor("the reconnection", () -> manager.connected && manager.socket.isOpen() && probe.heard.size() == 6);
        assertEquals(List.of(-1, 2, -1, 2, -1, 1), probe.heard);
        manager.sendMessage(rq(105));
        Harness.waitFor("the reply", () -> activity.reply(105));
        assertFalse(activity.reply(103) || activity.reply(104) || activity.reply(100));

        // the server closes the socket: it opens again and the screen subscribes again
        SocketClient third = manager.socket;
        // The server-side connection is found by matching its remote address to the client's local
        // address, then closed with code 1001.
        for (WebSocket c : StreamingStub.running.getConnections()) {
            if (c.getRemoteSocketAddress().equals(third.getLocalSocketAddress())) {
                c.close(1001, "restart");
            }
        }
        Harness.waitFor("the reopening", () -> manager.socket != third && manager.connected && probe.heard.size() == 8);
        manager.sendMessage(rq(106));
        Harness.waitFor("the reply", () -> activity.reply(106));

        // a send that fails while connected reopens the socket
        SocketClient fourth = manager.socket;
        manager.disconnect();
        fourth.closeBlocking();
        // Forcing connected to true over a closed socket makes the send fail while the manager
        // believes it is connected.
        manager.connected = true;
        manager.sendMessage(rq(107));
        assertNotSame(fourth, manager.socket);
        Harness.waitFor("the reconnection", () -> manager.connected && manager.socket.isOpen());

        // a refused connection with no status listener still ends closed
        manager.disconnect();
        manager.statusListener = null;
        manager.connect("ws://127.0.0.1:1/");
        Harness.waitFor("the refusal", manager.socket::isClosed);
    }
}
