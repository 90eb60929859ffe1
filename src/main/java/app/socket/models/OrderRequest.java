package app.socket.models;

/** The fields of a new order being sent. */
public class OrderRequest {
    public String userId, brokerId, clientCode, side, stockCode, quantity, price, stopPrice, modality;
    public String expiryDate, validity, orderDate, stockName, currency, orderEntry;
    public int requestType;
}
