/*
 * Maps the bank list reply; the field names must match the JSON keys exactly, so BankItemList
 * receives the code and description pairs.
 */
package com.briletia.msebroker_sgt.activities.api.parser.gson;

import java.util.List;

/** Bank list reply (JSON). */
public class BankListObject {
    public List<BankItem> BankItemList;

    public static class BankItem {
        public String BankCode;
        public String BankCodeDesc;
    }
}
