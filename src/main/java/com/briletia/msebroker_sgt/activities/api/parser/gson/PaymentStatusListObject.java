/*
 * Maps the payment status reply, whose two lists hold deposit or settlement entries. Both item
 * classes keep every value, amounts included, as a string and are Serializable so one entry can be
 * written out whole.
 */
package com.briletia.msebroker_sgt.activities.api.parser.gson;

import java.io.Serializable;
import java.util.List;

/** Payment status reply (JSON): deposits (type 0) or settlements (type 1). */
public class PaymentStatusListObject {
    public List<DepositInfoItem> depositList;
    public List<SettlementInfoItem> settlementList;

    /**
     * One deposit request, covering cheque, bank-in and FPX result details.
     */
    public static class DepositInfoItem implements Serializable {
        public String requestDate, clientCode, refNo, payType, amount, status, documentNo, draweeBank, chequeNo;
        public String chequeDate, remark, depositNo, userID, username, bankInDate, bankInTime, depositBank;
        public String depositBankBranch, imageURL, currencyCode, FPXTransactionID, FPXTransactionMsg;
    }

    /**
     * One settlement entry; its keys mix capitalised and lower-case names, and each field must
     * keep its key's exact case to be filled.
     */
    public static class SettlementInfoItem implements Serializable {
        public String requestDate, clientCode, refNo, StkName, Price, ExcessAmt, StatusDesc, userID, username;
        public String DocDate, DueDate, Quantity, DocNo, ContractType, NetValue, OSValue, OSQty, Interest, SettleAmt;
        public String SettleQty, Total, ReceiptNo, FileID, currencyCode, FPXTransactionID, FPXTransactionMsg, amount;
    }
}
