/*
 * Handles MessageFragment's messages request. While the screen is attached, every outcome hides
 * the progress view. A success replaces fragment.messages and re-sets the adapter, and failures
 * and errors show a short message.
 */
package app.listeners;

import android.view.View;

import app.api.ApiClient;

import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.fragment.MessageFragment;

import java.util.ArrayList;

/** Reads the board messages reply ("MSG,n" then one "id|date|time|title|text" line each) into the list. */
public class MessageResponseCallback implements ApiClient.Callback {
    public final MessageFragment fragment;

    public MessageResponseCallback(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(String response) {
        if (!fragment.isAdded())
            return;
        // Hidden before the session check, so the spinner stops even when the session has expired.
        fragment.progressView.setVisibility(View.GONE);
        if (fragment.isSessionExpired(response))
            return;
        String[] lines = response.split("\n");
        fragment.messages = new ArrayList<>();
        // Starts at 1 to skip the "MSG,n" header, whose count isn't checked. Blank lines are
        // dropped and the rest kept trimmed, so "MSG,2\nA\n\nB" gives [A, B].
        for (int i = 1; i < lines.length; i++) {
            if (lines[i].trim().length() > 0)
                fragment.messages.add(lines[i].trim());
        }
        fragment.adapter.items = fragment.messages;
        // Setting the adapter again after swapping its items makes the list rebuild from the new
        // list.
        fragment.messageListView.setAdapter(fragment.adapter);
        // The empty-state text shows only when no lines survived.
        fragment.noMessageText.setVisibility(fragment.messages.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onFailure(String message) {
        if (fragment.isAdded()) {
            fragment.progressView.setVisibility(View.GONE);
            fragment.showMessage(message);
        }
    }

    @Override
    public void onError(Throwable error) {
        if (fragment.isAdded()) {
            fragment.progressView.setVisibility(View.GONE);
            // Errors show the generic no_network text, not the throwable.
            fragment.showMessage(fragment.getString(R.string.no_network));
        }
    }
}
