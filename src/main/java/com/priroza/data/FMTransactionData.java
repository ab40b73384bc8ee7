/*
 * Represents a grouped transaction entry: a date, a count, a debited amount as a double, an amount
 * and a check state as strings, and the list of FMTransactionJourneyData behind it, all
 * parcelable. The nested list is written with writeTypedList and read back with
 * createTypedArrayList using FMTransactionJourneyData.CREATOR, so each journey is flattened inline
 * after the scalar fields.
 */
package com.priroza.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class FMTransactionData implements Parcelable {

    public static final Creator<FMTransactionData> CREATOR = new Creator<FMTransactionData>() {
        @Override
        public FMTransactionData createFromParcel(Parcel in) {
            return new FMTransactionData(in);
        }

        @Override
        public FMTransactionData[] newArray(int size) {
            return new FMTransactionData[size];
        }
    };
    public String date;
    public int count;
    public double debitedAmount;
    public String amount;
    public String checkState;
    public ArrayList<FMTransactionJourneyData> journeyDatas;

    public FMTransactionData(Parcel in) {
        date = in.readString();
        count = in.readInt();
        debitedAmount = in.readDouble();
        amount = in.readString();
        checkState = in.readString();
        // The list comes last, matching writeToParcel; a null list written there reads back as
        // null rather than empty.
        journeyDatas = in.createTypedArrayList(FMTransactionJourneyData.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(date);
        dest.writeInt(count);
        dest.writeDouble(debitedAmount);
        dest.writeString(amount);
        dest.writeString(checkState);
        dest.writeTypedList(journeyDatas);
    }
}
