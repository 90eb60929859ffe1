/*
 * Holds the data that the socket dispatch fills in: SL rows in items, II rows in pendingItems, the
 * MS selection, and the view host that receives updates. It is shared through getInstance, while
 * messageType is static and so common to any instance. getOrderedItems returns pendingItems sorted
 * by the fixed tag order that initOrderIds builds, with unlisted tags placed at the end.
 */
package app.socket.data;

import android.content.Context;

import app.model.DetailRow;

import java.util.ArrayList;
import java.util.List;

public class ItemStore
{
    public ViewHost viewHost;
    public ArrayList<DetailRow> items;
    public ArrayList<DetailRow> pendingItems;
    public DetailRow selectedItem;

    /**
     * Static, so every instance and every reader share one last-seen message code.
     */
    public static String messageType;

    public static ItemStore instance;

    /**
     * Display order of tag ids; getOrderedItems rebuilds it if it is null.
     */
    public List<Integer> orderIds;

    /**
     * Only the first call creates an instance; the constructor does not use the context.
     */
    public static synchronized ItemStore getInstance(Context context)
    {
        if (null == instance) {
            instance = new ItemStore(context);
        }
        return instance;
    }

    public ItemStore(Context context)
    {
        // orderIds is always null at this point, so the order list is built on every construction.
        if(orderIds == null) {
            initOrderIds();
        }
    }

    // tag ids (key "23") in display order
    public final void initOrderIds() {
        orderIds = new ArrayList<>();
        orderIds.add(200);
        orderIds.add(840);
        orderIds.add(861);
        orderIds.add(863);
        orderIds.add(864);
        orderIds.add(865);
        orderIds.add(866);
        orderIds.add(867);
        orderIds.add(868);
        orderIds.add(869);
        orderIds.add(826);
        orderIds.add(828);
        orderIds.add(827);
        orderIds.add(871);
        orderIds.add(300);

        orderIds.add(1);
        orderIds.add(2);
        orderIds.add(3);
        orderIds.add(4);
        orderIds.add(5);
        orderIds.add(10);
        orderIds.add(20);
        orderIds.add(25);
        orderIds.add(30);
        orderIds.add(872);
        orderIds.add(873);
        orderIds.add(50);
    }

    /**
     * Builds a new list on each call and leaves pendingItems unchanged. The first pass takes, for
     * each listed id, the first pending item with that tag; the second appends items whose tag is
     * not yet present, in pendingItems order. For example, tags 5, 999 and 200 come out as 200, 5,
     * 999. Each item needs an Integer under key 23.
     */
    public ArrayList<DetailRow> getOrderedItems() {
        ArrayList<DetailRow> data = new ArrayList<>();
        if(orderIds == null) {
            initOrderIds();
        }
        // With no pending items, the result is empty.
        if(pendingItems != null) {
            for (int i = 0; i < orderIds.size(); i++) {
                int key = orderIds.get(i);
                for (int j = 0; j < pendingItems.size(); j++) {
                    DetailRow item = pendingItems.get(j);
                    if ((int) item.fields.get("23") == key) {
                        data.add(item);
                        break;
                    }
                }
            }
            // append the items whose tag is not in the order list
            if (data.size() != pendingItems.size()) {
                // Reached only when the sizes differ; with distinct tags, equal sizes mean every
                // pending item matched a listed id.
                for (int k = 0; k < pendingItems.size(); k++) {
                    DetailRow item = pendingItems.get(k);
                    int key = (int) item.fields.get("23");
                    boolean added = false;
                    for (int l = 0; l < data.size(); l++) {
                        if (key == (int) data.get(l).fields.get("23")) {
                            added = true;
                            break;
                        }
                    }
                    if (!added) {
                        data.add(item);
                    }
                }
            }
        }
        return data;
    }

    public interface ViewHost {}
}
