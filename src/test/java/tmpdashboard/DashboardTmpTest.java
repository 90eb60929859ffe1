package tmpdashboard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.briletia.msebroker_sgt.activities.MainActivity;
import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.fragment.*;
import com.trading.mobile.core.ui.dialogs.SecondaryDialog;

import app.ui.dialogs.SelectionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.*;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DashboardTmpTest {
    MainActivity activity;

    void waitFor(java.util.function.BooleanSupplier c) throws Exception {
        for (int i = 0; i < 100 && !c.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    Fragment current() { return activity.getCurrentFragment(); }

    String dump(ListView lv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            sb.append(i).append(": ").append(text(v)).append("\n");
        }
        return sb.toString();
    }

    String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    void clickRow(ListView lv, int adapterPos) {
        int pos = adapterPos + lv.getHeaderViewsCount();
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void all() throws Exception {
        BrokerStub.ensureStarted();
        StreamingStub.ensureStarted();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_userID)).setText("DEMO01");
        ((EditText) activity.findViewById(R.id.login_password)).setText("demo1234");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        activity.findViewById(R.id.login_btn).performClick();
        waitFor(() -> activity.findViewById(R.id.widgetView) != null);
        System.out.println("cur " + current() + " toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " dlg " + ShadowDialog.getLatestDialog());
        if (ShadowDialog.getLatestDialog() instanceof app.ui.dialogs.MessageDialog) System.out.println("msg " + ((app.ui.dialogs.MessageDialog) ShadowDialog.getLatestDialog()).message);
        DashboardFragment d = (DashboardFragment) current();
        waitFor(() -> d.favoriteGroupData != null);
        ListView lv = d.listView;
        System.out.println("initial\n" + dump(lv));
        System.out.println("pager " + d.headerPagerAdapter.indicesFragment + " " + d.headerPagerAdapter.mktSummaryFragment);
        // add -> choice
        clickRow(lv, 0);
        SelectionDialog choice = d.favoriteGroupDialog;
        System.out.println("choices " + choice.rows.size());
        choice.listView.performItemClick(null, 0, 0);
        waitFor(() -> d.favoriteGroupDialog != choice && d.favoriteGroupDialog != null && d.favoriteGroupDialog.isShowing());
        SelectionDialog picker = d.favoriteGroupDialog;
        for (String[] r : picker.rows) System.out.println("picker " + String.join("|", r));
        picker.listView.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> d.listAdapter.groupQuotes.size() > 0);
        System.out.println("after tick\n" + dump(lv));
        // order status + portfolio
        picker.cancel();
        clickRow(lv, lv.getAdapter().getCount() - 2);
        d.favoriteGroupDialog.listView.performItemClick(null, 1, 1);
        clickRow(lv, lv.getAdapter().getCount() - 2);
        d.favoriteGroupDialog.listView.performItemClick(null, 1, 1);
        waitFor(() -> d.listAdapter.portfolioRows != null && d.listAdapter.portfolioRows.get(0)[6].length() > 0);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("after os/pf\n" + dump(lv));
        // new group from dashboard
        clickRow(lv, lv.getAdapter().getCount() - 2);
        waitFor(() -> d.favoriteGroupDialog != null && d.favoriteGroupDialog.isShowing());
        SelectionDialog p2 = d.favoriteGroupDialog;
        p2.listView.performItemClick(null, p2.rows.size() - 1, 0);
        SecondaryDialog sd = d.secondaryDialog;
        sd.input.setText("Tech");
        sd.buttons.getChildAt(1).performClick();
        waitFor(() -> d.favoriteGroupDialog != p2 && d.favoriteGroupDialog != null && d.favoriteGroupDialog.isShowing());
        for (String[] r : d.favoriteGroupDialog.rows) System.out.println("picker2 " + String.join("|", r));
        d.favoriteGroupDialog.cancel();
        // tap a stock line in the group row
        View row = lv.getAdapter().getView(1, null, lv);
        LinearLayout lines = row.findViewById(R.id.row_lines);
        System.out.println("line tag " + lines.getChildAt(0).getTag());
        lines.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        StockFragment sf = (StockFragment) current();
        System.out.println("stock " + text(sf.getView()));
        sf.getView().findViewById(R.id.stock_add_group).performClick();
        waitFor(() -> sf.groupPicker != null && sf.groupPicker.isShowing());
        for (String[] r : sf.groupPicker.rows) System.out.println("spicker " + String.join("|", r));
        sf.groupPicker.listView.performItemClick(null, 1, 1);
        waitFor(() -> !sf.groupPicker.isShowing());
        System.out.println("toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        sf.getView().findViewById(R.id.stock_buy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("trade " + current());
        activity.onBackPressed(); shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed(); shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> false);
        System.out.println("back " + current() + "\n" + dump(lv));
        // favourite fragment
        clickRow(lv, 1);
        FavoriteFragment ff = (FavoriteFragment) current();
        waitFor(() -> ff.rows.size() > 0 && ff.rows.get(0)[6] != null);
        System.out.println("fav rows " + ff.rows.size() + " " + String.join("|", ff.rows.get(0)));
        activity.onBackPressed(); shadowOf(Looper.getMainLooper()).idle();
        // portfolio screen
        clickRow(lv, 1 + 0); 
        activity.onBackPressed(); shadowOf(Looper.getMainLooper()).idle();
        PortfoliosFragment pf = new PortfoliosFragment();
        activity.openFragment(pf, 7, false);
        waitFor(() -> pf.lines.size() > 0);
        System.out.println("portfolio " + pf.lines);
        activity.onBackPressed(); shadowOf(Looper.getMainLooper()).idle();
        // remove rows
        System.out.println("before remove\n" + dump(lv));
        for (int k = 0; k < 3; k++) {
            View r0 = lv.getAdapter().getView(1, null, lv);
            r0.findViewById(R.id.row_remove).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("after remove\n" + dump(lv) + " store " + d.favoriteStore.getFavorites());
    }
}
