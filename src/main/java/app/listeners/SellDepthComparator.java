/*
 * Orders depth rows by their "price" entry in natural order, so 100 comes before 105, the reverse
 * of the buy side.
 */
package app.listeners;

import com.briletia.msebroker_sgt.activities.fragment.TradeFragment;

import java.util.Comparator;
import java.util.Map;

/** Sell depth: lowest price first. */
public class SellDepthComparator implements Comparator<Map<String, Integer>> {
    public final TradeFragment fragment;

    public SellDepthComparator(TradeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int compare(Map<String, Integer> a, Map<String, Integer> b) {
        // Integer.compare rather than subtraction, so prices far apart can't overflow.
        return Integer.compare(a.get("price"), b.get("price"));
    }
}
