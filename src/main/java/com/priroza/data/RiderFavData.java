/*
 * Holds an id, name, image, contact number, country code, addres and two boolean flags, isCheck
 * and isBlock, and parcels them with each flag packed into one byte.
 */
package com.priroza.data;

import android.os.Parcel;
import android.os.Parcelable;

public class RiderFavData implements Parcelable
{
	public String id;
	public String full_name;
	public String image_file;
    public String contact_no;
    public boolean isCheck;
    public String countryCode;

	public RiderFavData(Parcel in)
	{
		id = in.readString();
		full_name = in.readString();
		image_file  = in.readString();
		contact_no  = in.readString();
		// Booleans travel as bytes: true is written as 1, and any nonzero byte reads back as true.
		isCheck = in.readByte() != 0;
		countryCode = in.readString();
		this.addres = in.readString();
		this.isBlock = in.readByte()!=0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(full_name);
		dest.writeString(image_file);
		dest.writeString(contact_no);
		dest.writeByte((byte) (isCheck ? 1 : 0));
		dest.writeString(countryCode);
		dest.writeString(addres);
		dest.writeByte((byte)(isBlock?1:0));
	}

	/**
	 * Declared after the parcel methods, yet these are still the last two values in the stream;
	 * the stream follows the read and write calls, not the order of declaration.
	 */
	public String addres;
	public boolean isBlock;
	public static final Creator<RiderFavData> CREATOR = new Creator<RiderFavData>()
	{
		public RiderFavData createFromParcel(Parcel in)
		{
			return new RiderFavData(in);
		}

		public RiderFavData[] newArray(int size)
		{
			return new RiderFavData[size];
		}
	};
}
