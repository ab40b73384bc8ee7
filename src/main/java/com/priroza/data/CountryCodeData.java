package com.priroza.data;

import android.os.Parcel;

/**
 * Country from "api/country/index": id, dialling code and name.
 */
public class CountryCodeData {
    public int id;
    public String code;
    public String name;

    public CountryCodeData(Parcel in) {
        id = in.readInt();
        code = in.readString();
        name = in.readString();
    }
}
