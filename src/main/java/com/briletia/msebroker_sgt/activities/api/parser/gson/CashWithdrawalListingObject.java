/*
 * Maps the list of requests in the withdrawal status reply; each entry keeps every value as a
 * string, and field names follow the JSON keys.
 */
package com.briletia.msebroker_sgt.activities.api.parser.gson;

import java.util.List;

/** The withdrawal requests in the withdrawal status reply (JSON). */
public class CashWithdrawalListingObject {
    public List<WithDrawalStatusInfo> withdrawalList;

    public static class WithDrawalStatusInfo {
        public String requestNum, requestDate, clientCode, withdrawalAmt, withdrawalType, receiptNo, remarks, status;
    }
}
