package app.utils;

import android.text.InputFilter;
import android.text.Spanned;

/** Refuses an edit that would leave more than `digits` digits after the decimal point. */
public class DecimalDigitsInputFilter implements InputFilter {
    public int digits;

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        int dot = result.indexOf('.');
        return dot >= 0 && result.length() - dot - 1 > digits ? "" : null;
    }
}
