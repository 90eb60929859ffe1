package app.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

/**
 * Theme colours, asset typefaces, the keyboard and board colours.
 */
public class ViewUtils {

    public static ViewUtils instance;
    // by board hundred: main (0, 100), second, warrants, ACE, bonds, ETF, LEAP
    public static final int[] BOARD_COLORS = {0xFF1565C0, 0xFF1565C0, 0xFF6A1B9A, 0xFFEF6C00, 0xFF2E7D32, 0xFF5D4037, 0xFF00838F, 0xFFAD1457};
    public final Map<String, Typeface> typefaces = new HashMap<>();

    public static synchronized ViewUtils getInstance() {
        if (instance == null) {
            instance = new ViewUtils();
        }
        return instance;
    }

    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        boolean literal = value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
        return literal ? value.data : ContextCompat.getColor(context, value.resourceId);
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public Typeface getTypeface(Context context, String assetPath) {
        Typeface typeface = typefaces.get(assetPath);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            } catch (RuntimeException e) {
                typeface = Typeface.DEFAULT;
            }
            typefaces.put(assetPath, typeface);
        }
        return typeface;
    }

    public static void hideKeyboard(Context context, EditText editText) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static int getBoardColor(Context context, int boardCode) {
        int board = boardCode / 100;
        return board >= 0 && board < BOARD_COLORS.length ? BOARD_COLORS[board] : getAttrColor(context, android.R.attr.textColorPrimary);
    }
}
