/*
 * Check-box listener on the trade screen that keeps the preview choice in the fragment.
 */
package app.listeners;

import android.widget.CompoundButton;

import com.briletia.msebroker_sgt.activities.fragment.TradeFragment;

/** Ticked: orders are confirmed at once, without the preview screen. */
public class SkipConfirmationListener implements CompoundButton.OnCheckedChangeListener {
    public final TradeFragment fragment;

    public SkipConfirmationListener(TradeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Stores the inverse of the box: ticked sets showPreview false, unticked sets it true.
        fragment.showPreview = !checked;
    }
}
