package app.ui.dialogs;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import com.briletia.msebroker_sgt.activities.R;

public class PinDialog extends SimpleDialog {
    public interface Listener {
        void onPinEntered(String pin);
    }

    public final EditText pinEdit;

    public PinDialog(Context context, Listener listener) {
        super(context);
        title = context.getString(R.string.trading_pin);
        pinEdit = add(new EditText(context));
        pinEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        button(android.R.string.cancel, v -> cancel());
        button(android.R.string.ok, v -> {
            dismiss();
            listener.onPinEntered(pinEdit.getText().toString());
        });
    }
}
