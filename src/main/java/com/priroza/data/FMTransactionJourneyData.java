/*
 * Describes one journey inside a financial transaction: route text, creation time, passenger,
 * payment method, check state and prices, shipped through a Parcel. It nests inside
 * FMTransactionData, whose typed-list calls run writeToParcel for each element and rebuild
 * elements through this CREATOR. The constructor and writeToParcel step through the same twelve
 * fields in the same order, using ints for id, create_user_id and payment_method_id and strings
 * for everything else.
 */
package com.priroza.data;

import android.os.Parcel;
import android.os.Parcelable;

public class FMTransactionJourneyData implements Parcelable {

    public static final Creator<FMTransactionJourneyData> CREATOR = new Creator<FMTransactionJourneyData>() {
        @Override
        public FMTransactionJourneyData createFromParcel(Parcel in) {
            return new FMTransactionJourneyData(in);
        }

        @Override
        public FMTransactionJourneyData[] newArray(int size) {
            return new FMTransactionJourneyData[size];
        }
    };
    public int id;
    public String amount;
    public String current_location;
    public String destination;
    public String create_time;
    public int create_user_id;
    public String passenger_name;
    /**
     * The payment method is held both as the int payment_method_id and as the string
     * payment_method; each is parcelled with its own type.
     */
    public int payment_method_id;
    public String payment_method;
    public String checkState;
    public String normal_price;
    public String payment_id;

    /**
     * Reads must follow writeToParcel's order; the three int reads sit at positions 1, 6 and 8,
     * and moving any of them would misalign the strings after it.
     */
    public FMTransactionJourneyData(Parcel in) {
        id = in.readInt();
        amount = in.readString();
        current_location = in.readString();
        destination = in.readString();
        create_time = in.readString();
        create_user_id = in.readInt();
        passenger_name = in.readString();
        payment_method_id = in.readInt();
        payment_method = in.readString();
        checkState = in.readString();
        normal_price = in.readString();
        payment_id = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(amount);
        dest.writeString(current_location);
        dest.writeString(destination);
        dest.writeString(create_time);
        dest.writeInt(create_user_id);
        dest.writeString(passenger_name);
        dest.writeInt(payment_method_id);
        dest.writeString(payment_method);
        dest.writeString(checkState);
        dest.writeString(normal_price);
        dest.writeString(payment_id);
    }

}
