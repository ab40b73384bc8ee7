/*
 * Represents one chat message, both as a ChatMessageTable row and as a Parcelable passed between
 * Android components. The Parcel constructor and writeToParcel handle the same sixteen fields in
 * the same order. ChatMessageTable builds instances from an empty Parcel and then fills them from
 * a cursor.
 */
package com.priroza.database;

import android.os.Parcel;
import android.os.Parcelable;

public class UserMessage implements Parcelable {
    public int id;
    public int from_id;
    public int to_id;
    public String content;
    public String image_server_file;
    public String image_local_file;
    public int type_id;
    public int state_id;
    public String send_time;
    public String create_time;
    public String session_id;
    public String from_name;
    public String to_name;
    public int login_user_id;
    public int user_id;
    /**
     * Set only from the MESSAGE_COUNT column of the grouped recent-chat queries. It is not
     * parceled, so a copy rebuilt from a Parcel has count 0.
     */
    public int count;
    /**
     * The table's queries look for 1 (getUnreadMessage, getRecentChats) or 2
     * (getRecentChatsLatest, the value written by updateReadState).
     */
    public int is_read;


    /**
     * The read order must mirror writeToParcel, because a Parcel stores values by position only.
     */
    public UserMessage(Parcel in) {
        this.id = in.readInt();
        this.from_id = in.readInt();
        this.to_id = in.readInt();
        this.content = in.readString();
        this.image_server_file = in.readString();
        this.image_local_file = in.readString();
        this.type_id = in.readInt();
        this.state_id = in.readInt();
        this.send_time = in.readString();
        this.create_time = in.readString();
        this.session_id = in.readString();
        this.from_name = in.readString();
        this.to_name = in.readString();
        this.login_user_id = in.readInt();
        this.user_id = in.readInt();
        this.is_read = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.from_id);
        dest.writeInt(this.to_id);
        dest.writeString(this.content);
        dest.writeString(this.image_server_file);
        dest.writeString(this.image_local_file);
        dest.writeInt(this.type_id);
        dest.writeInt(this.state_id);
        dest.writeString(this.send_time);
        dest.writeString(this.create_time);
        dest.writeString(this.session_id);
        dest.writeString(this.from_name);
        dest.writeString(this.to_name);
        dest.writeInt(this.login_user_id);
        dest.writeInt(this.user_id);
        dest.writeInt(this.is_read);
    }

    public static final Creator<UserMessage> CREATOR = new Creator<UserMessage>() {
        public UserMessage createFromParcel(Parcel in) {
            return new UserMessage(in);
        }

        public UserMessage[] newArray(int size) {
            return new UserMessage[size];
        }
    };
}
