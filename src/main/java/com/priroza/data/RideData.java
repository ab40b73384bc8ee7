/*
 * Holds a ride's route text, coordinates, creation info, passenger details, taxi and state,
 * parcelled as a fixed sequence of 15 fields. Unlike JourneyData, taxi here is a plain string, so
 * it is written with writeString rather than as a nested Parcelable. The Parcel constructor
 * mirrors writeToParcel field for field, and CREATOR rebuilds instances through it.
 */
package com.priroza.data;

import android.os.Parcel;
import android.os.Parcelable;

public class RideData implements Parcelable
{

    public int id;
	public String current_location;
	public String destination;
	public double current_loc_lat;
	public double current_loc_longt;
	public double destination_lat;
	public double destination_longt;
	public String create_time;
	public int create_user_id;
	public String passenger_name;
	public String passenger_image;
    public String passenger_contact;
	/**
	 * A string rather than TaxiData; changing its type means changing the read and the write call
	 * together.
	 */
	public String taxi;
	public int state_id;
	public String state_name;



	/**
	 * Coordinates are read as four consecutive doubles: current location latitude and longitude,
	 * then destination latitude and longitude.
	 */
	public RideData(Parcel in)
	{
		id = in.readInt();
		current_location = in.readString();
		destination = in.readString();
		current_loc_lat = in.readDouble();
		current_loc_longt = in.readDouble();
		destination_lat = in.readDouble();
		destination_longt = in.readDouble();
		create_time = in.readString();
		create_user_id =  in.readInt();
		passenger_name = in.readString();
		passenger_image = in.readString();
		passenger_contact = in.readString();
		taxi = in.readString();
		state_id =  in.readInt();
		state_name = in.readString();

	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(id);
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
		dest.writeString(taxi);
		dest.writeInt(state_id);
		dest.writeString(state_name);


	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Creator<RideData> CREATOR = new Creator<RideData>()
	{
		public RideData createFromParcel(Parcel in)
		{
			return new RideData(in);
		}

		public RideData[] newArray(int size)
		{
			return new RideData[size];
		}
	};


}
