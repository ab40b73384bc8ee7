/*
 * Represents a user profile (identity, contact, profession, location, online status, role, unread
 * message count, onComPoints and social links) that can be passed between components in a Parcel.
 * The Parcel constructor and writeToParcel process 25 fields in identical order, using
 * readInt/writeInt for the six int fields and readString/writeString for the other nineteen.
 * CREATOR instantiates objects through the Parcel constructor.
 */
package com.priroza.data;

import android.os.Parcel;
import android.os.Parcelable;

public class OperatorSelectionData implements Parcelable
{
	public int id;
	public String full_name;
	public String username;
	public String email;
	public String image_file;
	public String about_me;
	public int profession_id;
	public String profession_name;
	public String address;
	public String city;
	public String country;
	public String date_of_birth;
	public String gender;
	public String mobile_no;
	/**
	 * Online status is stored as an int, not a boolean, and parcelled with writeInt/readInt.
	 */
	public int is_online;
	public int role_id;
	public String last_action_time;
	public int unreadMessageCount;
	public int onComPoints;
	public String position;
	public String institute;
	/**
	 * profession sits alongside profession_id and profession_name; all three are parcelled
	 * independently.
	 */
	public String profession;
	public String certification;
	public String social_media;
	public String website;

	/**
	 * Reads ints and strings strictly in writeToParcel's order; a mismatch in type as well as in
	 * position corrupts the rest, because a readInt where a string was written misreads the
	 * encoded string.
	 */
	public OperatorSelectionData(Parcel in)
	{
		id = in.readInt();
		full_name = in.readString();
		username = in.readString();
		email = in.readString();
		image_file = in.readString();
		about_me = in.readString();
		profession_id = in.readInt();
		profession_name = in.readString();
		address = in.readString();
		city = in.readString();
		country = in.readString();
		date_of_birth = in.readString();
		gender = in.readString();
		mobile_no = in.readString();
		is_online = in.readInt();
		role_id = in.readInt();
		last_action_time = in.readString();
		unreadMessageCount = in.readInt();
		onComPoints =  in.readInt();
		position = in.readString();
		institute = in.readString();
		profession = in.readString();
		certification = in.readString();
		social_media = in.readString();
		website = in.readString();

	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(id);
		dest.writeString(full_name);
		dest.writeString(username);
		dest.writeString(email);
		dest.writeString(image_file);
		dest.writeString(about_me);
		dest.writeInt(profession_id);
		dest.writeString(profession_name);
		dest.writeString(address);
		dest.writeString(city);
		dest.writeString(country);
		dest.writeString(date_of_birth);
		dest.writeString(gender);
		dest.writeString(mobile_no);
		dest.writeInt(is_online);
		dest.writeInt(role_id);
		dest.writeString(last_action_time);
		dest.writeInt(unreadMessageCount);
		dest.writeInt(onComPoints);
		dest.writeString(position);
		dest.writeString(institute);
		dest.writeString(profession);
		dest.writeString(certification);
		dest.writeString(social_media);
		dest.writeString(website);

    }

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Parcelable.Creator<OperatorSelectionData> CREATOR = new Parcelable.Creator<OperatorSelectionData>()
	{
		public OperatorSelectionData createFromParcel(Parcel in)
		{
			return new OperatorSelectionData(in);
		}

		public OperatorSelectionData[] newArray(int size)
		{
			return new OperatorSelectionData[size];
		}
	};
}
