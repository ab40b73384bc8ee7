/*
 * Carries one ride-request notification as a Parcelable. The constructor reads fields in exactly
 * the order writeToParcel writes them, and CREATOR rebuilds instances from a parcel.
 */
package com.priroza.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable ride request from "notification/requests", with its RideData nested through
 * writeParcelable and readParcelable (a null rideData comes back as null).
 */
public class NotificationData implements Parcelable {

    public int notification_id;
    public int ride_id;
    public int type_id;
    public String title;
    public String driver_is_online;
    public String driver_is_available;
    public RideData rideData;

    /**
     * Read order must mirror writeToParcel: three ints, three strings, then the nested parcelable.
     * Any reordering shifts every later field.
     */
    public NotificationData(Parcel in) {
        notification_id = in.readInt();
        ride_id = in.readInt();
        type_id = in.readInt();
        title = in.readString();
        driver_is_online = in.readString();
        driver_is_available = in.readString();
        // RideData's class loader lets the nested Parcelable's CREATOR be found when
        // unmarshalling.
        rideData = in.readParcelable(RideData.class.getClassLoader());
    }

    public static final Creator<NotificationData> CREATOR = new Creator<NotificationData>() {
        @Override
        public NotificationData createFromParcel(Parcel in) {
            return new NotificationData(in);
        }

        @Override
        public NotificationData[] newArray(int size) {
            return new NotificationData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(notification_id);
        dest.writeInt(ride_id);
        dest.writeInt(type_id);
        dest.writeString(title);
        dest.writeString(driver_is_online);
        dest.writeString(driver_is_available);
        // Written last, after the fixed fields; the flags are passed on to the nested write.
        dest.writeParcelable(rideData, flags);
    }

    @Override
    public int describeContents() {
        // Zero, as no file descriptors are written into the parcel.
        return 0;
    }
}
