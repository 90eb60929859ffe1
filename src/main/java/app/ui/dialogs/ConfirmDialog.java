package app.ui.dialogs;

import android.content.Context;
import android.widget.TextView;

/** OK calls onConfirm; Cancel, back or a tap outside call onCancel. */
public class ConfirmDialog extends SimpleDialog {
    public interface Listener {
        void onConfirm();
        void onCancel();
    }

    public String message;
    public final TextView messageView;

    public ConfirmDialog(Context context, Listener listener) {
        super(context);
        messageView = add(new TextView(context));
        setOnCancelListener(d -> listener.onCancel());
        button(android.R.string.cancel, v -> cancel());
        button(android.R.string.ok, v -> {
            dismiss();
            listener.onConfirm();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        messageView.setText(message);
    }
}
