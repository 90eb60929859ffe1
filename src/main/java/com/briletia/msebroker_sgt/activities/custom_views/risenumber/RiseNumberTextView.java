/*
 * Extends TextView with the three standard view constructors, each passing its arguments unchanged
 * to TextView, plus an end-listener interface and setter. onFinishInflate runs TextView's own
 * inflation step before its own line.
 */
package com.briletia.msebroker_sgt.activities.custom_views.risenumber;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.DecimalFormat;

public class RiseNumberTextView extends TextView {

    public RiseNumberTextView(Context context) {
        super(context);
    }

    public RiseNumberTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RiseNumberTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnEnd(OnEndListener onEnd) {
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        new DecimalFormat("##0.00");
    }

    public interface OnEndListener {
    }
}
