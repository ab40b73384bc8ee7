/*
 * Carries one set of bank account details (bank, account and agency numbers with their check
 * digits, account type, state and timestamps) between Android components as a Parcelable. The
 * Parcel constructor and writeToParcel move the twelve fields in one fixed sequence. CREATOR lets
 * the framework rebuild instances, and UserProfileData nests one of these as its bank_details.
 */
package com.priroza.data;

import android.os.Parcel;
import android.os.Parcelable;

public class UserBankDetailData implements Parcelable {

    public int id;
    public String bank;
    public int account_type;
    public String account_number;
    public String agency_number;
    public int state_id;
    public int type_id;
    public String create_time;
    public String update_time;
    public int create_user_id;
    public String agency_verification_digit;
    public String digit_account_checker;

    /**
     * Reads fields in exactly the order writeToParcel writes them. Ints and strings sit by
     * position in a Parcel, so adding, removing or reordering a field on only one side shifts
     * every later value.
     */
    public UserBankDetailData(Parcel in) {
        this.id = in.readInt();
        this.bank = in.readString();
        this.account_type = in.readInt();
        this.account_number = in.readString();
        this.agency_number = in.readString();
        this.state_id = in.readInt();
        this.type_id = in.readInt();
        this.create_time = in.readString();
        this.update_time = in.readString();
        this.create_user_id = in.readInt();
        this.agency_verification_digit = in.readString();
        this.digit_account_checker = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.bank);
        dest.writeInt(this.account_type);
        dest.writeString(this.account_number);
        dest.writeString(this.agency_number);
        dest.writeInt(this.state_id);
        dest.writeInt(this.type_id);
        dest.writeString(this.create_time);
        dest.writeString(this.update_time);
        dest.writeInt(this.create_user_id);
        dest.writeString(this.agency_verification_digit);
        dest.writeString(this.digit_account_checker);
    }

    /**
     * Readers such as readParcelable in UserProfileData use this to rebuild instances. newArray
     * only allocates an empty array of the requested size.
     */
    public static final Creator<UserBankDetailData> CREATOR = new Creator<UserBankDetailData>() {
        public UserBankDetailData createFromParcel(Parcel in) {
            return new UserBankDetailData(in);
        }

        public UserBankDetailData[] newArray(int size) {
            return new UserBankDetailData[size];
        }
    };
}
