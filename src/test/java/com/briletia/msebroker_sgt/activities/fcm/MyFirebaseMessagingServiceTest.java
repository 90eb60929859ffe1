/*
 * Exercises the messaging service under Robolectric: each check builds a data map, hands it to
 * onMessageReceived and reads back what the shadow notification manager recorded. push clears
 * earlier notifications first, so every returned list covers one delivery only, and text adds the
 * one-notification check and pulls out the body text. The second test also checks that a new token
 * lands in the preference store, and that two counting views can be built from an attribute set
 * carrying the duration attribute.
 */
package com.briletia.msebroker_sgt.activities.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import app.utils.PreferenceStore;

import com.briletia.msebroker_sgt.activities.R;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    /**
     * Both fields are instance fields, so JUnit builds a fresh service and manager pair for each
     * test method, and nothing posted in one test reaches the other.
     */
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
    private final NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Delivers a data payload (key, value, ...); returns the notifications it posted. */
    private List<Notification> push(String... keyValues) {
        // Without this clear, notifications from an earlier push would stay in the returned list
        // and text's size check of 1 would fail from the second call on.
        manager.cancelAll();
        Map<String, String> data = new HashMap<>();
        // Arguments are read in pairs, so ("a", "1", "b", "2") becomes {a=1, b=2}. An odd count
        // reads past the end and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(data));
        return shadowOf(manager).getAllNotifications();
    }

    private String text(String... keyValues) {
        List<Notification> posted = push(keyValues);
        assertEquals(1, posted.size());
        return String.valueOf(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void matchedTradePostsTheTrade() throws Exception {
        // getServiceInfo throws NameNotFoundException when the service is not declared for the
        // package, so the test fails here before any payload is sent.
        service.getPackageManager().getServiceInfo(new ComponentName(service, MyFirebaseMessagingService.class), 0);
        List<Notification> posted = push("notification_type", "Trade", "stockcode", "1155", "stockname", "MAYBANK",
                "matchedqty", "300", "matchedprice", "8.95");
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("1155 - MAYBANK Matched Quantity 300 Price 8.95", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(service.getString(R.string.app_name), String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("MACS_NOTIFY", n.getChannelId());
        // The channel id on the notification and the channel registered with the manager are
        // checked separately; posting can name a channel that was never created.
        assertNotNull(manager.getNotificationChannel("MACS_NOTIFY"));
    }

    @Test
    public void otherPayloadsPostTheirTextAndTheTokenIsKept() throws Exception {
        assertEquals("AGM notice", text("notification_type", "Announcement", "anntitle", "AGM notice",
                "anndetail", "Held on Friday", "annid", "12", "anndatetime", "20240105 0900"));
        assertEquals("ALERT! 5347 TENAGA has hit MYR 13.20",
                text("notification_type", "Alert", "stockcode", "5347", "stockname", "TENAGA", "targetprice", "13.20"));
        assertEquals("Bonus Issue TOPGLOV 1 for 2",
                text("notification_type", "Entitlement", "entitlement", "Bonus Issue", "stockname", "TOPGLOV", "newstitle", "1 for 2"));
        assertEquals("New IPO : 0291 - NEWCO", text("notification_type", "IPO", "stockcode", "0291", "stockname", "NEWCO"));
        assertEquals("Trading halted", text("notification_type", "News", "breakingnewsstatement", "Trading halted"));
        assertEquals("Market closes higher", text("notification_type", "News", "newstitle", "Market closes higher"));
        // a second push within the same second is posted beside the first
        service.onMessageReceived(new RemoteMessage(Map.of("notification_type", "News", "newstitle", "Later")));
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        // A payload without notification_type posts nothing, and push returns an empty list
        // because it cleared the earlier notifications first.
        assertTrue(push("stockcode", "1155", "stockname", "MAYBANK").isEmpty());

        service.onNewToken("token-42");
        assertEquals("token-42", PreferenceStore.getInstance(service).preferences.getString("fcm_device_id", null));

        // the counting views inflate with the styleable's duration attribute
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "900").build();
        LayoutInflater inflater = LayoutInflater.from(service);
        String views = "com.briletia.msebroker_sgt.activities.custom_views.risenumber.";
        // createView needs the fully qualified class name, so the prefix plus the simple name must
        // match the views' real package and casing; a class that cannot be built from these
        // attributes throws and fails the test.
        assertNotNull(inflater.createView(views + "countingTextView", null, attrs));
        assertNotNull(inflater.createView(views + "RiseNumberTextView", null, attrs));
    }
}
