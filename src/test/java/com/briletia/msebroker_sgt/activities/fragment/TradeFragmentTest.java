/*
 * Drives the trade screen end to end under Robolectric and checks what it shows, what it refuses,
 * and what it sends. Each test logs in through the harness with a socket that records every
 * outgoing message into the shared list. It then opens a stock and the Buy or Sell form, and works
 * the form through helpers that fill the fields, tap the order button and read back the toast or
 * dialog that results. Replies come from the broker stub, whose clock the tests move to reach
 * other cases. Depth data is fed straight into the activity as MD rows.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.utils.FormatUtils;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.api.ApiClient;
import app.data.DataStore;
import app.model.DetailRow;
import app.socket.SocketManager;
import app.socket.models.StockInfo;
import app.ui.dialogs.ConfirmDialog;
import app.ui.dialogs.MessageDialog;
import app.ui.dialogs.PinDialog;
import app.ui.dialogs.SelectionDialog;
import app.ui.dialogs.SimpleDialog;
import app.utils.PreferenceStore;
import app.utils.ViewUtils;

import com.briletia.msebroker_sgt.activities.Harness;
import com.briletia.msebroker_sgt.activities.MainActivity;
import com.briletia.msebroker_sgt.activities.R;

import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import stubs.BrokerStub;

@RunWith(RobolectricTestRunner.class)
public class TradeFragmentTest {

    /**
     * Shared by all tests and appended to by the recording socket; the copy-on-write list lets
     * depthMode iterate while messages keep arriving. Because depthMode keeps the last matching
     * entry, only the latest RP request for a stock decides its result.
     */
    static final List<String> sent = new CopyOnWriteArrayList<>();
    MainActivity activity;

    /** Logs in with a fresh socket that records what the app sends, and waits for it to connect. */
    void login(String user, String password) throws Exception {
        // Clearing the store singleton first means the login starts from an empty data store
        // rather than one left by an earlier test.
        DataStore.instance = null;
        Harness.recordSocket(sent);
        activity = Harness.start();
        Harness.typeLogin(activity, user, password);
        // Reaching the dashboard alone is not enough: the forms below need the socket connected
        // before they can request quotes and depth.
        Harness.waitFor("the dashboard", () -> Harness.current(activity) instanceof DashboardFragment
                && SocketManager.instance.connected);
        Harness.idle();
    }

    /** The stock screen as a dashboard line opens it, then Buy (1) or Sell (2); waits for the quote. */
    TradeFragment trade(String code, String name, String board, int action) throws Exception {
        StockInfo info = new StockInfo();
        info.stockIndex = info.stockCode = code;
        info.stockName = name;
        info.boardCode = board;
        // Builds the StockInfo a dashboard line would pass, with index and code set to the same
        // value, and opens it without adding a back stack entry index.
        activity.openFragment(StockFragment.newInstance(info), -1, false);
        Harness.waitFor("the stock screen", () -> Harness.current(activity) instanceof StockFragment);
        Harness.current(activity).getView().findViewById(action == 1 ? R.id.stock_buy : R.id.stock_sell).performClick();
        // The form counts as ready only once detailRow is filled, so callers can read quote values
        // and formatted prices straight away.
        Harness.waitFor("the quote", () -> Harness.current(activity) instanceof TradeFragment
                && ((TradeFragment) Harness.current(activity)).detailRow != null);
        return (TradeFragment) Harness.current(activity);
    }

    /** Last done (or previous close) in thousandths, as the order checks read it. */
    static int last(TradeFragment t) {
        // Returns the last done value in thousandths, falling back to the previous close when last
        // done is 0. For example, with lastDonePrice 0 and previousClose 4420 it returns 4420.
        return t.lastDonePrice == 0 ? t.previousClose : t.lastDonePrice;
    }

    /** Fills the form and taps the order button; returns the toast or dialog message, or "PIN". */
    static String order(TradeFragment t, String price, String qty, String stop) {
        // Moves the shadow clock one second forward so each tap happens later than the one before.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Clearing the toasts makes the toast read at the end come from this tap only.
        ShadowToast.reset();
        // The latest dialog is noted before the tap so a new dialog can be told apart from one
        // already shown.
        Dialog before = ShadowDialog.getLatestDialog();
        t.priceEdit.setText(price);
        t.qtyEdit.setText(qty);
        t.stopPriceEdit.setText(stop);
        t.orderButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A new PinDialog means the checks passed and the app is asking for the trading PIN. Any
        // other new dialog is read as a MessageDialog. When no dialog appears, the result is the
        // toast text.
        if (dialog != before && dialog instanceof PinDialog) {
            return "PIN";
        }
        return dialog != before ? ((MessageDialog) dialog).message : ShadowToast.getTextOfLatestToast();
    }

    /** Enters the PIN in the shown PIN dialog; returns that dialog. */
    static Dialog pin(String pin) {
        // Expects the PIN dialog opened by a preceding order() call. It returns that dialog so the
        // caller can pass it to nextDialog as the one to look past.
        PinDialog dialog = (PinDialog) ShadowDialog.getLatestDialog();
        dialog.pinEdit.setText(pin);
        ok(dialog);
        return dialog;
    }

    static Dialog nextDialog(Dialog before) throws Exception {
        // Waits for a dialog that both differs from the given one and is showing, so a dialog that
        // was dismissed or left over is not taken as the reply.
        Harness.waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the dialog's last button (OK). */
    static void ok(Dialog dialog) {
        ViewGroup buttons = ((SimpleDialog) dialog).buttons;
        // OK is taken to be the last child of the button row. Idling afterwards runs the work the
        // click posts, such as opening the next dialog or screen.
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        Harness.idle();
    }

    /** The last mode (67) sent for an RP (depth) request of the stock, or -1. */
    static int depthMode(String index) throws Exception {
        int mode = -1;
        // Parses every recorded message as JSON and keeps overwriting the result, so the value
        // returned belongs to the most recent matching RP message. Any message without "mt" would
        // throw a JSONException.
        for (String message : sent) {
            JSONObject json = new JSONObject(message);
            if (json.getString("mt").equals("RP") && json.getJSONObject("data").getString("1").equals(index)) {
                mode = json.getJSONObject("data").getInt("67");
            }
        }
        return mode;
    }

    @Test
    public void buyFromTheDepthWheelIsPreviewedConfirmedAndHeldByTheBroker() throws Exception {
        login("DEMO01", "demo1234");
        TradeFragment t = trade("1295", "PBBANK", "100", 1);
        assertEquals("1295 - PBBANK", t.stockNameCode.getText().toString());
        assertEquals(View.GONE, t.orderEntryLayout.getVisibility());
        assertEquals(View.GONE, t.stopPriceEdit.getVisibility());
        Map<String, Object> q = t.detailRow.values;
        // Reads the displayed price from the quote row: key 87, or key 153 when key 87 is 0. The
        // change against key 152 then decides the sign text and the colour checked below.
        int price = (Integer) q.get("87") == 0 ? (Integer) q.get("153") : (Integer) q.get("87");
        int change = price - (Integer) q.get("152");
        assertEquals(FormatUtils.formatPrice(price), t.stockPrice.getText().toString());
        // The change text is "-" when key 87 is 0 or the change is zero; otherwise a positive
        // change gets a leading "+".
        assertEquals((Integer) q.get("87") == 0 || change == 0 ? "-" : (change > 0 ? "+" : "") + FormatUtils.formatPrice(change),
                t.changeText.getText().toString());
        int colour = change > 0 ? R.attr.up_text_color : change < 0 ? R.attr.down_text_color : R.attr.unchange_text_color;
        assertEquals(ViewUtils.getAttrColor(activity, colour), t.stockPrice.getCurrentTextColor());
        assertEquals(FormatUtils.formatPrice((Integer) q.get("83")), t.stockInfo.upperLimit);
        // The limit arrives asynchronously, so the test waits for a form like "12,345.67": digit
        // groups with commas and exactly two decimals.
        Harness.waitFor("the trading limit", () -> t.tradingLimit.getText().toString().matches("[\\d,]+\\.\\d\\d"));
        Harness.waitFor("the depth in the wheel", () -> t.priceLabels != null && t.priceLabels.size() > 2);
        // More than two labels are required so the pick is a depth level. The last label is the
        // lowest bid, because asks are listed above bids with the highest first.
        int pick = t.priceLabels.size() - 1;
        t.priceWheel.setCurrentItem(pick);
        String chosen = t.priceLabels.get(pick);
        // Turning the wheel must copy the chosen label into the price field and set the prefix
        // shown beside it.
        assertEquals(chosen, t.priceEdit.getText().toString());
        assertEquals(activity.getString(R.string.best_buy), t.pricePrefix.getText().toString());

        assertEquals("PIN", order(t, chosen, "2", ""));
        Dialog pin = pin("123456");
        Harness.waitFor("the preview", () -> Harness.current(activity) instanceof OrderPreviewFragment);
        assertEquals(0, depthMode("1295"));
        OrderPreviewFragment preview = (OrderPreviewFragment) Harness.current(activity);
        String orderNo = preview.orderDetail.orderNo;
        assertEquals(Double.parseDouble(chosen), Double.parseDouble(preview.orderDetail.price), 1e-9);
        String details = ((TextView) preview.getView().findViewById(R.id.preview_details)).getText().toString();
        // The preview text is checked piece by piece: the order number from the preview detail,
        // side, quantity and the default validity of today.
        assertTrue(details, details.contains("Order No.: " + orderNo) && details.contains("Side: Buy")
                && details.contains("Quantity: 2") && details.contains("Validity: " + activity.getString(R.string.today)));
        preview.getView().findViewById(R.id.preview_confirm).performClick();
        Dialog result = nextDialog(pin);
        assertEquals(activity.getString(R.string.order_confirmed, orderNo), ((MessageDialog) result).message);

        String[] status = new String[1];
        // Asks the broker for order status directly through the API client to prove the order is
        // held, not just shown as confirmed. Only onSuccess records anything, so the wait below
        // times out on failure or error.
        new ApiClient(activity, 1).requestOrderStatus(activity.getSession(), PreferenceStore.getInstance(activity).getSessionId(),
                "0", "1", new ApiClient.Callback() {
                    public void onSuccess(String response) {
                        status[0] = response;
                    }

                    public void onFailure(String message) {
                    }

                    public void onError(Throwable error) {
                    }
                });
        Harness.waitFor("the order status", () -> status[0] != null);
        String[] listed = status[0].split("\n")[1].split("\\|");
        assertEquals(Arrays.asList(orderNo, "1295", "B", "2"), Arrays.asList(listed[0], listed[3], listed[5], listed[7]));
        assertEquals(Double.parseDouble(chosen), Double.parseDouble(listed[6]), 1e-9);

        // closing the result returns to the cleared order form, subscribed again
        ok(result);
        assertTrue(Harness.current(activity) == t && t.qtyEdit.getText().length() == 0);
        assertEquals(1, depthMode("1295"));
    }

    /** Chooses a row of the modality (order type) picker. */
    static void modality(TradeFragment t, String label) {
        // Opens the picker and clicks every row whose first column equals the label. With
        // duplicate labels each one would be clicked in turn.
        t.modalitySpinner.performClick();
        SelectionDialog dialog = (SelectionDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < dialog.rows.size(); i++) {
            if (dialog.rows.get(i)[0].equals(label)) {
                dialog.listView.performItemClick(null, i, i);
            }
        }
    }

    static String closest(String low, String high) {
        // Builds the text shown when a price falls between two ticks, with the two neighbouring
        // valid prices.
        return "Price entered is not valid. The closest valid price are MYR " + low + " and MYR " + high;
    }

    @Test
    public void orderChecksShowWhyAndSendNothing() throws Exception {
        login("DEMO01", "demo1234");
        TradeFragment t = trade("1295", "PBBANK", "100", 1);
        String quote = t.stockPrice.getText().toString();
        // The price check comes before the quantity check: an empty price with a quantity gives
        // insert_price, and a valid price with no quantity gives insert_qty.
        assertEquals(activity.getString(R.string.insert_price), order(t, "", "1", ""));
        assertEquals(activity.getString(R.string.insert_qty), order(t, quote, "", ""));
        // tick sizes by price band: 0.005 below 1, 0.01 below 10, 0.02 below 100, 0.10 above
        assertEquals(closest("0.500", "0.505"), order(t, "0.503", "1", ""));
        assertEquals(closest("0.505", "0.510"), order(t, "0.507", "1", ""));
        assertEquals(closest("4.420", "4.430"), order(t, "4.425", "1", ""));
        assertEquals(closest("13.20", "13.22"), order(t, "13.21", "1", ""));
        assertEquals(closest("100.00", "100.10"), order(t, "100.03", "1", ""));
        // limits from the quote: previous close 4.420 +-30% on the tick
        assertEquals("Price entered is above limit.\nMaximum allowed is MYR 5.740", order(t, "5.75", "1", ""));
        assertEquals("Price entered is below limit.\nMinimum allowed is MYR 3.100", order(t, "3.09", "1", ""));
        assertEquals("PIN", order(t, "5.74", "1", ""));
        // Cancelling the PIN dialog drops the order, so nothing is sent and the next order()
        // starts with no PIN dialog showing.
        ShadowDialog.getLatestDialog().cancel();

        // stop limit: a buy stops above the last done price, a sell below it
        modality(t, activity.getString(R.string.stop_limit));
        assertEquals(View.VISIBLE, t.stopPriceEdit.getVisibility());
        // Stop limit shows the stop field and makes it required. The stop price also goes through
        // the same tick check as the order price.
        assertEquals("Please insert Stop Price", order(t, quote, "1", ""));
        assertEquals(closest("4.420", "4.430"), order(t, quote, "1", "4.425"));
        // l is in thousandths, so l + 10 is 0.010 above it. Price l+10 with stop l+20 fails
        // because the price is below the stop. Both at l fail because the stop is not above last
        // done. Both at l+10 pass.
        int l = last(t);
        assertEquals("Order Price must be above or equal to Stop Price.", order(t, FormatUtils.formatPrice(l + 10), "1", FormatUtils.formatPrice(l + 20)));
        assertEquals("Stop Price must be above Last Done Price.", order(t, FormatUtils.formatPrice(l), "1", FormatUtils.formatPrice(l)));
        assertEquals("PIN", order(t, FormatUtils.formatPrice(l + 10), "1", FormatUtils.formatPrice(l + 10)));
        ShadowDialog.getLatestDialog().cancel();
        // Switching to Sell hides the stop field again and shows the order entry layout. Stop
        // limit therefore has to be chosen again before the mirrored sell checks.
        t.sellButton.performClick();
        assertEquals(View.GONE, t.stopPriceEdit.getVisibility());
        assertEquals(View.VISIBLE, t.orderEntryLayout.getVisibility());
        modality(t, activity.getString(R.string.stop_limit));
        l = last(t);
        assertEquals("Order Price must be below or equal to Stop Price.", order(t, FormatUtils.formatPrice(l - 10), "1", FormatUtils.formatPrice(l - 20)));
        assertEquals("Stop Price must be below Last Done Price.", order(t, FormatUtils.formatPrice(l), "1", FormatUtils.formatPrice(l)));
        assertEquals("PIN", order(t, FormatUtils.formatPrice(l - 10), "1", FormatUtils.formatPrice(l - 10)));
        ShadowDialog.getLatestDialog().cancel();

        // an exchange traded fund is not held to the tick size
        activity.onBackPressed();
        activity.onBackPressed();
        TradeFragment etf = trade("6001", "GOLDETF", "600", 1);
        // 1.255 is not on the 0.01 tick for its band, yet this stock on board 600 goes straight to
        // the PIN.
        assertEquals("PIN", order(etf, "1.255", "1", ""));

        // without account info the screen opens with no order button
        activity.onBackPressed();
        activity.onBackPressed();
        // With accountInfo cleared, the Sell form opened next has its order button hidden.
        activity.accountInfo = null;
        assertEquals(View.GONE, trade("1295", "PBBANK", "100", 2).orderButton.getVisibility());
    }

    @Test
    public void orderRepliesLeadToPreviewProceedNextDayPinAgainErrorsOrLogin() throws Exception {
        login("DEMO02", "demo5678");
        TradeFragment t = trade("1295", "PBBANK", "100", 1);
        String price = t.stockPrice.getText().toString();

        // an invalid trading PIN: the message, then the PIN dialog again
        assertEquals("PIN", order(t, price, "1", ""));
        // The PIN is wrong: the broker's message is shown, and closing it brings the PIN dialog
        // back so the user can retry.
        Dialog error = nextDialog(pin("000000"));
        assertEquals("invalid trading pin", ((MessageDialog) error).message);
        ok(error);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PinDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().cancel();

        // another error is shown and the form stays
        assertEquals("PIN", order(t, price, "0", ""));
        // Quantity 0 passes the local checks and is refused by the broker after the PIN. The form
        // stays enabled, and the error dialog remains the latest dialog with nothing opened after
        // it.
        error = nextDialog(pin("567890"));
        assertEquals("Invalid quantity", ((MessageDialog) error).message);
        ok(error);
        assertTrue(t.orderButton.isEnabled() && ShadowDialog.getLatestDialog() == error);

        // short of funds: the remark, then asked to proceed to the preview
        assertEquals("PIN", order(t, price, "1000", ""));
        // Quantity 1000 is short of funds. The remark is shown first, then a confirm dialog, and
        // accepting it opens the preview carrying the same remark.
        Dialog remark = nextDialog(pin("567890"));
        assertTrue(((MessageDialog) remark).message.startsWith("Short of funds"));
        ok(remark);
        ConfirmDialog proceed = (ConfirmDialog) nextDialog(remark);
        assertEquals("Would you like to proceed?", proceed.message);
        ok(proceed);
        Harness.waitFor("the preview", () -> Harness.current(activity) instanceof OrderPreviewFragment);
        assertTrue(((OrderPreviewFragment) Harness.current(activity)).orderDetail.remark.startsWith("Short of funds"));
        activity.onBackPressed();
        Harness.waitFor("the order form", () -> Harness.current(activity) == t);

        // a non-trading day offers the order for the next trading day
        ZoneId zone = ZoneId.systemDefault();
        // Fixes the broker clock on a non-trading day. The finally block puts back a weekday clock
        // even if an assertion fails, so the rest of the test and later tests are not refused.
        BrokerStub.clock = Clock.fixed(LocalDateTime.of(2024, 6, 1, 10, 0).atZone(zone).toInstant(), zone);
        try {
            assertEquals("PIN", order(t, price, "1", ""));
            ConfirmDialog nextDay = (ConfirmDialog) nextDialog(pin("567890"));
            // The next-day prompt is the string resource with its [CONTENT] placeholder replaced
            // by the broker's reason.
            assertEquals(activity.getString(R.string.next_day_order).replace("[CONTENT]", "Non-trading day"), nextDay.message);
            ok(nextDay);
            Harness.waitFor("the preview", () -> Harness.current(activity) instanceof OrderPreviewFragment);
        } finally {
            BrokerStub.clock = Harness.weekday();
        }
        OrderPreviewFragment preview = (OrderPreviewFragment) Harness.current(activity);
        assertEquals(activity.getString(R.string.next_day_order_lbl), preview.orderDetail.validity);
        // A next-day order expires on the next trade date stored in preferences.
        assertEquals(PreferenceStore.getInstance(activity).getString("next_trade_date"), preview.orderDetail.expiryDate);
        activity.onBackPressed();
        Harness.waitFor("the order form", () -> Harness.current(activity) == t);

        // good till a date: a weekend is refused, a weekday is the expiry date
        t.validitySpinner.performClick();
        ((SelectionDialog) ShadowDialog.getLatestDialog()).listView.performItemClick(null, 1, 1);
        // Finds the first Saturday at least seven days ahead. That date is refused with a toast
        // and validity stays today. Adding two days gives the following Monday, which is accepted.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 7);
        while (day.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
            day.add(Calendar.DATE, 1);
        }
        // Calls the date listener directly instead of driving the picker UI. The month is passed
        // zero-based, as Calendar stores it.
        t.datePickerDialog.getOnDateSetListener().onDateSet(t.datePickerDialog, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        assertEquals(activity.getString(R.string.non_trading_day), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.today), t.validityText.getText().toString());
        day.add(Calendar.DATE, 2);
        t.datePickerDialog.getOnDateSetListener().onDateSet(t.datePickerDialog, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The form shows the date as dd/MM/yyyy, while the preview expiry below uses yyyyMMdd.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(day.getTime()), t.validityText.getText().toString());
        assertEquals("PIN", order(t, price, "1", ""));
        pin("567890");
        Harness.waitFor("the preview", () -> Harness.current(activity) instanceof OrderPreviewFragment);
        preview = (OrderPreviewFragment) Harness.current(activity);
        assertEquals(activity.getString(R.string.gtd), preview.orderDetail.validity);
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(day.getTime()), preview.orderDetail.expiryDate);
        // Notes the dialog shown before confirming so the result dialog can be waited for after
        // it.
        Dialog shown = ShadowDialog.getLatestDialog();
        preview.getView().findViewById(R.id.preview_confirm).performClick();
        ok(nextDialog(shown));
        Harness.waitFor("the order form", () -> Harness.current(activity) == t);

        // skipping the confirmation confirms at once, a day order again after the GTD one
        t.skipCheckBox.setChecked(true);
        assertEquals("PIN", order(t, price, "1", ""));
        Dialog result = nextDialog(pin("567890"));
        // Formatting order_confirmed with an empty order number gives the text the real message
        // must start with.
        assertTrue(((MessageDialog) result).message.startsWith(activity.getString(R.string.order_confirmed, "")));
        ok(result);
        // With skip checked, closing the result returns to the stock screen rather than the form.
        Harness.waitFor("the stock screen", () -> Harness.current(activity) instanceof StockFragment);

        // an expired session goes to the login screen
        TradeFragment again = trade("1295", "PBBANK", "100", 1);
        // Saving a stale password for the account before ordering makes the order after the PIN
        // end on the login screen.
        PreferenceStore.getInstance(activity).saveLogin("DEMO02", "stale");
        assertEquals("PIN", order(again, price, "1", ""));
        pin("567890");
        Harness.waitFor("the login screen", () -> Harness.current(activity) instanceof LoginFragment);
    }

    static DetailRow row(Object... fields) {
        DetailRow row = new DetailRow();
        // Arguments alternate key and value. An odd count throws an index error, and a key that is
        // not a String throws a ClassCastException.
        for (int i = 0; i < fields.length; i += 2) {
            row.values.put((String) fields[i], fields[i + 1]);
        }
        return row;
    }

    /** An MD row: type 1 snapshot or 0 update; levels are {price, qty, orders}, buys then sells. */
    static DetailRow depth(int type, int buys, int[]... levels) {
        ArrayList<Integer> prices = new ArrayList<>(), qty = new ArrayList<>(), orders = new ArrayList<>();
        for (int[] level : levels) {
            prices.add(level[0]);
            qty.add(level[1]);
            orders.add(level[2]);
        }
        // The first `buys` levels are the buy side and the rest are sells. Prices, quantities and
        // order counts go in as parallel lists under keys 209, 210 and 91.
        return row("1", 1155, "71", type, "79", buys, "80", levels.length - buys, "153", 9500, "209", prices, "210", qty, "91", orders);
    }

    static List<Integer> prices(List<Map<String, Integer>> side) {
        List<Integer> prices = new ArrayList<>();
        for (Map<String, Integer> level : side) {
            prices.add(level.get("price"));
        }
        return prices;
    }

    @Test
    public void depthSnapshotsAndUpdatesMergeIntoTheWheel() throws Exception {
        login("DEMO01", "demo1234");
        // a Watchlist line, quoted with a best sell of 5.010, opens the stock, then Buy
        Harness.waitFor("the groups", () -> ((DashboardFragment) Harness.current(activity)).favoriteGroupData != null);
        FavoriteFragment group = new FavoriteFragment();
        group.groupId = "1";
        activity.openFragment(group, 2, false);
        Harness.idle();
        // Pushes an SG row for one stock into the group so its line can be tapped to open the
        // stock screen.
        activity.updateData("SG", row("66", 1, "1", 1155, "33", "1155", "38", "MAYBANK", "35", "100", "87", 5000, "153", 5000,
                "88", 5000, "89", 5010));
        group.listView.performItemClick(group.adapter.getView(0, null, group.listView), 0, 0);
        Harness.idle();
        Harness.current(activity).getView().findViewById(R.id.stock_buy).performClick();
        Harness.waitFor("the stock's own depth", () -> Harness.current(activity) instanceof TradeFragment
                && ((TradeFragment) Harness.current(activity)).priceLabels != null);
        TradeFragment t = (TradeFragment) Harness.current(activity);
        int limit = t.depthLimit;
        // Builds limit+1 buys from 5000 down in steps of 10, then a zero row, then two sells. The
        // buy count passed is limit+2, so it includes the zero row. Only the first `limit` buys
        // are expected to survive.
        int[][] levels = new int[limit + 4][];
        List<Integer> buys = new ArrayList<>();
        for (int i = 0; i <= limit; i++) {
            levels[i] = new int[] {5000 - 10 * i, 100 + i, 1};
            if (i < limit) {
                buys.add(5000 - 10 * i);
            }
        }
        levels[limit + 1] = new int[] {0, 0, 0};
        levels[limit + 2] = new int[] {5030, 5, 1};
        levels[limit + 3] = new int[] {5010, 6, 1};
        // a snapshot: zero rows dropped, each side cut to the depth limit
        activity.updateData("MD", depth(1, limit + 2, levels));
        assertEquals(buys, prices(t.buyDepth));
        assertEquals(Arrays.asList(5030, 5010), prices(t.sellDepth));
        List<String> labels = new ArrayList<>(Arrays.asList("5.030", "5.010"));
        for (int price : buys) {
            labels.add(FormatUtils.formatPrice(price));
        }
        // Labels list asks highest first, then bids highest first. For a buy the wheel starts on
        // the best sell, 5.010.
        assertEquals(labels, t.priceLabels); // asks above bids, highest first
        assertEquals(labels, t.priceAdapter.items);
        assertEquals(activity.getString(R.string.best_sell), t.priceAdvice.get(1));
        assertEquals(activity.getString(R.string.best_buy), t.priceAdvice.get(2));
        assertEquals("5.010", t.priceLabels.get(t.priceWheel.currentItem));

        // an update: a level with no quantity and orders goes, a new price comes in, a known one changes,
        // an unlisted zero price is ignored
        activity.updateData("MD", depth(0, 4, new int[] {4990, 0, 0}, new int[] {5005, 7, 1}, new int[] {5000, 55, 3},
                new int[] {0, 5, 1}, new int[] {5030, 0, 0}, new int[] {5020, 9, 2}));
        buys.remove(Integer.valueOf(4990));
        buys.add(0, 5005);
        assertEquals(buys, prices(t.buyDepth));
        assertEquals(55, (int) t.buyDepth.get(1).get("qty"));
        assertEquals(Arrays.asList(5020, 5010), prices(t.sellDepth));
        assertEquals(Arrays.asList("5.020", "5.010", "5.005", "5.000"), t.priceLabels.subList(0, 4));
        // Rebuilding the wheel after an update must leave exactly one changing listener rather
        // than adding another each time.
        assertEquals(1, t.priceWheel.changingListeners.size());

        // the next snapshot replaces both sides
        activity.updateData("MD", depth(1, 1, new int[] {4800, 1, 1}, new int[] {4810, 2, 1}));
        assertEquals(Arrays.asList("4.810", "4.800"), t.priceLabels);
    }
}
