package app.sdk.res.ids;

import com.briletia.msebroker_sgt.activities.R;

public final class ViewIds {
    public static final int popupView = R.id.popupView;
}
