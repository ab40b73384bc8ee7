/*
 * Describes a vehicle (images, type, plate, document and stamp expiry dates, and capability flags)
 * and parcels its 16 fields so it can travel alone or nested inside JourneyData. The Parcel
 * constructor reads ints and strings in the order writeToParcel writes them, and CREATOR is what
 * JourneyData's readParcelable uses to rebuild it.
 */
package com.priroza.data;

import android.os.Parcel;
import android.os.Parcelable;

public class TaxiData implements Parcelable
{
	public int id;
	public String image_file;
	public String stamp_image;
	public String type;
	public String license_plate;
    public String expireDocDate;
    public String expireStampDate;
    /**
     * The capability flags are ints rather than booleans, parcelled with writeInt, and all five
     * sit together in the stream.
     */
    public int is_mini;
    public int is_sedan;
    public int have_ac;
    public int carry_needs;
    public int carry_pets;
    /**
     * type_id and type_name coexist with the string type; each is parcelled separately.
     */
    public int type_id;
    public String type_name;
    public String expiration_date;
    public String stamp_image_expiry_date;

	public TaxiData(Parcel in)
	{
		id = in.readInt();
		image_file = in.readString();
		stamp_image = in.readString();
		type = in.readString();
		license_plate = in.readString();
        expireDocDate = in.readString();
        expireStampDate = in.readString();
        is_mini = in.readInt();
        is_sedan = in.readInt();
        have_ac = in.readInt();
        carry_needs = in.readInt();
        carry_pets = in.readInt();
        type_id = in.readInt();
        type_name = in.readString();
        expiration_date = in.readString();
        stamp_image_expiry_date = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(id);
		dest.writeString(image_file);
		dest.writeString(stamp_image);
		dest.writeString(type);
		dest.writeString(license_plate);
        dest.writeString(expireDocDate);
        dest.writeString(expireStampDate);
        dest.writeInt(is_mini);
        dest.writeInt(is_sedan);
        dest.writeInt(have_ac);
        dest.writeInt(carry_needs);
        dest.writeInt(carry_pets);
        dest.writeInt(type_id);
        dest.writeString(type_name);
        dest.writeString(expiration_date);
        dest.writeString(stamp_image_expiry_date);

	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Creator<TaxiData> CREATOR = new Creator<TaxiData>()
	{
		public TaxiData createFromParcel(Parcel in)
		{
			return new TaxiData(in);
		}

		public TaxiData[] newArray(int size)
		{
			return new TaxiData[size];
		}
	};
}
