/*
 * Extends TextView and reads the countingTextView styleable from the layout attributes at
 * construction. Every constructor ends in initAttributes. The one-argument form passes null
 * attributes, so only the defaults apply. Setters take a number format, a duration, an
 * interpolator, and start and end values, the values as either int or float.
 */
package com.briletia.msebroker_sgt.activities.custom_views.risenumber;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.briletia.msebroker_sgt.activities.R;

public class countingTextView extends TextView {

    public countingTextView(Context context) {
        // Chains to the two-argument constructor with null attributes, which already calls
        // initAttributes, and then calls it once more itself.
        this(context, null);
        initAttributes(null, 0);
    }

    public countingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // isInEditMode is true only inside a layout editor preview, where the inflated text is set
        // again through TextView's own setText.
        if (isInEditMode()) {
            super.setText(getText());
        }
        initAttributes(attrs, 0);
    }

    public countingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (isInEditMode()) {
            super.setText(getText());
        }
        initAttributes(attrs, defStyleAttr);
    }

    public final void initAttributes(AttributeSet attrs, int defStyleAttr) {
        // Reads the duration attribute of the countingTextView styleable. The value falls back to
        // 1200 when the attribute is absent from the layout.
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.countingTextView, defStyleAttr, 0);
        // The styled attributes resolve from the layout first, then from the defStyleAttr theme
        // attribute, with no default style resource (the trailing 0).
        attributes.getInt(R.styleable.countingTextView_duration, 1200);
        // The TypedArray comes from a framework pool and must be recycled after reading; it must
        // not be read again after this call.
        attributes.recycle();
        new AccelerateDecelerateInterpolator();
    }

    public void setFormat(String numberFormat) {
    }

    public void setDuration(int duration) {
    }

    public void setInterpolator(TimeInterpolator interpolator) {
    }

    public void setStartValue(int value) {
    }

    public void setStartValue(float value) {
    }

    public void setEndValue(int value) {
    }

    public void setEndValue(float value) {
    }

}
