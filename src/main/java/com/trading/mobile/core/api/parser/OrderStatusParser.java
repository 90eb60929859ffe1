/*
 * Turns a pipe-separated order-status reply into OrderStatusModel objects. parse() must run before
 * orders or count are read, since both stay unset until then, and each call builds a fresh list.
 * Any line with fewer than fourteen fields is skipped, including the "OS,count" header, so count
 * is the number of rows actually parsed rather than the number the header announces.
 */
package com.trading.mobile.core.api.parser;

import com.briletia.msebroker_sgt.activities.api.parser.data.OrderStatusModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the order-status reply: a line "OS,count", then one line per order, newest first:
 * orderNo|orderDate|orderTime|stockCode|stockName|orderType|price|quantity|matchedQty|matchedPrice|status|validity|expiryDate|remark
 */
public class OrderStatusParser {
    public final String response;
    public int count;
    public List<OrderStatusModel> orders;

    public OrderStatusParser(String response) {
        this.response = response;
    }

    public void parse() {
        orders = new ArrayList<>();
        // Splitting on an optional carriage return accepts both LF and CRLF line ends.
        for (String line : response.split("\r?\n")) {
            // The -1 limit keeps trailing empty fields, so a row ending in an empty remark still
            // yields fourteen entries instead of thirteen.
            String[] fields = line.split("\\|", -1);
            if (fields.length < 14) {
                continue;
            }
            OrderStatusModel order = new OrderStatusModel();
            order.orderNo = fields[0];
            order.orderDate = fields[1];
            order.orderTime = fields[2];
            order.stockCode = fields[3];
            order.stockName = fields[4];
            order.orderType = fields[5];
            order.price = fields[6];
            order.quantity = fields[7];
            order.matchedQty = fields[8];
            order.matchedPrice = fields[9];
            order.status = fields[10];
            order.validity = fields[11];
            order.expiryDate = fields[12];
            order.remark = fields[13];
            orders.add(order);
        }
        count = orders.size();
    }
}
