package app.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Plain dialog frame: a title line, the content views, then a row of buttons. */
public abstract class SimpleDialog extends Dialog {
    public String title;
    public final LinearLayout root;
    public final TextView titleView;
    public final LinearLayout buttons;

    public SimpleDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        titleView = new TextView(context);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(18);
        buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        root.addView(titleView);
        root.addView(buttons);
        setContentView(root);
    }

    public <T extends View> T add(T view) {
        root.addView(view, root.getChildCount() - 1);
        return view;
    }

    public Button button(int textRes, View.OnClickListener click) {
        Button button = new Button(getContext());
        button.setText(textRes);
        button.setOnClickListener(click);
        buttons.addView(button);
        return button;
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleView.setText(title);
        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
    }
}
