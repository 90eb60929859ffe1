package app.ui.widgets.wheel;

import com.briletia.msebroker_sgt.activities.custom_views.antistatic.spinnerwheel.AbstractWheel;

public interface OnWheelChangedListener {
    void onChanged(AbstractWheel wheel, int oldValue, int newValue);
}
