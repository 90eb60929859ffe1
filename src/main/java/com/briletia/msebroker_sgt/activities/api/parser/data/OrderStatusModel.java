/*
 * Holds one order of the order-status reply, with every value kept as a string, prices and
 * quantities included; it is Serializable so the whole order can be written out.
 */
package com.briletia.msebroker_sgt.activities.api.parser.data;

import java.io.Serializable;

/**
 * One order from the order-status reply. orderType is the side, "B" or "S"; status is
 * "Queued", "Matched", "Cancelled" or "Rejected"; dates yyyyMMdd, time HHmmss.
 */
public class OrderStatusModel implements Serializable {
    public String orderNo, orderDate, orderTime, stockCode, stockName, orderType;
    public String price, quantity, matchedQty, matchedPrice, status, validity, expiryDate, remark;
}
