/*
 * Tests the order status screens against the broker stub. Orders are placed and confirmed over
 * HTTP by post() and order(), then the screen behind menu item 6 is opened and searched for them
 * by order number. The tests cover cancelling an order with a PIN, how OrderStatusCallback handles
 * each kind of cancel reply, and how the matched-orders page groups, sorts and drills into one
 * stock's orders. A second session from demo02() takes the opposite side, so the app's orders
 * match.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.utils.FormatUtils;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import app.api.order.OrderItem;
import app.data.DataStore;
import app.listeners.OrderStatusCallback;
import app.ui.dialogs.MessageDialog;
import app.ui.dialogs.PinDialog;
import app.ui.dialogs.SimpleDialog;
import app.utils.PreferenceStore;

import com.briletia.msebroker_sgt.activities.Harness;
import com.briletia.msebroker_sgt.activities.MainActivity;
import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.api.parser.data.OrderStatusModel;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.BrokerStub;

@RunWith(RobolectricTestRunner.class)
public class OrderStatusFragmentTest {

    /**
     * Every pair is prefixed with '&' and the first character is dropped afterwards. So kv needs
     * at least one key and value pair, and an even length. Only the values are URL-encoded.
     */
    static String post(String path, String... kv) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2)
            body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8181/" + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.substring(1).getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Places and confirms a one-lot order; returns its number. */
    static String order(MainActivity activity, String sid, String pin, String side, String code, String name, String price)
            throws IOException {
        // The PIN is encrypted with the app's EN_KEY string. The order date comes from
        // BrokerStub.clock, so the request and the stub agree on the day.
        String reply = post("trade?neworderadvanced", "sid", sid, "orderType", side, "sCode", code, "sname", name, "lot", "1",
                "price", price, "pwd", FormatUtils.encrypt(pin, activity.getString(R.string.EN_KEY)),
                "orderdate", LocalDate.now(BrokerStub.clock).format(DateTimeFormatter.BASIC_ISO_DATE));
        // The order number is the third "*"-separated field of the reply, so a reply "a*b*N"
        // yields N, which is then confirmed.
        String no = reply.split("\\*")[2];
        post("trade?confirmorder", "sid", sid, "ordno", no);
        return no;
    }

    static String demo02(MainActivity activity) throws IOException {
        // Logs the second account in and returns the second "|" field of the reply as its session
        // id.
        return post("login", "u", "DEMO02", "p", FormatUtils.encrypt("demo5678", activity.getString(R.string.EN_KEY))).split("\\|")[1];
    }

    static OrderStatusFragment openOrders(MainActivity activity, String orderNo) throws InterruptedException {
        activity.onOptionsItemSelected(new RoboMenuItem(6));
        // The wait ends only once the listing holds orderNo, so an order placed just before is
        // already listed when this returns.
        Harness.waitFor("the orders", () -> Harness.current(activity) instanceof OrderStatusFragment
                && position(((OrderStatusFragment) Harness.current(activity)).listingFragment, orderNo) >= 0);
        return (OrderStatusFragment) Harness.current(activity);
    }

    static int position(OrderStatusListingFragment listing, String orderNo) {
        // position() returns -1 while the listing or its list view is still null, as well as when
        // no row has the order number.
        for (int i = 0; listing != null && listing.listView != null && i < listing.listView.getAdapter().getCount(); i++) {
            if (((OrderStatusModel) listing.listView.getAdapter().getItem(i)).orderNo.equals(orderNo))
                return i;
        }
        return -1;
    }

    static OrderStatusDetailFragment openDetail(MainActivity activity, String orderNo) throws InterruptedException {
        OrderStatusListingFragment listing = openOrders(activity, orderNo).listingFragment;
        int i = position(listing, orderNo);
        listing.listView.performItemClick(null, i, i);
        Harness.waitFor("the order", () -> Harness.current(activity) instanceof OrderStatusDetailFragment);
        return (OrderStatusDetailFragment) Harness.current(activity);
    }

    /**
     * press() clicks a button by its index in the button row of the most recent SimpleDialog. In
     * the cancel flow index 1 moves on, and index 0 dismisses.
     */
    static void press(int button) {
        ((SimpleDialog) ShadowDialog.getLatestDialog()).buttons.getChildAt(button).performClick();
    }

    static void cancelWithPin(OrderStatusDetailFragment detail, String pin) {
        // Order matters: each press acts on whichever dialog opened last. First the confirmation,
        // then the PIN dialog after the PIN is typed.
        detail.cancelButton.performClick();
        press(1);
        ((PinDialog) ShadowDialog.getLatestDialog()).pinEdit.setText(pin);
        press(1);
    }

    @Test
    public void placedOrderIsListedAndCancelled() throws Exception {
        MainActivity activity = Harness.loggedIn();
        String sid = PreferenceStore.getInstance(activity).getSessionId();
        String no = order(activity, sid, "123456", "B", "9801", "CANCELME", "0.010");
        OrderStatusDetailFragment detail = openDetail(activity, no);
        assertTrue(((TextView) detail.getView().findViewById(R.id.order_detail_text)).getText().toString()
                .contains("CANCELME"));

        cancelWithPin(detail, "123456");
        String done = activity.getString(R.string.cancel_order_submitted);
        Harness.waitFor("the cancel", () -> done.equals(ShadowToast.getTextOfLatestToast()));
        for (OrderStatusModel order : DataStore.getInstance(activity).getOrderResponse().getOrders())
            assertFalse(order.orderNo.equals(no));
        // (?s) lets the pattern span lines. The order number must begin a line, followed by one
        // field and then the status Cancelled.
        assertTrue(post("orderstatus", "sid", sid).matches("(?s).*\\n" + no + "\\|[^\\n]*\\|Cancelled\\|.*"));
    }

    @Test
    public void cancelRepliesAreShownByKind() throws Exception {
        MainActivity activity = Harness.loggedIn();
        String no = order(activity, PreferenceStore.getInstance(activity).getSessionId(), "123456", "B", "9802", "KEEPME", "0.010");
        OrderStatusDetailFragment detail = openDetail(activity, no);
        // a refused PIN: its alert, then the PIN is asked again
        cancelWithPin(detail, "000000");
        Harness.waitFor("the refusal", () -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        assertEquals("invalid trading pin", ((MessageDialog) ShadowDialog.getLatestDialog()).message);
        // After a refused PIN the cancel button is enabled again, and dismissing the alert with
        // button 0 brings the PIN dialog back.
        assertTrue(detail.cancelButton.isEnabled());
        press(0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PinDialog && ShadowDialog.getLatestDialog().isShowing());
        press(0);

        // A callback built by hand feeds replies without the server. A "DE" reply with "*2*" shows
        // its text as a toast, and one with "*0*" shows it in an alert.
        OrderStatusCallback callback = new OrderStatusCallback(detail, no);
        callback.onSuccess("DE,A0001,Matched*2*Order cannot be cancelled");
        assertEquals("Order cannot be cancelled", ShadowToast.getTextOfLatestToast());
        callback.onSuccess("DE,A0001,-*0*Order not found");
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Order not found", ((MessageDialog) alert).message);
        press(0);
        assertTrue(ShadowDialog.getLatestDialog() == alert && !alert.isShowing());
        // A "DA" reply here gives the error_trade toast and leaves the button enabled.
        callback.onSuccess("DA,C0001,9802*1*" + no);
        assertEquals(activity.getString(R.string.error_trade), ShadowToast.getTextOfLatestToast());
        assertTrue(detail.cancelButton.isEnabled());
        // A failure shows its text, re-enables the button and hides the loading layout.
        callback.onFailure("Server busy");
        assertEquals("Server busy", ShadowToast.getTextOfLatestToast());
        assertTrue(detail.cancelButton.isEnabled() && detail.loadingLayout.getVisibility() == View.GONE);
        // A timeout gives a toast. Any other IOException gives a no-network alert, and a reply
        // starting with SESSEXPD returns to the login screen.
        callback.onError(new SocketTimeoutException());
        assertEquals(activity.getString(R.string.connection_timeout), ShadowToast.getTextOfLatestToast());
        callback.onError(new IOException());
        assertEquals(activity.getString(R.string.no_network), ((MessageDialog) ShadowDialog.getLatestDialog()).message);
        callback.onSuccess("SESSEXPD|Your session has expired.");
        Harness.waitFor("the login screen", () -> Harness.current(activity) instanceof LoginFragment);
    }

    @Test
    public void matchedOrdersAreGroupedAndSortedByNameBuysFirst() throws Exception {
        MainActivity activity = Harness.loggedIn();
        String sid = PreferenceStore.getInstance(activity).getSessionId(), other = demo02(activity);
        // Each of the app's orders follows an opposite order from the second account at the same
        // price. So the app's buy and sell of 7113 and its buy of 1155 all match.
        order(activity, other, "567890", "S", "7113", "TOPGLOV", "0.005");
        order(activity, sid, "123456", "B", "7113", "TOPGLOV", "0.005");
        order(activity, other, "567890", "B", "7113", "TOPGLOV", "0.005");
        String sell = order(activity, sid, "123456", "S", "7113", "TOPGLOV", "0.005");
        order(activity, other, "567890", "S", "1155", "MAYBANK", "0.005");
        String last = order(activity, sid, "123456", "B", "1155", "MAYBANK", "0.005");
        // The wait uses the last order placed, so all six placements are visible before the
        // matched page is read.
        OrdersMatchedGroupFragment matched = openOrders(activity, last).matchedFragment;
        Harness.waitFor("the matched page", () -> matched.adapter != null && matched.adapter.getCount() >= 3);
        // contains() is used so that other matched orders may sit around these three.
        assertTrue(sides(matched.adapter.items).contains("MAYBANK B, TOPGLOV B, TOPGLOV S"));
        // header1 toggles between descending and ascending name order, and buys stay before sells
        // within a name each time.
        assertSorted(matched.adapter.items, 1);
        View header = matched.getView().findViewById(R.id.header1);
        header.performClick();
        assertSorted(matched.adapter.items, -1);
        header.performClick();
        assertSorted(matched.adapter.items, 1);

        int row = -1;
        // Keeps the last row for stock 7113 on the sell side. Tapping it opens a listing titled
        // with the code and the sell label, holding only that stock's sell orders.
        for (int i = 0; i < matched.orders.size(); i++)
            if (matched.orders.get(i).stockCode.equals("7113") && matched.orders.get(i).side.equals("S"))
                row = i;
        matched.listView.performItemClick(null, row, row);
        Harness.waitFor("the stock's orders", () -> Harness.current(activity) instanceof OrderStatusListingFragment);
        OrderStatusListingFragment listing = (OrderStatusListingFragment) Harness.current(activity);
        assertEquals("7113 " + activity.getString(R.string.order_sell), activity.titleText.getText().toString());
        assertTrue(position(listing, sell) >= 0);
        for (OrderStatusModel order : listing.orders)
            assertTrue(order.stockCode.equals("7113") && order.orderType.equals("S"));

        // orders given while the page has no view show when it has one again; 32 of a name sort buys first
        List<OrderItem> many = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            OrderItem item = new OrderItem();
            item.name = "MAYBANK";
            item.side = i % 2 == 0 ? "S" : "B";
            many.add(item);
        }
        // The fragment is detached, so it has no view when updateOrders runs. The orders must
        // still appear once it is attached again.
        matched.getFragmentManager().beginTransaction().detach(matched).commitNow();
        matched.updateOrders(many);
        matched.getFragmentManager().beginTransaction().attach(matched).commitNow();
        assertEquals(32, matched.adapter.getCount());
        // The 32 orders alternate starting with a sell, so 16 are buys, and after sorting the
        // first 16 rows are buys.
        for (int i = 0; i < 32; i++)
            assertEquals(i < 16 ? "B" : "S", matched.adapter.items.get(i).side);
    }

    /**
     * Gives each order as its name and side, in brackets separated by ", ", for messages and
     * contains() checks.
     */
    static String sides(List<OrderItem> items) {
        List<String> out = new ArrayList<>();
        for (OrderItem item : items)
            out.add(item.name + " " + item.side);
        return out.toString();
    }

    /** Names in the direction given (1 ascending, -1 descending), a stock's buy before its sell. */
    static void assertSorted(List<OrderItem> items, int direction) {
        for (int i = 1; i < items.size(); i++) {
            // Multiplying by direction reverses the comparison for descending order. Equal names
            // pass only when the earlier row is a buy, so two sells with the same name in a row
            // fail.
            int c = items.get(i - 1).name.compareToIgnoreCase(items.get(i).name) * direction;
            assertTrue(sides(items), c < 0 || c == 0 && items.get(i - 1).side.equals("B"));
        }
    }
}
