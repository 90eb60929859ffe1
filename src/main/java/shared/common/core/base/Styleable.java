package shared.common.core.base;

import com.briletia.msebroker_sgt.activities.R;

public final class Styleable {
    public static final int[] countingTextView = R.styleable.countingTextView;
}
