/*
 * Drives the dashboard end to end against a local broker stub: each test makes a fresh stub user,
 * logs in through Harness, and works the list rows, pickers and dialogs as a user would. A
 * recording socket collects every message the app sends into sent, and subs and lastMode filter
 * those by request id to show which stock lists are subscribed and whether the latest message took
 * or let go of them. api posts form requests straight to the stub under the app's own session, so
 * broker data can be changed behind the app's back. dropSingletons disconnects and clears the
 * shared singletons after every test so the next login starts from nothing.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.utils.FormatUtils;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.data.DataStore;
import app.favorites.FavoritesStore;
import app.utils.PreferenceStore;
import app.socket.SocketManager;
import app.socket.models.StockInfo;
import app.ui.dialogs.SelectionDialog;

import com.briletia.msebroker_sgt.activities.Harness;
import com.briletia.msebroker_sgt.activities.MainActivity;
import com.briletia.msebroker_sgt.activities.R;
import com.trading.mobile.core.adapters.HeaderPagerAdapter;
import com.trading.mobile.core.ui.dialogs.SecondaryDialog;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.BrokerStub;

@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {

    /**
     * Static and copy-on-write because the recording socket appends from other threads while test
     * code iterates it; tests clear it just before the step whose messages they check.
     */
    static final List<String> sent = new CopyOnWriteArrayList<>();
    /**
     * Static so the counter survives JUnit's new instance per test, giving every test its own stub
     * user id: TDASH1, TDASH2 and so on.
     */
    static int users;
    MainActivity activity;

    /** Logs in with fresh app singletons and a socket that records what the app sends. */
    DashboardFragment login(String user, String password) throws Exception {
        // Clearing these before starting forces the login to load favorites and data afresh
        // instead of reusing the last user's; the repeated login in the first test relies on this
        // to show the group is read from storage.
        FavoritesStore.instance = null;
        DataStore.instance = null;
        Harness.recordSocket(sent);
        activity = Harness.start();
        Harness.typeLogin(activity, user, password);
        // Login completes asynchronously, so this polls until the dashboard is current and its
        // group data has been filled, not merely until the fragment exists.
        Harness.waitFor("the group list", () -> Harness.current(activity) instanceof DashboardFragment
                && ((DashboardFragment) Harness.current(activity)).favoriteGroupData != null);
        return (DashboardFragment) Harness.current(activity);
    }

    @After
    public void dropSingletons() {
        SocketManager.instance.disconnect();
        SocketManager.instance = null;
        FavoritesStore.instance = null;
        DataStore.instance = null;
    }

    /** A new broker user (password pass1234, PIN 111111) holding the given stocks. */
    static String newUser(String... codes) throws Exception {
        BrokerStub stub = BrokerStub.ensureStarted();
        String id = "TDASH" + (++users);
        // The stub's user and holding factories are reached by reflection, so the parameter type
        // lists must match their declarations exactly or getDeclaredMethod throws
        // NoSuchMethodException.
        Method user = BrokerStub.class.getDeclaredMethod("user", String.class, String.class, String.class, String.class,
                String.class, String.class, String.class, double.class, String.class);
        user.setAccessible(true);
        Object u = user.invoke(stub, id, "pass1234", "111111", "Dash", "C" + id, "A" + id, "0", 100000d, "TA");
        Method holding = BrokerStub.class.getDeclaredMethod("holding", u.getClass(), String.class, String.class,
                int.class, double.class);
        holding.setAccessible(true);
        for (String code : codes) {
            // holding is invoked with a null target, so it is called statically; each holding gets
            // the name "S" plus the code, quantity 1 and price 1.5, which the portfolio screen
            // later shows as "S5250 (5250)\n1 x 1.500".
            holding.invoke(null, u, code, "S" + code, 1, 1.5);
        }
        return id;
    }

    View row(DashboardFragment d, int i) {
        return d.listAdapter.getView(i, null, d.listView);
    }

    void tap(DashboardFragment d, int i) {
        // List positions count header views, so the adapter index is shifted by the header count;
        // without the shift a tap would land on the row above the intended one whenever headers
        // exist.
        d.listView.performItemClick(row(d, i), i + d.listView.getHeaderViewsCount(), i);
        Harness.idle();
    }

    List<String> titles(DashboardFragment d) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < d.listAdapter.getCount(); i++) {
            TextView title = (TextView) row(d, i).findViewById(R.id.row_title);
            // Only the trailing add item lacks a title view, so titles reads like [Watchlist,
            // add], and an empty dashboard gives just [add].
            titles.add(title == null ? "add" : title.getText().toString());
        }
        return titles;
    }

    static List<View> lines(View row) {
        ViewGroup group = (ViewGroup) row.findViewById(R.id.row_lines);
        List<View> lines = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            lines.add(group.getChildAt(i));
        }
        return lines;
    }

    static List<String> labels(SelectionDialog dialog) {
        List<String> labels = new ArrayList<>();
        for (String[] row : dialog.rows) {
            labels.add(row[0]);
        }
        return labels;
    }

    static void choose(SelectionDialog dialog, String label) {
        int i = labels(dialog).indexOf(label);
        // Failing with the full label list shows what the dialog actually offered when an expected
        // label is missing.
        assertTrue(label + " in " + labels(dialog), i >= 0);
        dialog.listView.performItemClick(null, i, i);
        Harness.idle();
    }

    /** Waits for a group picker other than the given one. */
    SelectionDialog picker(Dialog old) throws InterruptedException {
        String title = s(R.string.favorite_group);
        // The previous picker can still be the latest dialog right after a choice, so the wait
        // demands a different instance that is a SelectionDialog, carries the group-picker title
        // and is showing; passing null accepts the first picker.
        Harness.waitFor("the group picker", () -> ShadowDialog.getLatestDialog() != old
                && ShadowDialog.getLatestDialog() instanceof SelectionDialog
                && title.equals(((SelectionDialog) ShadowDialog.getLatestDialog()).title)
                && ShadowDialog.getLatestDialog().isShowing());
        return (SelectionDialog) ShadowDialog.getLatestDialog();
    }

    /** The data of the RS messages sent for the request id, in order. */
    static List<JSONObject> subs(int id) throws Exception {
        List<JSONObject> subs = new ArrayList<>();
        for (String message : sent) {
            JSONObject data = new JSONObject(message).optJSONObject("data");
            // Messages without a data object are skipped; the rest are kept when key "66" equals
            // the id, preserving send order so the last entry is the latest.
            if (data != null && data.optInt("66") == id) {
                subs.add(data);
            }
        }
        return subs;
    }

    static int lastMode(int id) {
        try {
            List<JSONObject> subs = subs(id);
            // Returns -1 when nothing was sent for the id, so a wait for a mode keeps polling
            // instead of failing. Checked exceptions become AssertionError because waitFor lambdas
            // cannot throw them.
            return subs.isEmpty() ? -1 : subs.get(subs.size() - 1).getInt("67");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    String s(int id) {
        return activity.getString(id);
    }

    static SelectionDialog latest() {
        return (SelectionDialog) ShadowDialog.getLatestDialog();
    }

    /** Creates a group through the picker's "add new" row; returns the picker shown again. */
    SelectionDialog newGroup(SelectionDialog picker, String name) throws Exception {
        choose(picker, s(R.string.add_new_fav_group));
        SecondaryDialog input = (SecondaryDialog) ShadowDialog.getLatestDialog();
        input.input.setText(name);
        // The second child of the button row confirms the name; picker(picker) then waits for the
        // reshown picker, which must be a different dialog from the one passed in.
        input.buttons.getChildAt(1).performClick();
        return picker(picker);
    }

    /** A broker request in the app's session, as the broker stub's header documents it. */
    String api(String user, String path, String form) throws Exception {
        // The stored session id and the user id are appended so the stub handles the request
        // within the app's logged-in session.
        form += "&sid=" + PreferenceStore.getInstance(activity).getSessionId() + "&uid=" + user;
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8181/" + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    void order(String user, String price) throws Exception {
        // The PIN is encrypted and then URL-encoded so the encrypted text cannot break the form.
        // The third '*'-separated field of the reply is taken as the order number for the confirm
        // call, so a reply "p*q*77" confirms order 77.
        String reply = api(user, "trade", "neworderadvanced&pwd=" + URLEncoder.encode(FormatUtils.encrypt("111111", "MsfRhjtryLvGrm62"), "UTF-8")
                + "&orderType=B&sCode=1155&sname=MAYBANK&lot=1&modality=2&ordervalidity=0&orderdate=20991231&price=" + price);
        api(user, "trade", "confirmorder&ordno=" + reply.split("\\*")[2]);
    }

    List<String> texts(View row, int id) {
        List<String> texts = new ArrayList<>();
        for (View line : lines(row)) {
            texts.add(((TextView) line.findViewById(id)).getText().toString());
        }
        return texts;
    }

    @Test
    public void dashboardShowsTheChosenGroupWithLiveQuotes() throws Exception {
        String user = newUser();
        DashboardFragment d = login(user, "pass1234");
        // A user with no groups shows only the add item.
        assertEquals(Arrays.asList("add"), titles(d));
        api(user, "favgroupadd", "name=Watchlist");
        api(user, "favgroupupdate", "gid=1&act=a&code=1155");
        api(user, "favgroupupdate", "gid=1&act=a&code=5347");
        tap(d, 0);
        // Tapping the add item opens the type chooser; choosing the group type opens the picker,
        // which lists the group made on the stub just above.
        choose(latest(), s(R.string.favorite_group));
        choose(picker(null), "Watchlist");
        assertEquals(Arrays.asList("Watchlist", "add"), titles(d));
        assertTrue(d.favoriteStore.hasFavoriteGroup(s(R.string.type_favorite), "1"));
        // Group id 1 is also the request id of its quote subscription; the tests expect mode 1
        // after a list is taken and mode 0 after it is let go.
        assertEquals(1, lastMode(1));
        assertEquals("[\"1155\",\"5347\"]", subs(1).get(0).getJSONArray("1").toString());
        Harness.waitFor("quotes in the group row", () -> lines(row(d, 0)).size() == 2
                && lines(row(d, 0)).get(1).getTag() instanceof StockInfo
                && texts(row(d, 0), R.id.line_name).equals(Arrays.asList("MAYBANK", "TENAGA")));
        // Prices are matched by pattern, not by value, because live quotes vary; three decimals
        // are required.
        assertTrue(texts(row(d, 0), R.id.line_price).get(0).matches("\\d+\\.\\d{3}"));

        // a quoted line opens its stock; the dashboard lets the group go and takes it again on return
        sent.clear();
        lines(row(d, 0)).get(1).performClick();
        Harness.idle();
        assertEquals("5347", ((StockFragment) Harness.current(activity)).stockInfo.stockCode);
        // Opening the stock screen sends a mode-0 message for the group, and returning sends mode
        // 1 again, which is what the wait below polls for.
        assertEquals(0, lastMode(1));
        sent.clear();
        activity.onBackPressed();
        Harness.waitFor("the group subscribed again", () -> Harness.current(activity) == d && lastMode(1) == 1);
        tap(d, 0);
        assertEquals("1", ((FavoriteFragment) Harness.current(activity)).groupId);

        // the next login shows the stored group and subscribes it
        DashboardFragment next = login(user, "pass1234");
        // The fresh login clears the singletons, so the group row and its subscription here come
        // from what was stored, not from memory.
        Harness.waitFor("the stored group", () -> titles(next).equals(Arrays.asList("Watchlist", "add")) && lastMode(1) == 1);

        // emptied on the broker, the group lists no stocks once the list is loaded again
        api(user, "favgroupupdate", "gid=1&act=d&code=1155");
        api(user, "favgroupupdate", "gid=1&act=d&code=5347");
        tap(next, 0);
        sent.clear();
        activity.onBackPressed();
        Harness.waitFor("the list loaded again", () -> Harness.current(activity) == next && lastMode(1) == 1);
        tap(next, 0);
        // Leaving and returning reloads the group from the broker, so the codes removed through
        // api above are gone from the favorite screen.
        assertTrue(((FavoriteFragment) Harness.current(activity)).codes.isEmpty());
    }

    @Test
    public void rowsAreAddedAndRemovedByTheirRules() throws Exception {
        // A holding is given so the portfolio type has something to show.
        DashboardFragment d = login(newUser("1155"), "pass1234");
        String group = s(R.string.favorite_group), orders = s(R.string.order_status), portfolio = s(R.string.portfolio);
        tap(d, 0);
        assertEquals(Arrays.asList(group, orders, portfolio), labels(latest()));
        choose(latest(), orders);
        tap(d, 1);
        // The chooser offers only the types not yet on the dashboard: once order status is added,
        // tapping the add item (now index 1) lists only group and portfolio.
        assertEquals(Arrays.asList(group, portfolio), labels(latest()));
        choose(latest(), portfolio);
        assertEquals(Arrays.asList(orders, portfolio, "add"), titles(d));
        assertTrue(d.favoriteStore.hasFavoriteType(s(R.string.type_vieworders)));
        assertTrue(d.favoriteStore.hasFavoriteType(s(R.string.type_portfolio)));

        // with both rows shown the add item opens the group picker; a new group shows in it
        tap(d, 2);
        SelectionDialog picker = picker(null);
        assertEquals(Arrays.asList(s(R.string.add_new_fav_group)), labels(picker));
        picker = newGroup(picker, "Banks");
        // Column 1 of a picker row holds the group id; the new group is row 0, ahead of the
        // add-new row.
        String id = picker.rows.get(0)[1];
        choose(picker, "Banks");
        assertEquals(Arrays.asList(orders, portfolio, "Banks", "add"), titles(d));
        assertTrue(d.favoriteStore.hasFavoriteGroup(s(R.string.type_favorite), id));
        // Choosing a group that is already shown removes its row and its stored entry; the next
        // choice adds it back.
        choose(picker, "Banks");
        assertEquals(Arrays.asList(orders, portfolio, "add"), titles(d));
        assertFalse(d.favoriteStore.hasFavoriteGroup(s(R.string.type_favorite), id));
        choose(picker, "Banks");
        picker.cancel();

        // the order-status row opens its screen; its remove mark drops it, and the add item offers it again
        tap(d, 0);
        assertTrue(Harness.current(activity) instanceof OrderStatusFragment);
        activity.onBackPressed();
        Harness.idle();
        row(d, 0).findViewById(R.id.row_remove).performClick();
        assertEquals(Arrays.asList(portfolio, "Banks", "add"), titles(d));
        assertFalse(d.favoriteStore.hasFavoriteType(s(R.string.type_vieworders)));
        // After order status is removed the rows are portfolio, Banks and add, so the add item is
        // at index 2 and offers group and order status again.
        tap(d, 2);
        assertEquals(Arrays.asList(group, orders), labels(latest()));
    }

    @Test
    public void orderAndPortfolioRowsShowFiveEachAndResubscribe() throws Exception {
        String user = newUser("1155", "1295", "5347", "6888", "7113", "5250");
        DashboardFragment d = login(user, "pass1234");
        for (int i = 1; i <= 6; i++) {
            // Prices run 1.01 to 1.06; the order row keeps the newest five, newest first, so the
            // 1.020 order is the last shown and the 1.010 order drops off.
            order(user, "1.0" + i);
        }
        tap(d, 0);
        choose(latest(), s(R.string.order_status));
        Harness.waitFor("five orders", () -> lines(row(d, 0)).size() == 5);
        assertEquals(Arrays.asList("1.060 x 1", "1.050 x 1", "1.040 x 1", "1.030 x 1", "1.020 x 1"),
                texts(row(d, 0), R.id.line_price));

        tap(d, 1);
        choose(latest(), s(R.string.portfolio));
        Harness.waitFor("quotes in the first five holdings", () -> texts(row(d, 1), R.id.line_name).equals(
                Arrays.asList("MAYBANK  x1", "PBBANK  x1", "TENAGA  x1", "AXIATA  x1", "TOPGLOV  x1")));
        // The portfolio row subscribes only its first five holdings under request id 9999998; the
        // sixth, 5250, is left out of the list checked next.
        assertEquals(1, lastMode(9999998));
        assertEquals("[\"1155\",\"1295\",\"5347\",\"6888\",\"7113\"]", subs(9999998).get(0).getJSONArray("1").toString());

        // a reconnect sends the portfolio stocks again and reloads the orders
        order(user, "1.07");
        sent.clear();
        SocketManager.instance.disconnect();
        SocketManager.instance.connect(s(R.string.socket_url));
        Harness.waitFor("the reconnect refresh", () -> lastMode(9999998) == 1
                && texts(row(d, 0), R.id.line_price).get(0).equals("1.070 x 1"));
        assertEquals(5, lines(row(d, 0)).size());

        // hidden, the stocks are let go and taken again when shown; suspended, the portfolio lines go too
        tap(d, 1);
        PortfoliosFragment portfolios = (PortfoliosFragment) Harness.current(activity);
        assertEquals(0, lastMode(9999998));
        // The full portfolio screen lists all six holdings, unlike the five-line row.
        Harness.waitFor("the portfolio screen", () -> portfolios.lines.size() == 6
                && portfolios.lines.get(5).equals("S5250 (5250)\n1 x 1.500"));
        activity.onBackPressed();
        Harness.waitFor("the stocks taken again", () -> lastMode(9999998) == 1);
        // suspendUpdates clears the portfolio lines and sends mode 0, unlike hiding, which keeps
        // the lines.
        d.suspendUpdates();
        Harness.waitFor("the portfolio lines cleared", () -> lines(row(d, 1)).isEmpty());
        assertEquals(0, lastMode(9999998));

        // after a logout, the next login (a new start) fills both stored rows
        activity.logout();
        // logout followed by a login with cleared singletons makes both stored rows load again
        // from scratch.
        DashboardFragment next = login(user, "pass1234");
        Harness.waitFor("the stored rows filled", () -> lines(row(next, 0)).size() == 5 && lines(row(next, 1)).size() == 5);
    }

    /** Opens the stock screen of the code and taps its group button; returns the screen. */
    StockFragment stockPicker(String code) {
        StockInfo info = new StockInfo();
        // The chained assignment sets index, code and name to the same code string.
        info.stockIndex = info.stockCode = info.stockName = code;
        info.boardCode = "100";
        activity.openFragment(StockFragment.newInstance(info), -1, false);
        Harness.idle();
        StockFragment stock = (StockFragment) Harness.current(activity);
        stock.getView().findViewById(R.id.stock_add_group).performClick();
        return stock;
    }

    void name(StockFragment stock, String name) {
        // The toast is reset first so added and the refusal wait only see toasts raised by this
        // confirmation.
        ShadowToast.reset();
        stock.groupDialog.input.setText(name);
        stock.groupDialog.buttons.getChildAt(1).performClick();
    }

    void added(SelectionDialog picker) throws InterruptedException {
        // Success needs both the stock-added toast and the picker being closed; either alone can
        // be left over from an earlier step.
        Harness.waitFor("the stock added", () -> s(R.string.stock_added).equals(ShadowToast.getTextOfLatestToast()) && !picker.isShowing());
    }

    @Test
    public void stockScreenAddsItsStockToANewOrAnExistingGroup() throws Exception {
        String user = newUser();
        DashboardFragment d = login(user, "pass1234");
        String addNew = s(R.string.add_new_fav_group);
        StockFragment stock = stockPicker("1155");
        SelectionDialog picker = picker(null);
        assertEquals(Arrays.asList(addNew), labels(picker));
        choose(picker, addNew);
        name(stock, "Mine");
        added(picker);
        activity.onBackPressed();
        Harness.idle();
        tap(d, 0);
        choose(latest(), s(R.string.favorite_group));
        SelectionDialog shown = picker(picker);
        choose(shown, "Mine");
        stockPicker("5347");
        SelectionDialog again = picker(shown);
        // Opened from the stock screen, the picker lists existing groups before the add-new row.
        assertEquals(Arrays.asList("Mine", addNew), labels(again));
        ShadowToast.reset();
        choose(again, "Mine");
        added(again);
        // The stub's group list must hold both codes in the order they were added, showing both
        // the new-group path and the existing-group path reached the broker.
        assertTrue(api(user, "favgroups", "").contains("<Name>Mine</Name><Stocks>1155,5347</Stocks>"));
        // the group's dashboard row shows the added stock
        activity.onBackPressed();
        Harness.waitFor("the stock in the group's row", () -> lines(row(d, 0)).size() == 2);

        // a name the broker refuses is shown, and the name can be typed again
        StockFragment last = stockPicker("1295");
        choose(picker(again), addNew);
        name(last, "Mine");
        Harness.waitFor("the refusal", () -> "Group name already exists.".equals(ShadowToast.getTextOfLatestToast()));
        // After the duplicate name is refused, the dialog stays open with its input enabled so
        // another name can be typed.
        assertTrue(last.groupDialog.isShowing() && last.groupDialog.input.isEnabled());
    }

    @Test
    public void pickerCutsLongNamesAndOffersNewGroupsBelowTen() throws Exception {
        DashboardFragment d = login(newUser(), "pass1234");
        tap(d, 0);
        choose(latest(), s(R.string.favorite_group));
        SelectionDialog picker = picker(null);
        String addNew = s(R.string.add_new_fav_group);
        for (int n = 0; n < 10; n++) {
            // Before each addition the picker holds n groups plus add-new as its last row; after
            // the tenth group the add-new row is no longer offered.
            assertEquals(n + 1, picker.rows.size());
            assertEquals(addNew, picker.rows.get(n)[0]);
            picker = newGroup(picker, n == 0 ? "Twenty-five characters!!!" : n == 1 ? "Group name of twenty" : "G" + n);
        }
        List<String> labels = labels(picker);
        assertEquals(10, labels.size());
        assertFalse(labels.contains(addNew));
        // Names longer than twenty characters are cut to twenty plus "...", so the 25-character
        // name becomes "Twenty-five characte..."; a name of exactly twenty is kept whole.
        assertEquals("Twenty-five characte...", labels.get(0));
        assertEquals("Group name of twenty", labels.get(1));
    }

    @Test
    public void headerPagesShowTheIndexAndFollowTheShownPage() throws Exception {
        DashboardFragment d = login("DEMO02", "demo5678");
        HeaderPagerAdapter pages = d.headerPagerAdapter;
        Harness.waitFor("the main index", () -> pages.mktSummaryFragment != null
                && pages.mktSummaryFragment.valueText.getText().toString().matches("\\d+\\.\\d{3}"));
        String chart = "file:///android_asset/mobile_mchart/indices_index_intra.html";
        assertEquals(chart, shadowOf(pages.indicesFragment.webView).getLastLoadedUrl());
        sent.clear();
        // Moving off the index page stops the chart's update interval in the web view and sends
        // exactly one message; moving back reloads the chart page.
        d.headerPager.setCurrentItem(1);
        Harness.idle();
        assertEquals("javascript:stopUpdateInterval()", shadowOf(pages.indicesFragment.webView).getLastLoadedUrl());
        assertEquals(Arrays.asList("{\"data\":\"x\",\"mt\":\"AC\"}"), sent);
        d.headerPager.setCurrentItem(0);
        Harness.idle();
        assertEquals(chart, shadowOf(pages.indicesFragment.webView).getLastLoadedUrl());
        pages.mktSummaryFragment.getView().performClick();
        Harness.idle();
        assertTrue(Harness.current(activity) instanceof MarketSummaryFragment);
    }
}
