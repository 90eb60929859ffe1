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
        for (String line : response.split("\r?\n")) {
            String[] f = line.split("\\|", -1);
            if (f.length < 14) {
                continue;
            }
            OrderStatusModel m = new OrderStatusModel();
            m.orderNo = f[0];
            m.orderDate = f[1];
            m.orderTime = f[2];
            m.stockCode = f[3];
            m.stockName = f[4];
            m.orderType = f[5];
            m.price = f[6];
            m.quantity = f[7];
            m.matchedQty = f[8];
            m.matchedPrice = f[9];
            m.status = f[10];
            m.validity = f[11];
            m.expiryDate = f[12];
            m.remark = f[13];
            orders.add(m);
        }
        count = orders.size();
    }
}
