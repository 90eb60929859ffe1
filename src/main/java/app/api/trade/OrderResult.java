/*
 * Pairs the submitted order with the raw reply text so both reach the caller together; both are
 * fixed at construction.
 */
package app.api.trade;

import app.api.trade.model.OrderDetail;

/** A new-order reply and the order it was for. */
public class OrderResult {
    public final OrderDetail detail;
    public final String response;

    public OrderResult(OrderDetail detail, String response) {
        this.detail = detail;
        this.response = response;
    }
}
