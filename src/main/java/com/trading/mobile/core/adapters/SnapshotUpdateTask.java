/*
 * Merges one quote into the portfolio lines off the UI thread. Then, on the UI thread, it writes
 * the merged line back and makes rows the adapter's portfolioRows.
 */
package com.trading.mobile.core.adapters;

import app.model.DetailRow;

import java.util.Arrays;
import java.util.List;

/**
 * Puts a quote of the dashboard's own request (id 9999998) into the portfolio line of that stock and
 * shows the portfolio lines; with no rows (updates suspended) the portfolio row shows none.
 */
public class SnapshotUpdateTask implements Runnable {
    public final StockListAdapter adapter;
    public final DetailRow model;
    public final List<String[]> rows;

    public SnapshotUpdateTask(StockListAdapter adapter, DetailRow model, List<String[]> rows) {
        this.adapter = adapter;
        this.model = model;
        this.rows = rows;
    }

    @Override
    public void run() {
        int found = -1;
        String[] cells = null;
        if (model != null && rows != null) {
            String code = model.get("33");
            // Stops at the first line whose code cell equals the quote's code; with no match
            // nothing is replaced.
            for (int i = 0; i < rows.size() && found < 0; i++) {
                if (rows.get(i)[8].equals(code)) {
                    found = i;
                    // The copy is padded to 11 cells, so a shorter portfolio line gains the quote
                    // cells; the stored line is replaced only on the UI thread.
                    cells = StockListAdapter.fill(Arrays.copyOf(rows.get(i), 11), model);
                }
            }
        }
        final int index = found;
        final String[] line = cells;
        adapter.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With rows null, index is -1 and the check stops before rows.size(), so a null
                // list just leaves the portfolio row empty.
                if (index >= 0 && index < rows.size()) {
                    rows.set(index, line);
                }
                adapter.portfolioRows = rows;
                adapter.changed();
            }
        });
    }
}
