/*
 * Adds pull-to-refresh to a ListView by watching raw touches. A press is remembered only when the
 * list is scrolled to its top, and the release calls refresh() if the finger moved down far
 * enough. refresh() sets the flag and calls the listener, and the owner must call
 * onRefreshComplete() to clear it.
 */
package com.briletia.msebroker_sgt.activities.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that calls its OnRefreshListener when pulled down from the top by more than 80dp, or
 * when refresh() is called; `refreshing` stays true until onRefreshComplete().
 */
public class PullListView extends ListView {
    public interface OnRefreshListener {
        void onRefresh();
    }

    public OnRefreshListener refreshListener;
    public boolean refreshing;
    /**
     * -1 marks a press that did not start at the top, so its release is ignored.
     */
    private float downY = -1;

    public PullListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void onRefreshComplete() {
        refreshing = false;
    }

    public void refresh() {
        refreshing = true;
        if (refreshListener != null)
            refreshListener.onRefresh();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // At the top means the first item is shown and not scrolled past the edge; an empty list
        // also counts as at the top.
        boolean atTop = getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
        // The threshold is 80dp in pixels: on a density-2.5 screen a pull must exceed 200px, and
        // the list must still be at the top on release.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            downY = atTop ? event.getY() : -1;
        else if (event.getAction() == MotionEvent.ACTION_UP && downY >= 0 && atTop
                && event.getY() - downY > 80 * getResources().getDisplayMetrics().density)
            refresh();
        // Every event still reaches ListView, so normal scrolling and item clicks keep working
        // alongside the pull check.
        return super.onTouchEvent(event);
    }
}
