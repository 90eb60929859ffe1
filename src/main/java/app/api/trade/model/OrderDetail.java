/*
 * Mutable record of an order's fields as strings, with sessionCode as an int; callers fill and
 * read the fields directly.
 */
package app.api.trade.model;

/** An order as submitted, with the broker's order number, remark or error. */
public class OrderDetail {
    public String stockName, stockCode, side, price, quantity, clientCode, boardCode, currency;
    public int sessionCode;
    public String orderEntry, modality, stopPrice, validity, expiryDate;
    public String orderNo, remark, error;
}
