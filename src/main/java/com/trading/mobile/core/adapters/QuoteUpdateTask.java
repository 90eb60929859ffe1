/*
 * Builds a stock line from a quote off the UI thread. Then, on the UI thread, it stores the line
 * in the adapter's groupQuotes under the group id and stock code and refreshes the list.
 */
package com.trading.mobile.core.adapters;

import app.model.DetailRow;

import java.util.LinkedHashMap;
import java.util.Map;

/** Puts a quote of a favourite group's subscription (id "66" = the group id) into that group's row. */
public class QuoteUpdateTask implements Runnable {
    public final StockListAdapter adapter;
    public final DetailRow model;

    public QuoteUpdateTask(StockListAdapter adapter, DetailRow model) {
        this.adapter = adapter;
        this.model = model;
    }

    @Override
    public void run() {
        final String groupId = model.get("66");
        // Eleven empty cells, so fill can write indexes 0 to 10; cells 1 and 2 stay empty.
        final String[] cells = StockListAdapter.fill(new String[]{"", "", "", "", "", "", "", "", "", "", ""}, model);
        adapter.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String, String[]> quotes = adapter.groupQuotes.get(groupId);
                if (quotes == null) {
                    quotes = new LinkedHashMap<String, String[]>();
                    adapter.groupQuotes.put(groupId, quotes);
                }
                // Keyed by the stock code in cell 8, so a new quote for the same stock replaces
                // the old line.
                quotes.put(cells[8], cells);
                adapter.changed();
            }
        });
    }
}
