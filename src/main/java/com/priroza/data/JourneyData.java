/*
 * Carries a full journey record (route text and coordinates, passenger, payment, state, type,
 * promotion details and an embedded TaxiData) so it can travel between Android components in a
 * Parcel. The Parcel constructor and writeToParcel walk the same 27 fields in one fixed order, and
 * ints, doubles and strings each use their matching read or write call. The nested taxi is written
 * with writeParcelable and read with readParcelable using TaxiData's class loader, so TaxiData's
 * own CREATOR and writeToParcel run in the middle of this stream.
 */
package com.priroza.data;

import android.os.Parcel;
import android.os.Parcelable;

public class JourneyData implements Parcelable {

    public static final Creator<JourneyData> CREATOR = new Creator<JourneyData>() {
        @Override
        public JourneyData createFromParcel(Parcel in) {
            return new JourneyData(in);
        }

        @Override
        public JourneyData[] newArray(int size) {
            return new JourneyData[size];
        }
    };
    public int id;
    public String distance;
    public String amount;
    public String current_location;
    public String destination;
    /**
     * Coordinates are stored as doubles and parcelled with writeDouble/readDouble, while distance
     * and amount stay strings.
     */
    public double current_loc_lat;
    public double current_loc_longt;
    public double destination_lat;
    public double destination_longt;
    public String create_time;
    public int create_user_id;
    public String passenger_name;
    public String passenger_image;
    public String passenger_contact;
    public int state_id;
    public int payment_method_id;
    public String payment_method;
    public String codeName;
    public String state_name;
    public int type_id;
    /**
     * Nested Parcelable that may be null; writeParcelable then records a null marker and
     * readParcelable returns null.
     */
    public TaxiData taxi;
    public String rideImage;
    public String couponType;
    public String discOuntPrice;
    public String promationType;
    public String first_ride;
    public String countryId;

    public JourneyData(Parcel in) {
        id = in.readInt();
        distance = in.readString();
        amount = in.readString();
        current_location = in.readString();
        destination = in.readString();
        current_loc_lat = in.readDouble();
        current_loc_longt = in.readDouble();
        destination_lat = in.readDouble();
        destination_longt = in.readDouble();
        create_time = in.readString();
        create_user_id = in.readInt();
        passenger_name = in.readString();
        passenger_image = in.readString();
        passenger_contact = in.readString();
        state_id = in.readInt();
        payment_method_id = in.readInt();
        payment_method = in.readString();
        codeName = in.readString();
        state_name = in.readString();
        type_id = in.readInt();
        // Passing TaxiData's class loader lets readParcelable resolve the class name stored by
        // writeParcelable; the fields after it are read only once TaxiData has consumed its own
        // data.
        taxi = in.readParcelable(TaxiData.class.getClassLoader());
        rideImage = in.readString();
        couponType = in.readString();
        discOuntPrice = in.readString();
        promationType = in.readString();
        first_ride = in.readString();
        countryId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(distance);
        dest.writeString(amount);
        dest.writeString(current_location);
        dest.writeString(destination);
        dest.writeDouble(current_loc_lat);
        dest.writeDouble(current_loc_longt);
        dest.writeDouble(destination_lat);
        dest.writeDouble(destination_longt);
        dest.writeString(create_time);
        dest.writeInt(create_user_id);
        dest.writeString(passenger_name);
        dest.writeString(passenger_image);
        dest.writeString(passenger_contact);
        dest.writeInt(state_id);
        dest.writeInt(payment_method_id);
        dest.writeString(payment_method);
        dest.writeString(codeName);
        dest.writeString(state_name);
        dest.writeInt(type_id);
        // flags are forwarded so the nested TaxiData is written under the same conditions as this
        // object.
        dest.writeParcelable(taxi, flags);
        dest.writeString(rideImage);
        dest.writeString(couponType);
        dest.writeString(discOuntPrice);
        dest.writeString(promationType);
        dest.writeString(first_ride);
        dest.writeString(countryId);
    }

}
