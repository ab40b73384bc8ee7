/*
 * Parcelable city record with a selection flag, so a city and whether it is selected both survive
 * being passed through a Parcel.
 */
package com.priroza.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable city of a RegisterStateData; isSelected goes through the parcel as one byte.
 */
public class RegisterCityData implements Parcelable {

    public int id;

    public String name;

    public boolean isSelected;

    public RegisterCityData(Parcel in) {
        id = in.readInt();
        name = in.readString();
        // Any non-zero byte reads as true; writeToParcel only writes 1 or 0.
        isSelected = in.readByte() != 0;
    }

    public static final Creator<RegisterCityData> CREATOR = new Creator<RegisterCityData>() {
        @Override
        public RegisterCityData createFromParcel(Parcel in) {
            return new RegisterCityData(in);
        }

        @Override
        public RegisterCityData[] newArray(int size) {
            return new RegisterCityData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the constructor reads: id, name, then the flag.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeByte((byte) (isSelected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
