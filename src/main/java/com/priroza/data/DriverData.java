/*
 * Carries a driver record (document images, expiry dates and expired markers, debt and card
 * machine state) as public fields that Android can pass between components in a Parcel. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them: one int id followed by
 * nineteen strings. CREATOR is the entry point the platform uses to rebuild instances, either by
 * calling that constructor or by allocating an array.
 */
package com.priroza.data;

import android.os.Parcel;
import android.os.Parcelable;

public class DriverData implements Parcelable {
    public int id;
    public String license_image;
    public String idn;
    public String cpf;
    public String reg_number;
    public String father_name;
    public String mother_name;
    public String expiration_date;
    public String habilitation_category_id;
    public String residence_proof_image;
    public String cadastral_license_image_file;
    public String license_expiration_date;
    /**
     * Expired markers are strings rather than booleans, so they go through writeString/readString
     * like the other text fields.
     */
    public String licence_expired;
    public String residence_proof_expiry_date;
    public String resident_proof_expired;
    public String cadastral_license_expiry_date;
    public String cadastral_licence_expired;
    public String debtAmount;
    public String debtStatus;
    public String card_machine_state;

    /**
     * Rebuilds an instance by reading the Parcel sequentially; each read must match writeToParcel
     * in position and type, or every later field receives the wrong data.
     */
    public DriverData(Parcel in) {
        id = in.readInt();
        license_image = in.readString();
        idn = in.readString();
        cpf = in.readString();
        reg_number = in.readString();
        father_name = in.readString();
        mother_name = in.readString();
        expiration_date = in.readString();
        habilitation_category_id = in.readString();
        residence_proof_image = in.readString();
        cadastral_license_image_file = in.readString();
        license_expiration_date = in.readString();
        licence_expired = in.readString();
        residence_proof_expiry_date = in.readString();
        resident_proof_expired = in.readString();
        cadastral_license_expiry_date = in.readString();
        cadastral_licence_expired = in.readString();
        debtAmount = in.readString();
        debtStatus = in.readString();
        card_machine_state = in.readString();
    }

    /**
     * Required by Parcelable: the platform looks up this static field to unmarshal DriverData from
     * a Parcel.
     */
    public static final Creator<DriverData> CREATOR = new Creator<DriverData>() {
        @Override
        public DriverData createFromParcel(Parcel in) {
            return new DriverData(in);
        }

        @Override
        public DriverData[] newArray(int size) {
            return new DriverData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(license_image);
        dest.writeString(idn);
        dest.writeString(cpf);
        dest.writeString(reg_number);
        dest.writeString(father_name);
        dest.writeString(mother_name);
        dest.writeString(expiration_date);
        dest.writeString(habilitation_category_id);
        dest.writeString(residence_proof_image);
        dest.writeString(cadastral_license_image_file);
        dest.writeString(license_expiration_date);
        dest.writeString(licence_expired);
        dest.writeString(residence_proof_expiry_date);
        dest.writeString(resident_proof_expired);
        dest.writeString(cadastral_license_expiry_date);
        dest.writeString(cadastral_licence_expired);
        dest.writeString(debtAmount);
        dest.writeString(debtStatus);
        dest.writeString(card_machine_state);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
