package com.priroza.data;

import android.os.Parcel;

/**
 * Bank from "api/bank/index": id and name.
 */
public class BankData {
    public int id;
    public String name;

    public BankData(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }
}
