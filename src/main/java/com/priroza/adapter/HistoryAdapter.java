/*
 * Renders JourneyData rides as list rows. Each row shows the passenger name and price, a ride
 * code, the creation time, a rounded profile photo and a map image, both images loaded with
 * Picasso. Rows reuse recycled views through a ViewHolder kept in the tag. The map falls back to a
 * bundled drawable when rideImage is empty.
 */
package com.priroza.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.data.JourneyData;
import com.priroza.utils.CustomTextView;
import com.priroza.utils.RoundedTransformation;
import com.squareup.picasso.Picasso;
import com.draroro.imageview.CircularImageView;

import java.util.ArrayList;

public class HistoryAdapter extends ArrayAdapter<JourneyData>
{

	private LayoutInflater		inflater;
	/**
	 * Replaced in the constructor by the caller's list, which is also the ArrayAdapter's list, so
	 * getCount and getItem agree.
	 */
	private ArrayList<JourneyData>	historyDataArrayList	= new ArrayList<JourneyData>();
	private BaseActivity				context;

	public HistoryAdapter(BaseActivity context, ArrayList<JourneyData> historyDatas)
	{
		super(context, 0, historyDatas);
		this.context = context;
		historyDataArrayList=historyDatas;
	}

	@Override
	public int getCount()
	{
		return historyDataArrayList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		ViewHolder holder;
		if (convertView == null)
		{
			holder = new ViewHolder();
			// The inflater is fetched on first inflation and then kept in the field.
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.adapter_history, parent, false);
			holder.driverNameTV = (TextView) convertView.findViewById(R.id.driverNameTV);
			holder.priceTV = (TextView) convertView.findViewById(R.id.priceTV);
			holder.lastSeenTV = (CustomTextView) convertView.findViewById(R.id.lastSeenTV);
			holder.rideCodeTV = (TextView) convertView.findViewById(R.id.rideCodeTV);
			holder.mapIV = (ImageView) convertView.findViewById(R.id.mapIV);
			holder.profileIV = (CircularImageView) convertView.findViewById(R.id.profileIV);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		// getItem reads the same list that getCount measures.
		holder.journeyData = getItem(position);
		holder.driverNameTV.setText(holder.journeyData.passenger_name);
		// A null amount shows no price, so a reused row does not keep the price it last held.
		if (holder.journeyData.amount != null)
		{
			holder.priceTV.setText("R$ " + holder.journeyData.amount);
		}
		else
		{
			holder.priceTV.setText("");
		}
		holder.rideCodeTV.setText(context.getString(R.string.ride_code_hash) + holder.journeyData.id);
		// Converts create_time into "dd/MM/yyyy - k:mm"; k is the 1–24 hour field.
		holder.lastSeenTV.setText(context.changeDateFormat(holder.journeyData.create_time, "yyyy-MM-dd k:mm:ss","dd/MM/yyyy - k:mm"));
		try
		{
			// Resized to 250x250 and centre-cropped, with the profile placeholder shown while
			// loading. Picasso rejects an empty path with IllegalArgumentException, which is
			// caught so the rest of the row still binds.
			Picasso.with(context).load(holder.journeyData.passenger_image).placeholder(R.mipmap.ic_profiles).transform(new RoundedTransformation(125, 0)).resize(250, 250)
					.centerCrop().into(holder.profileIV);
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		// An empty rideImage shows the bundled map drawable, which also replaces any image a
		// recycled row still held.
		if(!holder.journeyData.rideImage.equals(""))
		Picasso.with(context).load(holder.journeyData.rideImage).into(holder.mapIV);
		else
		{
			holder.mapIV.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.map));
		}
		return convertView;
	}

	private class ViewHolder
	{
		TextView					driverNameTV, carModelTV, priceTV, rideCodeTV;
		CustomTextView			lastSeenTV;
		JourneyData				journeyData;
		CircularImageView	profileIV;
		ImageView				mapIV;
	}

}
