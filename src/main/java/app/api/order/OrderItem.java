/*
 * Groups order status models for one stock. MatchedOrdersAdapter counts only the models whose
 * orderType equals this item's.
 */
package app.api.order;

import com.briletia.msebroker_sgt.activities.api.parser.data.OrderStatusModel;

import java.util.ArrayList;
import java.util.List;

/** Matched orders of one stock and side: name is the stock name, side and orderType "B"/"S". */
public class OrderItem {
    public String name;
    public String side;
    public String stockCode;
    public String orderType;
    /**
     * Starts empty and never null, so models can be added straight away.
     */
    public List<OrderStatusModel> models = new ArrayList<>();
}
