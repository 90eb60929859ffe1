/*
 * Holds one outstanding contract and lets it travel in an Android Parcel. The Parcel constructor
 * reads the ten strings back in exactly the order writeToParcel writes them. CREATOR is the hook
 * Android uses to rebuild single items and arrays.
 */
package com.briletia.msebroker_sgt.activities.api.parser.gson;

import android.os.Parcel;
import android.os.Parcelable;

/** One outstanding contract of the settlement list reply (JSON array). contractType "P" purchase, "S" sale. */
public class SettlementInfoItem implements Parcelable {
    public String docNo, docDate, dueDate, stockCode, stockName, contractType, quantity, price, amount, currencyCode;

    public SettlementInfoItem() {
    }

    /**
     * Reads in the same order that writeToParcel writes; a new field must go at the same position
     * in both, or every later field comes back shifted.
     */
    protected SettlementInfoItem(Parcel in) {
        docNo = in.readString();
        docDate = in.readString();
        dueDate = in.readString();
        stockCode = in.readString();
        stockName = in.readString();
        contractType = in.readString();
        quantity = in.readString();
        price = in.readString();
        amount = in.readString();
        currencyCode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in declaration order, which the reading constructor relies on; a null field is
        // written as a null string and read back as null.
        for (String s : new String[]{docNo, docDate, dueDate, stockCode, stockName, contractType, quantity, price, amount, currencyCode}) {
            dest.writeString(s);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SettlementInfoItem> CREATOR = new Creator<SettlementInfoItem>() {
        @Override
        public SettlementInfoItem createFromParcel(Parcel in) {
            return new SettlementInfoItem(in);
        }

        @Override
        public SettlementInfoItem[] newArray(int size) {
            return new SettlementInfoItem[size];
        }
    };
}
