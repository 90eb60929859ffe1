package app.ui.dialogs;

import android.content.Context;
import android.widget.TextView;

public class MessageDialog extends SimpleDialog {
    public interface Listener {
        void onClose();
    }

    public String message;
    public Listener listener;
    public final TextView messageView;

    public MessageDialog(Context context) {
        super(context);
        messageView = add(new TextView(context));
        button(android.R.string.ok, v -> {
            dismiss();
            if (listener != null)
                listener.onClose();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        messageView.setText(message);
    }
}
