/*
 * Drives the market summary screens of a logged-in MainActivity under Robolectric and checks them
 * against the activity's item store. The first test opens the summary from the options menu and
 * checks the index price, change text and colour against FormatUtils and the theme colours. It
 * then follows a board row into its stock listing and into a stock detail, backs out, and opens a
 * category count's detail. The second test opens a listing fragment on its own, feeds it one
 * socket message, and cycles its column modes and name sort by tapping the headers. Harness waits
 * for each asynchronous screen, and list() flattens rows into one string for each comparison.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.utils.FormatUtils;

import android.view.View;
import android.widget.TextView;

import app.model.DetailRow;
import app.socket.SocketManager;
import app.utils.ViewUtils;

import com.briletia.msebroker_sgt.activities.Harness;
import com.briletia.msebroker_sgt.activities.MainActivity;
import com.briletia.msebroker_sgt.activities.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MarketSummaryFragmentTest {

    /**
     * Returns the first ordered item whose "264" field matches the index name. It returns null
     * until the store holds that row, so the wait condition below can poll it safely.
     */
    static DetailRow klci(MainActivity activity) {
        for (DetailRow row : activity.itemStore.getOrderedItems()) {
            if ("FBM KLCI".equals(row.get("264")))
                return row;
        }
        return null;
    }

    @Test
    public void summaryShowsTheIndexAndABoardOpensItsListing() throws Exception {
        MainActivity activity = Harness.loggedIn();
        // Menu id 1 opens the summary. The wait needs both the adapter and the index row, because
        // the assertions below read both.
        activity.onOptionsItemSelected(new RoboMenuItem(1));
        Harness.waitFor("the boards", () -> Harness.current(activity) instanceof MarketSummaryFragment
                && ((MarketSummaryFragment) Harness.current(activity)).adapter != null && klci(activity) != null);
        MarketSummaryFragment summary = (MarketSummaryFragment) Harness.current(activity);
        // Both fields are cast to Integer, so a row holding another numeric type fails here with
        // ClassCastException rather than in an assertion.
        int value = (Integer) klci(activity).values.get("28"), previous = (Integer) klci(activity).values.get("24");
        assertEquals(FormatUtils.formatPrice(value), summary.priceText.getText().toString());
        String change = FormatUtils.formatChange(value, previous);
        // A change that formats as "0.000" is shown as a dash. For example, value 1500 and
        // previous 1500 give "0.000", so the label must read "-".
        assertEquals(change.equals("0.000") ? "-" : change, summary.priceStatText.getText().toString());
        // Value above previous picks the up colour, below picks the down colour, and equal picks
        // the unchanged colour. The attribute is then resolved through the activity theme, so the
        // expected colour follows the current theme.
        int colour = value > previous ? R.attr.up_text_color : value < previous ? R.attr.down_text_color : R.attr.unchange_text_color;
        assertEquals(ViewUtils.getAttrColor(activity, colour), summary.priceStatText.getCurrentTextColor());
        // one row per board; the category counts add up to the board's stocks
        assertEquals(4, summary.adapter.getCount());
        // The board name and the "999888" counts come from the stub's data, so changing the stub's
        // stocks changes these expected numbers.
        assertEquals("Main Market", summary.adapter.items.get(1).get("265"));
        assertEquals("9", summary.adapter.items.get(0).get("999888"));
        assertEquals("5", summary.adapter.items.get(1).get("999888"));

        // performItemClick is given a freshly built row view for position 1. The listing's title
        // is the short board name, not the full "265" name shown on the summary.
        summary.listView.performItemClick(summary.adapter.getView(1, null, summary.listView), 1, 1);
        Harness.waitFor("the board's stocks", () -> Harness.current(activity) instanceof MarketSummaryListingFragment
                && ((MarketSummaryListingFragment) Harness.current(activity)).rows != null);
        MarketSummaryListingFragment listing = (MarketSummaryListingFragment) Harness.current(activity);
        assertEquals("Main", activity.titleText.getText().toString());
        // Each listed row is its "6" code followed by its "265" name, in ascending code order.
        assertEquals("[1155 MAYBANK, 1295 PBBANK, 5347 TENAGA, 6888 AXIATA, 7113 TOPGLOV]", list(listing.rows, "6", "265"));
        // Clicking the first child only works once the RecyclerView has laid out rows, hence this
        // second wait.
        Harness.waitFor("the rows shown", () -> listing.recyclerView.getChildCount() > 0);
        listing.recyclerView.getChildAt(0).performClick();
        Harness.waitFor("the stock's detail", () -> Harness.current(activity) instanceof MktSummaryDetailFragment);
        assertEquals("Main - MAYBANK", activity.titleText.getText().toString());

        // a board's category count opens that count's detail, titled with the board
        activity.onBackPressed();
        // The first back press leaves the detail and the second leaves the listing. The identity
        // check confirms the same summary instance is shown again, not a rebuilt one.
        activity.onBackPressed();
        Harness.waitFor("the summary", () -> Harness.current(activity) == summary);
        // Clicks row 2's down-category view. The detail must start with the board's full name, the
        // second label of mkt_categories, and that row's "215" count.
        summary.adapter.getView(2, null, summary.listView).findViewById(R.id.mkt_cat_down).performClick();
        Harness.waitFor("the category", () -> Harness.current(activity) instanceof MktSummaryDetailFragment
                && Harness.current(activity).getView() != null);
        assertEquals("Ace", activity.titleText.getText().toString());
        String detail = ((TextView) Harness.current(activity).getView().findViewById(R.id.mkt_detail_text)).getText().toString();
        String down = activity.getResources().getStringArray(R.array.mkt_categories)[1];
        // The whole detail text is passed as the assertion message, so a failure shows what was
        // actually rendered.
        assertTrue(detail, detail.startsWith("ACE Market\n" + down + ": " + summary.adapter.items.get(2).get("215") + "\n"));
    }

    @Test
    public void listingColumnModesAndNameSort() throws Exception {
        MainActivity activity = Harness.loggedIn();
        MarketSummaryListingFragment listing = new MarketSummaryListingFragment();
        listing.title = "Test";
        // The listing is opened on its own with a fixed title, so every row below comes from the
        // single message sent next.
        activity.openFragment(listing, -1, false);
        Harness.waitFor("the listing", () -> listing.getView() != null);
        activity.sectorRow = null;
        // The "SC" message holds parallel arrays: index i of every key belongs to stock i, so
        // three stocks arrive. For example, "beta" has "6" 2000, "211" 10000, "221" 12500000,
        // "222" 40 and "223" 55.
        SocketManager.getInstance(activity).socket.onMessage("[{\"mt\":\"SC\",\"data\":{\"265\":[\"beta\",\"Alpha\",\"gamma\"],"
                + "\"6\":[\"2000\",\"3000\",\"1000\"],\"211\":[10000,500,3000],\"221\":[12500000,0,1000],\"222\":[40,0,3],"
                + "\"223\":[55,0,10],\"214\":[250,0,90],\"215\":[260,0,95],\"217\":[240,0,85],\"219\":[250,0,90],"
                + "\"216\":[\"+1.00\",\"+0.00\",\"-2.00\"]}}]");
        Harness.idle();
        // In the default mode "999999" shows "211" and "999990" shows "221", with thousands
        // separators. Rows come in ascending "6" order: gamma 1000, beta 2000, Alpha 3000.
        String figures = "[gamma 3,000 1,000, beta 10,000 12,500,000, Alpha 500 0]";
        assertEquals(figures, list(listing.rows, "265", "999999", "999990"));
        assertEquals(activity.getString(R.string.total_vol), listing.firstHeaderText.getText().toString());
        View header1 = listing.getView().findViewById(R.id.header1), header3 = listing.getView().findViewById(R.id.header3);

        header3.performClick();
        // The first header3 tap shows "222" and "223" as a percentage. For example, gamma shows 3
        // and 10.00%.
        assertEquals("[gamma 3 10.00%, beta 40 55.00%, Alpha 0 0.00%]", list(listing.rows, "265", "999999", "999990"));
        assertEquals(activity.getString(R.string.buy_perc), listing.secondHeaderText.getText().toString());
        // The second tap divides by "222". Gamma gets 3000/3 = 1000 shown as "1.00K" and 1000/3
        // shown as 333. Beta gets 10000/40 = 250 and 12500000/40 shown as "312.50K". Alpha has 0
        // in "222" and shows 0.
        header3.performClick();
        // averages per transaction, none without transactions
        assertEquals("[gamma 1.00K 333, beta 250 312.50K, Alpha 0 0]", list(listing.rows, "265", "999999", "999990"));
        assertEquals(activity.getString(R.string.avg_vol), listing.firstHeaderText.getText().toString());
        assertEquals(1006, listing.adapter.columnMode);
        // A third tap returns to the default figures, so header3 cycles through three modes.
        header3.performClick();
        assertEquals(figures, list(listing.rows, "265", "999999", "999990"));

        // name order: first tap ascending (case ignored), then reversed; a column change keeps it
        header1.performClick();
        assertEquals("[Alpha, beta, gamma]", list(listing.adapter.items, "265"));
        header1.performClick();
        assertEquals("[gamma, beta, Alpha]", list(listing.adapter.items, "265"));
        // The column change leaves the descending name order in place, and the next header1 tap
        // flips it back to ascending.
        header3.performClick();
        assertEquals("[gamma, beta, Alpha]", list(listing.adapter.items, "265"));
        header1.performClick();
        assertEquals("[Alpha, beta, gamma]", list(listing.adapter.items, "265"));
    }

    /**
     * Joins each row's values for the given keys with single spaces, and List.toString wraps the
     * rows in brackets separated by ", ". A key that a row lacks appends the text "null" through
     * StringBuilder.append.
     */
    static String list(List<DetailRow> rows, String... keys) {
        List<String> out = new ArrayList<>();
        for (DetailRow row : rows) {
            StringBuilder text = new StringBuilder();
            for (String key : keys)
                text.append(text.length() > 0 ? " " : "").append(row.get(key));
            out.add(text.toString());
        }
        return out.toString();
    }
}
