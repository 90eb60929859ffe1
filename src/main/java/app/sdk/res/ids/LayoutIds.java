package app.sdk.res.ids;

import com.briletia.msebroker_sgt.activities.R;

public final class LayoutIds {
    public static final int activity_popup = R.layout.activity_popup;
}
