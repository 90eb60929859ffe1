package app.socket.models;

import java.io.Serializable;

/** The stock a trade screen is opened for. */
public class StockInfo implements Serializable {
    public String stockIndex, stockCode, stockName, boardCode;
    public String selectedPrice, sellPrice, buyPrice, upperLimit, lowerLimit;
}
