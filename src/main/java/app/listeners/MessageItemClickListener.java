/*
 * Tap handler for the message list that works on the raw stored line at the tapped position.
 */
package app.listeners;

import android.view.View;
import android.widget.AdapterView;

import com.briletia.msebroker_sgt.activities.fragment.MessageFragment;

/** Opens the tapped board message: its title and text in a message dialog. */
public class MessageItemClickListener implements AdapterView.OnItemClickListener {
    public final MessageFragment fragment;

    public MessageItemClickListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A limit of 5 keeps any bars inside the text in the last field, so "7|d|t|Title|a|b"
        // gives title "Title" and text "a|b".
        String[] fields = fragment.messages.get(position).split("\\|", 5);
        fragment.showAlert(fields[3] + "\n\n" + fields[4], null);
    }
}
