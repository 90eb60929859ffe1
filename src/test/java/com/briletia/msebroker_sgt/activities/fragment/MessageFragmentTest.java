/*
 * Opens the messages screen from menu item 5 once the user is logged in. It checks the list
 * against the broker stub's own reply for the same session: the row count, the first row's title
 * and time, and the dialog a tap shows. Feeding MessageResponseCallback an empty reply must then
 * clear the list and show the no-message text.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import app.listeners.MessageResponseCallback;
import app.ui.dialogs.MessageDialog;
import app.utils.PreferenceStore;

import com.briletia.msebroker_sgt.activities.Harness;
import com.briletia.msebroker_sgt.activities.MainActivity;
import com.briletia.msebroker_sgt.activities.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MessageFragmentTest {

    @Test
    public void messagesMenuListsBoardMessagesAndOpensOne() throws Exception {
        MainActivity activity = Harness.loggedIn();
        shadowOf(activity).clickMenuItem(5);
        Harness.idle();
        MessageFragment messages = (MessageFragment) Harness.current(activity);
        assertEquals("Messages", activity.titleText.getText().toString());
        Harness.waitFor("the messages", () -> messages.progressView.getVisibility() == View.GONE);
        // The stub is asked directly for the same list. Its reply is a "MSG,n" header followed by
        // n lines, so the adapter must hold one row per line after the header.
        String[] sent = PaymentFragmentTest.call("intbrdmsg", "sid", PreferenceStore.getInstance(activity).getSessionId()).split("\n");
        assertEquals("MSG," + (sent.length - 1), sent[0]);
        assertEquals(sent.length - 1, messages.messageListView.getAdapter().getCount());
        assertEquals(View.GONE, messages.noMessageText.getVisibility());

        String[] newest = sent[1].split("\\|");
        View row = messages.adapter.getView(0, null, messages.messageListView);
        assertEquals(newest[3], ((TextView) row.findViewById(R.id.message_title)).getText().toString());
        String date = ((TextView) row.findViewById(R.id.message_date)).getText().toString();
        // Field 2 holds the time as four digits, for example "0930", which must appear as "09:30"
        // at the end of the date label.
        assertEquals(newest[2].substring(0, 2) + ":" + newest[2].substring(2, 4), date.substring(date.length() - 5));
        messages.messageListView.performItemClick(null, 0, 0);
        assertEquals(newest[3] + "\n\n" + newest[4], ((MessageDialog) ShadowDialog.getLatestDialog()).message);

        // A reply whose count is 0 empties the adapter and makes the placeholder text visible.
        new MessageResponseCallback(messages).onSuccess("MSG,0\n");
        assertEquals(0, messages.messageListView.getAdapter().getCount());
        assertEquals(View.VISIBLE, messages.noMessageText.getVisibility());
    }
}
