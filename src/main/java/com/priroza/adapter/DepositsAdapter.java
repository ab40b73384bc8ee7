/*
 * Shows deposits in a list, one row per item with its amount and date. Rows are striped white and
 * lavender by position.
 */
package com.priroza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.priroza.R;
import com.priroza.data.DepositsData;
import com.priroza.utils.CustomTextView;

import java.util.ArrayList;

public class DepositsAdapter extends ArrayAdapter<DepositsData> {

	/**
	 * The same list handed to the superclass, so getItem and getCount read the same items.
	 */
	private ArrayList<DepositsData> depositsDatas = new ArrayList<DepositsData>();
	private Context context;
	private LayoutInflater inflater;
	
	public DepositsAdapter(Context context, ArrayList<DepositsData> aList) 
	{
		super(context, 0, aList);
		this.context  = context;
		this.depositsDatas = aList;
	}

	@Override
	public int getCount() 
	{
		return depositsDatas.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		
		if(convertView == null)
		{
			holder = new ViewHolder();
			// The inflater is fetched each time a new row is inflated, not in the constructor.
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.adapter_deposits, parent, false);
			
			holder.amountTV = (CustomTextView) convertView.findViewById(R.id.amountTV);
			holder.dateTV = (CustomTextView) convertView.findViewById(R.id.dateTV);
			holder.topLL = (LinearLayout) convertView.findViewById(R.id.topLL);
			convertView.setTag(holder);
			
		}
		else 
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Even positions get white and odd ones lavender, so stripes alternate starting from a
		// white first row.
		if(position%2==0)
		{
			holder.topLL.setBackgroundResource(R.color.white);
		}
		else
		{
			holder.topLL.setBackgroundResource(R.color.lavender);
		}
		
		holder.depositsData = getItem(position);
		// The amount gets a fixed "R$ " prefix and is shown in whatever text form the data holds.
		holder.amountTV.setText("R$ "+holder.depositsData.amount);
		holder.dateTV.setText(holder.depositsData.date);
		
		return convertView;
	}
	
	private class ViewHolder {
		
		CustomTextView  amountTV, dateTV;
		LinearLayout topLL;
		
		/**
		 * Item bound in the most recent getView call for this row.
		 */
		DepositsData depositsData;
	}

}
