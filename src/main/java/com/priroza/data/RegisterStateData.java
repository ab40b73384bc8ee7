/*
 * Models a state with an id, a name and its list of RegisterCityData, parcelled as an int, a
 * string and a typed list in that order.
 */
package com.priroza.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class RegisterStateData implements Parcelable {

    public int id;

    public String name;

    /**
     * The only constructor reads from a Parcel and always replaces this empty list, yielding null
     * if a null list was written.
     */
    public ArrayList<RegisterCityData> cityDatas =new ArrayList<RegisterCityData>();

    public RegisterStateData(Parcel in) {
        id = in.readInt();
        name = in.readString();
        cityDatas =in.createTypedArrayList(RegisterCityData.CREATOR);
    }

    public static final Creator<RegisterStateData> CREATOR = new Creator<RegisterStateData>() {
        @Override
        public RegisterStateData createFromParcel(Parcel in) {
            return new RegisterStateData(in);
        }

        @Override
        public RegisterStateData[] newArray(int size) {
            return new RegisterStateData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeTypedList(cityDatas);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
