/*
 * Holds a notification's id, title, description, image_file and creation time, parcelled as one
 * int followed by four strings. CREATOR, declared last, rebuilds instances through the Parcel
 * constructor, which reads in the same order writeToParcel writes.
 */
package com.priroza.data;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationPageData implements Parcelable {
    public int id;
    public String title;
    public String description;
    public String image_file;
    public String createTime;

    /**
     * Reading must stay in step with writeToParcel: swapping two string reads would silently
     * exchange their values.
     */
    public NotificationPageData(Parcel in) {
        id = in.readInt();
        title = in.readString();
        description = in.readString();
        image_file = in.readString();
        createTime = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(image_file);
        dest.writeString(createTime);
    }

    public static final Creator<NotificationPageData> CREATOR = new Creator<NotificationPageData>() {
        @Override
        public NotificationPageData createFromParcel(Parcel in) {
            return new NotificationPageData(in);
        }

        @Override
        public NotificationPageData[] newArray(int size) {
            return new NotificationPageData[size];
        }
    };
}
