/*
 * Represents a promotion (title, description, code, price, number of users, expiry date and image)
 * whose every field, including id, is a string parcelled with writeString/readString. The Parcel
 * constructor reads the eight strings in the order writeToParcel writes them, and CREATOR builds
 * instances through it.
 */
package com.priroza.data;

import android.os.Parcel;
import android.os.Parcelable;

public class PromotionData implements Parcelable {

    public String id;
    public String title;
    public String description;
    public String code;
    public String price;
    /**
     * number_of_users and price are strings too, so numeric use requires parsing.
     */
    public String number_of_users;
    public String expiry_date;
    public String imageFile;

    public PromotionData(Parcel in) {
        id = in.readString();
        title = in.readString();
        description = in.readString();
        code = in.readString();
        price = in.readString();
        number_of_users = in.readString();
        expiry_date = in.readString();
        imageFile = in.readString();
    }

    public static final Creator<PromotionData> CREATOR = new Creator<PromotionData>() {
        @Override
        public PromotionData createFromParcel(Parcel in) {
            return new PromotionData(in);
        }

        @Override
        public PromotionData[] newArray(int size) {
            return new PromotionData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(code);
        dest.writeString(price);
        dest.writeString(number_of_users);
        dest.writeString(expiry_date);
        dest.writeString(imageFile);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
