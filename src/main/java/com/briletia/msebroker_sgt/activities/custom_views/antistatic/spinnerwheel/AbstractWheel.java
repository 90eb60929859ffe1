/*
 * Draws a vertical picker by rebuilding five equal-height rows around currentItem on every change
 * instead of scrolling. The rows come from a PriceWheelAdapter, and that adapter's data changes
 * also trigger a redraw. Touches are consumed entirely and turned into a single setCurrentItem
 * call on release, which notifies changingListeners.
 */
package com.briletia.msebroker_sgt.activities.custom_views.antistatic.spinnerwheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.adapters.PriceWheelAdapter;
import app.ui.widgets.wheel.OnWheelChangedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel: the current item in the middle row with its neighbours above and below.
 * A drag moves by one item per row height; a tap on a row selects that row's item.
 */
public class AbstractWheel extends LinearLayout {
    /**
     * Odd, so currentItem sits in the middle with VISIBLE / 2 = 2 rows on each side.
     */
    private static final int VISIBLE = 5;

    public final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    public PriceWheelAdapter viewAdapter;
    public int currentItem;
    private float downY;

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setViewAdapter(PriceWheelAdapter adapter) {
        viewAdapter = adapter;
        // Every call registers a fresh observer on the given adapter; both a change and an
        // invalidation simply rebuild the rows.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redraw();
            }

            @Override
            public void onInvalidated() {
                redraw();
            }
        });
        redraw();
    }

    /** Out-of-range indexes are ignored; a change is passed to changingListeners. */
    public void setCurrentItem(int index) {
        // An equal index returns early, so listeners hear only real changes; currentItem starts at
        // 0, so selecting 0 first does nothing.
        if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount() || index == currentItem)
            return;
        int old = currentItem;
        currentItem = index;
        redraw();
        // Iterates over a copy, so a listener may add or remove listeners during its callback.
        for (OnWheelChangedListener listener : new ArrayList<>(changingListeners))
            listener.onChanged(this, old, index);
    }

    public void redraw() {
        removeAllViews();
        int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
        // Indexes outside 0..count-1 become blank TextViews, so with currentItem 0 the two rows
        // above are empty and the current item stays in the middle.
        for (int i = currentItem - VISIBLE / 2; i <= currentItem + VISIBLE / 2; i++) {
            View row = i >= 0 && i < count ? viewAdapter.getItem(i) : new TextView(getContext());
            // The adapter's items must be TextViews for the middle row to be made bold.
            if (i == currentItem)
                ((TextView) row).setTypeface(Typeface.DEFAULT_BOLD);
            // Height 0 with weight 1 splits the wheel's height equally among the five rows.
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            // Keeps the parent from taking over the gesture, so an enclosing scroll container
            // cannot steal the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP && viewAdapter != null) {
            // max(1, …) avoids division by zero before layout gives the wheel a height.
            int rowHeight = Math.max(1, getHeight() / VISIBLE);
            // Dragging up gives positive steps: with 100px rows, a 160px upward drag rounds to 2
            // items forward.
            int steps = Math.round((downY - event.getY()) / rowHeight);
            if (steps == 0)
                steps = (int) (event.getY() / rowHeight) - VISIBLE / 2;
            // Clamped to the adapter's range, so a long drag stops at the first or last item.
            setCurrentItem(Math.max(0, Math.min(viewAdapter.getItemsCount() - 1, currentItem + steps)));
        }
        // Always true, so the wheel receives the whole gesture, up to the release.
        return true;
    }
}
