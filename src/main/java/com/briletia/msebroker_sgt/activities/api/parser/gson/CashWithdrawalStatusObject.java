/*
 * Maps the header of the withdrawal status reply; responseFlag is a string, so success is the text
 * "0", and clientInfo mirrors a nested JSON object.
 */
package com.briletia.msebroker_sgt.activities.api.parser.gson;

/** Withdrawal status reply (JSON): responseFlag "0" is success; clientInfo holds the trust account. */
public class CashWithdrawalStatusObject {
    public String responseFlag;
    public String responseMsg;
    public ClientInfo clientInfo;

    public static class ClientInfo {
        public String wTrustAccount;
    }
}
