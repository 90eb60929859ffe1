/*
 * Checks how ItemStore keeps index rows from "II" messages. tags() lists each row's "23" tag,
 * starred when its "28" is 5, and ii() builds a row with a given tag and "28" value. After login
 * the stub's four rows are in place. A fed batch then shows rows being replaced in place and
 * appended, and getOrderedItems reorders them.
 */
package app.socket.data;

import static org.junit.Assert.assertEquals;

import app.model.DetailRow;
import app.socket.SocketManager;

import com.briletia.msebroker_sgt.activities.Harness;
import com.briletia.msebroker_sgt.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemStoreTest {

    static String tags(List<DetailRow> rows) {
        List<Object> tags = new ArrayList<>();
        for (DetailRow row : rows)
            tags.add(row.values.get("23") + (Integer.valueOf(5).equals(row.values.get("28")) ? "*" : ""));
        return tags.toString();
    }

    static String ii(int tag, int value) {
        return "{\"mt\":\"II\",\"data\":{\"23\":" + tag + ",\"264\":\"I" + tag + "\",\"28\":" + value + ",\"24\":1}}";
    }

    @Test
    public void indexRowsKeepTheirPlaceAndListedTagsComeFirst() throws Exception {
        // The store is a shared singleton, so its rows are cleared first and the wait counts only
        // rows from this login.
        ItemStore.getInstance(null).pendingItems = null;
        MainActivity activity = Harness.loggedIn();
        ItemStore store = activity.itemStore;
        Harness.waitFor("the index rows", () -> store.pendingItems != null && store.pendingItems.size() == 4);
        assertEquals("[200, 840, 863, 871]", tags(store.pendingItems));
        // a known tag replaces its row where it stands; new tags are added at the end
        SocketManager.getInstance(activity).socket.onMessage("[" + ii(999, 1) + "," + ii(5, 1) + "," + ii(861, 1) + ","
                + ii(999, 5) + "," + ii(840, 5) + "]");
        // Trace: 999, 5 and 861 are new and appended in that order; the second 999 and 840, both
        // with "28" 5, replace their rows where they stand, so only those two gain a star.
        assertEquals("[200, 840*, 863, 871, 999*, 5, 861]", tags(store.pendingItems));
        // listed tags in the list's order, then the others as they came
        assertEquals("[200, 840*, 861, 863, 871, 5, 999*]", tags(store.getOrderedItems()));
        // Cleared again so later tests do not see these rows.
        store.pendingItems = null;
    }
}
