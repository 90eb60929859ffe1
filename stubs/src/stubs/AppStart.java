/* Starts the three stub servers and MainActivity under Robolectric, logs in when given a user and
   password, and prints the visible screen as text. Run through JUnitCore (see README). */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.briletia.msebroker_sgt.activities.MainActivity;
import com.briletia.msebroker_sgt.activities.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AppStart {
    public static void main(String[] argv) {
        // the test runs in Robolectric's class loader, so the arguments go by a system property
        System.setProperty("start.args", String.join(" ", argv));
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        BrokerStub.ensureStarted();
        StreamingStub.ensureStarted();
        GatewayStub.ensureStarted();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] args = System.getProperty("start.args", "").trim().split("\\s+");
        if (args.length >= 2) {
            // LoginFragment ignores taps within a second of the clock's start
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            ((EditText) activity.findViewById(R.id.login_userID)).setText(args[0]);
            ((EditText) activity.findViewById(R.id.login_password)).setText(args[1]);
            activity.findViewById(R.id.login_btn).performClick();
            for (int i = 0; i < 150 && activity.findViewById(R.id.widgetView) == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        dump(activity.getWindow().getDecorView(), "");
    }

    static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + v.getClass().getSimpleName();
        if (v.getId() != View.NO_ID) {
            try {
                line += " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                line += " #" + v.getId();
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line += " \"" + ((TextView) v).getText() + "\"";
        }
        System.out.println(line);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
