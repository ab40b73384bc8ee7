/*
 * Feeds an expandable list in which each group is one FMTransactionData and its children are the
 * entries of that item's journeyDatas list. Group rows show a formatted date, the amount, a ride
 * count and a debited figure, and checkState picks the row background and whether the debited line
 * shows. Child rows pick a payment label from payment_id and work out a displayed total from the
 * comma-decimal amount string. That total deducts a fixed 2, or 8% of the amount plus 2 when
 * payment_id is "0" or "1". Both row kinds reuse recycled views through holder objects kept in
 * each view's tag.
 */
package com.priroza.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.data.FMTransactionData;
import com.priroza.data.FMTransactionJourneyData;
import com.priroza.utils.CustomTextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

public class FMTransactionExpandableAdapter extends BaseExpandableListAdapter
{
	private BaseActivity						baseActivity;
	/**
	 * The caller's list is kept by reference. Every count and get method reads it directly, so
	 * changes the caller makes show after the list is refreshed.
	 */
	private ArrayList<FMTransactionData>	transactionDatas;
	private LayoutInflater						layoutInflater;

	public FMTransactionExpandableAdapter(BaseActivity baseActivity, ArrayList<FMTransactionData> transactionDatas)
	{
		this.baseActivity = baseActivity;
		this.transactionDatas = transactionDatas;
		// Fetched once here and shared by the group and child inflations.
		layoutInflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getGroupCount()
	{
		return transactionDatas.size();
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		// The child count is the size of this group's journeyDatas list.
		return transactionDatas.get(groupPosition).journeyDatas.size();
	}

	@Override
	public FMTransactionData getGroup(int groupPosition)
	{
		return transactionDatas.get(groupPosition);
	}

	@Override
	public FMTransactionJourneyData getChild(int groupPosition, int childPosition)
	{
		return transactionDatas.get(groupPosition).journeyDatas.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		// Both id methods return 0 for every position, and hasStableIds reports false, so the list
		// cannot tell rows apart by id.
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return 0;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent)
	{
		Viewholder viewholder;
		if (view == null)
		{
			viewholder = new Viewholder();
			view = layoutInflater.inflate(R.layout.expandable_adapter_fm_transaction_parent, null);
			viewholder.dateCTV = (CustomTextView) view.findViewById(R.id.dateCTV);
			viewholder.topRL = (RelativeLayout) view.findViewById(R.id.topRL);
			viewholder.amountCTV = (CustomTextView) view.findViewById(R.id.amountCTV);
			viewholder.ridesCTV = (CustomTextView) view.findViewById(R.id.ridesCTV);
			viewholder.debitedCTV = (CustomTextView) view.findViewById(R.id.debitedCTV);
			view.setTag(viewholder);
		}
		else
		{
			viewholder = (Viewholder) view.getTag();
		}
		// Reassigned on every bind, because a recycled view may have shown a different group
		// before.
		viewholder.transactionData = transactionDatas.get(groupPosition);
		// Parses the stored date with the first pattern and re-renders it with the second, a
		// weekday name followed by day/month/year, through BaseActivity.changeDateFormat.
		viewholder.dateCTV.setText(baseActivity.changeDateFormat(viewholder.transactionData.date, "yyyy-MM-dd k:mm:ss", "EEEE - dd/MM/yyyy"));
		viewholder.amountCTV.setText("R$ " + viewholder.transactionData.amount);
		// The count is joined straight to the ridess string, with no separator added here.
		viewholder.ridesCTV.setText(viewholder.transactionData.count + baseActivity.getString(R.string.ridess));
		Double debitedAmount = viewholder.transactionData.debitedAmount;
		// The pattern "0.00" with a forced '.' separator gives exactly two decimals and a dot
		// whatever the device locale is. For example, 12.5 becomes "12.50" and 3 becomes "3.00".
		DecimalFormat df = new DecimalFormat("0.00");
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(dfs);
		String debitedAmountString = df.format(debitedAmount);
		viewholder.debitedCTV.setText(baseActivity.getString(R.string.debited_in) + debitedAmountString);
		// A checkState of "true", in any case, gives the red background and hides the debited
		// line. Any other value restores the other background and shows it. Both branches set
		// visibility, because a recycled view keeps whatever state it had last.
		if (viewholder.transactionData.checkState.equalsIgnoreCase("true"))
		{
			viewholder.topRL.setBackgroundDrawable(baseActivity.getResources().getDrawable(R.drawable.red_gradient));
			viewholder.debitedCTV.setVisibility(View.GONE);
		}
		else
		{
			viewholder.topRL.setBackgroundDrawable(baseActivity.getResources().getDrawable(R.drawable.gradiant_expandable_list));
			viewholder.debitedCTV.setVisibility(View.VISIBLE);
		}
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent)
	{
		ViewHolderChild holderChild;
		if (view == null)
		{
			holderChild = new ViewHolderChild();
			view = layoutInflater.inflate(R.layout.expandable_adapter_fm_transaction_child, null);
			holderChild.paymentMethodCTV = (CustomTextView) view.findViewById(R.id.paymentMethodCTV);
			holderChild.carddebitAmountCTV = (CustomTextView) view.findViewById(R.id.carddebitAmountCTV);
			holderChild.debitCTV = (CustomTextView) view.findViewById(R.id.debitCTV);
			holderChild.totalAmountCTV = (CustomTextView) view.findViewById(R.id.totalAmountCTV);
			holderChild.addressTV = (TextView) view.findViewById(R.id.addressTV);
			view.setTag(holderChild);
		}
		else
		{
			holderChild = (ViewHolderChild) view.getTag();
		}
		// The holder keeps the group's transaction. Each child's own data is read through
		// journeyDatas.get(childPosition).
		holderChild.transactionData = transactionDatas.get(groupPosition);
		// payment_id "1", "2" and "3" each have their own label; any other value, null included,
		// gets the credit card label.
		if ("1".equalsIgnoreCase(holderChild.transactionData.journeyDatas.get(childPosition).payment_id))
		{
			holderChild.paymentMethodCTV.setText(R.string.prepaids_funds);
		}
		else if ("2".equalsIgnoreCase(holderChild.transactionData.journeyDatas.get(childPosition).payment_id))
		{
			holderChild.paymentMethodCTV.setText(R.string.d_c_machine);
		}
		else if ("3".equalsIgnoreCase(holderChild.transactionData.journeyDatas.get(childPosition).payment_id))
		{
			holderChild.paymentMethodCTV.setText(R.string.money);
		}
		else
		{
			holderChild.paymentMethodCTV.setText(R.string.app_credit_cards);
		}
		// Both amount fields start with the raw amount. Each branch below overwrites
		// totalAmountCTV unless its parsing fails.
		holderChild.carddebitAmountCTV.setText("R$ " + holderChild.transactionData.journeyDatas.get(childPosition).amount);
		holderChild.totalAmountCTV.setText("R$ " + holderChild.transactionData.journeyDatas.get(childPosition).amount);
		holderChild.addressTV.setText(holderChild.transactionData.journeyDatas.get(childPosition).destination);
		// A null payment_id only subtracts 2. Any value other than "0" or "1" subtracts 2 and
		// shows the in_debit label. "0" and "1" deduct 8% plus 2 and show that fee.
		if (holderChild.transactionData.journeyDatas.get(childPosition).payment_id != null)
		{
			if (!holderChild.transactionData.journeyDatas.get(childPosition).payment_id.equals("0") && !holderChild.transactionData.journeyDatas.get(childPosition).payment_id.equals("1"))
			{
				holderChild.debitCTV.setTextColor(Color.parseColor("#FFAE00"));
				// The amount is read as dot thousands and comma decimals. For example, "1.234,50"
				// becomes "1234.50" and then 1234.5, and minus 2 gives 1232.5, shown as "1232,5".
				String amount = holderChild.transactionData.journeyDatas.get(childPosition).amount.replace(".","").replace(",", ".");
				// An amount that does not parse throws NumberFormatException here, and this branch
				// has no catch.
				double total = Double.valueOf(amount) - 2;
				DecimalFormat twoDForm = new DecimalFormat("##.##");
				// Rounds to at most two decimals (the locale's comma turned back to a dot before
				// parsing), then shows a comma decimal. Example: 25.0 - 2 = 23.0 gives "23", which
				// is parsed back to 23.0 and shown as "23,0".
				String price = String.valueOf(Double.parseDouble(twoDForm.format(total).replace(",", "."))).replace(".", ",");
				holderChild.totalAmountCTV.setText("R$ " + price);
				holderChild.debitCTV.setText(R.string.in_debit);
			}
			else
			{
				holderChild.debitCTV.setTextColor(Color.parseColor("#c00000"));
				if (holderChild.transactionData.journeyDatas.get(childPosition).normal_price != null || "null".equalsIgnoreCase(holderChild.transactionData.journeyDatas.get(childPosition).normal_price))
				{
					try
					{
						// Example: "50,00" parses to 50.0, the 8% share is 4, and the total is 50
						// - 4 - 2 = 44, shown as "44,0". The fee is 4 + 2 = 6, shown as "6,0".
						String amount = holderChild.transactionData.journeyDatas.get(childPosition).amount.replace(".","").replace(",", ".");
						double normal = Double.valueOf(amount);
						// 8% share plus a fixed fee of 2 is deducted from the ride amount
						double total = normal * 0.08;
						total = (normal - total) - 2;
						DecimalFormat twoDForm = new DecimalFormat("##.##");
						String price = String.valueOf(Double.parseDouble(twoDForm.format(total).replace(",", "."))).replace(".", ",");
						holderChild.totalAmountCTV.setText("R$ " + price);
						// The fee is worked out again here and equals normal minus total before
						// rounding, so the two shown figures add back to the amount.
						double fee = normal * 0.08 + 2;
						String feeText = String.valueOf(Double.parseDouble(twoDForm.format(fee).replace(",", "."))).replace(".", ",");
						String DebitString = baseActivity.getResources().getString(R.string.debited);
						holderChild.debitCTV.setText(DebitString + feeText);
					}
					catch (Exception e)
					{
						// If parsing or formatting fails, totalAmountCTV keeps the raw amount and
						// debitCTV keeps its earlier text.
						e.printStackTrace();
					}
				}
			}
		}
		else
		{
			// On this path only the colour and total change, and debitCTV's text is left as it
			// was.
			holderChild.debitCTV.setTextColor(Color.parseColor("#FFAE00"));
			String amount = holderChild.transactionData.journeyDatas.get(childPosition).amount.replace(".","").replace(",", ".");
			double total = Double.valueOf(amount) - 2;
			DecimalFormat twoDForm = new DecimalFormat("##.##");
			String price = String.valueOf(Double.parseDouble(twoDForm.format(total).replace(",", "."))).replace(".", ",");
			holderChild.totalAmountCTV.setText("R$ " + price);
		}
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	/**
	 * Caches the group row's views together with the transaction last bound to them.
	 */
	private class Viewholder
	{
		FMTransactionData	transactionData;
		CustomTextView		amountCTV, dateCTV, ridesCTV, debitedCTV;
		RelativeLayout		topRL;
	}

	private class ViewHolderChild
	{
		FMTransactionData	transactionData;
		CustomTextView		paymentMethodCTV, carddebitAmountCTV, debitCTV, totalAmountCTV;
		TextView				addressTV;

	}
}
