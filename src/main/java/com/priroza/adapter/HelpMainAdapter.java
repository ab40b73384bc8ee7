/*
 * Lists HelpData topics by typeName. Tapping a row passes that item's id to
 * HelpFragment.sendMainHelpRequest. The id travels in the text view's tag, which is reset on every
 * bind, so a recycled row reports the item it currently shows.
 */
package com.priroza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.data.HelpData;
import com.priroza.fragment.HelpFragment;
import com.priroza.utils.CustomTextView;

import java.util.ArrayList;

public class HelpMainAdapter extends ArrayAdapter<HelpData>
{

	private LayoutInflater		inflater;
	private ArrayList<HelpData>	helpDatas	= new ArrayList<HelpData>();
	private BaseActivity				context;
	private HelpFragment helpFragment;

	public HelpMainAdapter(BaseActivity context, ArrayList<HelpData> helpDatas,HelpFragment helpFragment)
	{
		super(context, 0, helpDatas);
		// Fetched once here, unlike HelpAdapter, which fetches its inflater on first inflation.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.helpDatas = helpDatas;
		this.helpFragment = helpFragment;
	}

	@Override
	public int getCount()
	{
		return helpDatas.size();

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.adapter_help_main, parent, false);
			holder.typeTV = (CustomTextView) convertView.findViewById(R.id.typeTV);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The tag is set on each bind, and the listener reads it only when clicked.
		holder.typeTV.setTag(helpDatas.get(position).id);
		holder.typeTV.setText(helpDatas.get(position).typeName);

		// A new click listener replaces the previous one each time the row is bound.
		holder.typeTV.setOnClickListener(new android.view.View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// The id must be a String, because it is cast back from the tag.
				String id = (String) v.getTag();
				helpFragment.sendMainHelpRequest(id);
				
			}
		});
		return convertView;
		
	}

	private class ViewHolder
	{
		CustomTextView	typeTV;
	}

	
}
