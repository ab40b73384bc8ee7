/*
 * Holds a user profile with personal and emergency contact data, driver online and availability
 * flags, a location, a completed step count, a balance, and nested driver, taxi and bank records,
 * in Parcelable form so it can pass between Android components. The Parcel constructor reads the
 * scalar fields first, then the nested objects driverData, current_taxi, the taxiDatas list and
 * bank_details. writeToParcel writes them in that same sequence. Each nested object is rebuilt by
 * its own parcel code: DriverData and TaxiData through readParcelable with their class loaders,
 * the list through TaxiData.CREATOR, and the bank details through UserBankDetailData.
 */
package com.priroza.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class UserProfileData implements Parcelable {

    public int id;
    public String full_name;
    public String email;
    public String address;
    public String date_of_birth;
    public String country_id;
    public String contact_no;
    public String first_emergency_contact;
    public String first_emergency_contact_name;
    public String second_emergency_contact;
    public String second_emergency_contact_name;
    public String third_emergency_contact;
    public String third_emergency_contact_name;
    public String image_file;
    public String create_time;
    public String driver_state;
    public String driver_city;
    /**
     * Declared among the scalar fields but parceled near the end, after current_balance and
     * driverData.
     */
    public TaxiData current_taxi;
    public int is_online;
    public int is_available;
    public String driver_online;
    public String lat;
    public String longt;
    public int completed_step;
    public String state;
    public DriverData driverData;
    public ArrayList<TaxiData> taxiDatas;
    public UserBankDetailData bank_details;
    public String current_balance;

    /**
     * The read order here is not the declaration order: create_time follows driver_state, and
     * current_balance comes before the nested objects. It must stay identical to writeToParcel,
     * because a Parcel has no field names and any mismatch assigns every following value to the
     * wrong field.
     */
    public UserProfileData(Parcel in) {
        this.id = in.readInt();
        this.full_name = in.readString();
        this.email = in.readString();
        this.address = in.readString();
        this.date_of_birth = in.readString();
        this.country_id = in.readString();
        this.contact_no = in.readString();
        this.first_emergency_contact = in.readString();
        this.first_emergency_contact_name = in.readString();
        this.second_emergency_contact = in.readString();
        this.second_emergency_contact_name = in.readString();
        this.third_emergency_contact = in.readString();
        this.third_emergency_contact_name = in.readString();
        this.image_file = in.readString();
        this.driver_state = in.readString();
        this.create_time = in.readString();
        this.driver_city = in.readString();
        this.is_online = in.readInt();
        this.is_available = in.readInt();
        this.lat = in.readString();
        this.longt = in.readString();
        this.driver_online = in.readString();
        this.completed_step = in.readInt();
        this.state = in.readString();
        this.current_balance = in.readString();
        // readParcelable reads the class name that writeParcelable stored and resolves it through
        // the given class loader. The nested type's own parcel code then fills the object.
        this.driverData = in.readParcelable(DriverData.class.getClassLoader());
        this.current_taxi = in.readParcelable(TaxiData.class.getClassLoader());
        // Pairs with writeTypedList, which stores no class name for the elements, so
        // TaxiData.CREATOR must be supplied to build each element.
        this.taxiDatas = in.createTypedArrayList(TaxiData.CREATOR);
        this.bank_details = in.readParcelable(UserBankDetailData.class.getClassLoader());

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.full_name);
        dest.writeString(this.email);
        dest.writeString(this.address);
        dest.writeString(this.date_of_birth);
        dest.writeString(this.country_id);
        dest.writeString(this.contact_no);
        dest.writeString(this.first_emergency_contact);
        dest.writeString(this.first_emergency_contact_name);
        dest.writeString(this.second_emergency_contact);
        dest.writeString(this.second_emergency_contact_name);
        dest.writeString(this.third_emergency_contact);
        dest.writeString(this.third_emergency_contact_name);
        dest.writeString(this.image_file);
        dest.writeString(this.driver_state);
        dest.writeString(this.create_time);
        dest.writeString(this.driver_city);
        dest.writeInt(this.is_online);
        dest.writeInt(this.is_available);
        dest.writeString(this.lat);
        dest.writeString(this.longt);
        dest.writeString(this.driver_online);
        dest.writeInt(this.completed_step);
        dest.writeString(this.state);
        dest.writeString(this.current_balance);
        // flags is passed through so nested objects are written with the same write context as
        // this object.
        dest.writeParcelable(this.driverData, flags);
        dest.writeParcelable(this.current_taxi, flags);
        dest.writeTypedList(this.taxiDatas);
        dest.writeParcelable(this.bank_details, flags);
    }

    public static final Creator<UserProfileData> CREATOR = new Creator<UserProfileData>() {
        public UserProfileData createFromParcel(Parcel in) {
            return new UserProfileData(in);
        }

        public UserProfileData[] newArray(int size) {
            return new UserProfileData[size];
        }
    };
}
