/*
 * Orders depth rows by their "price" entry with the arguments swapped, so 105 comes before 100.
 */
package app.listeners;

import com.briletia.msebroker_sgt.activities.fragment.TradeFragment;

import java.util.Comparator;
import java.util.Map;

/** Buy depth: highest price first. */
public class BuyDepthComparator implements Comparator<Map<String, Integer>> {
    public final TradeFragment fragment;

    public BuyDepthComparator(TradeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int compare(Map<String, Integer> a, Map<String, Integer> b) {
        // Integer.compare avoids the overflow that subtracting prices could cause.
        return Integer.compare(b.get("price"), a.get("price"));
    }
}
