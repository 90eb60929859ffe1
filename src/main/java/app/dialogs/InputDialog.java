/*
 * Builds on SimpleDialog: a single-line field prefilled with text, plus Cancel and OK buttons,
 * where OK hands the current text to listener.onSubmit. The requestCode and id arguments aren't
 * used here.
 */
package app.dialogs;

import android.content.Context;
import android.widget.EditText;

import app.ui.dialogs.SimpleDialog;

/** A text field; OK submits it. The caller dismisses; setState(0) locks the dialog while a request runs. */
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
        button(android.R.string.cancel, v -> cancel());
        // listener is read at click time, so it must be set before OK can be pressed.
        button(android.R.string.ok, v -> listener.onSubmit(input.getText().toString()));
    }

    /**
     * Any nonzero state enables the field and every child of the buttons row, and 0 disables them
     * all, Cancel included.
     */
    public void setState(int state) {
        input.setEnabled(state != 0);
        for (int i = 0; i < buttons.getChildCount(); i++)
            buttons.getChildAt(i).setEnabled(state != 0);
    }
}
