package app.dialogs;

import android.content.Context;
import android.widget.EditText;

import app.ui.dialogs.SimpleDialog;

import com.briletia.msebroker_sgt.activities.R;

/**
 * A text field. With no id, OK submits a new text; with an id, OK updates that item and Remove
 * removes it. The caller dismisses; setState(0) locks the dialog while a request runs.
 */
public class InputDialog extends SimpleDialog {
    public interface InputListener {
        void onSubmit(String text);
        void onUpdate(String id, String text);
        void onRemove(String id, String text);
    }

    public InputListener listener;
    public final EditText input;

    public InputDialog(Context context, int requestCode, String text, String id) {
        super(context);
        input = add(new EditText(context));
        input.setSingleLine();
        input.setText(text);
        if (id.length() == 0) {
            button(android.R.string.cancel, v -> cancel());
            button(android.R.string.ok, v -> listener.onSubmit(input.getText().toString()));
        } else {
            button(R.string.remove, v -> listener.onRemove(id, input.getText().toString()));
            button(android.R.string.ok, v -> listener.onUpdate(id, input.getText().toString()));
        }
    }

    public void setState(int state) {
        input.setEnabled(state != 0);
        for (int i = 0; i < buttons.getChildCount(); i++)
            buttons.getChildAt(i).setEnabled(state != 0);
    }
}
