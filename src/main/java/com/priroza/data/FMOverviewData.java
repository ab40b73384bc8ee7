/*
 * Groups a financial overview's totals (profit, tax, and amounts by cash, card machine, voucher
 * and prepaid) as six strings that can cross component boundaries in a Parcel. writeToParcel and
 * the Parcel constructor handle the six strings in the same order, and CREATOR rebuilds instances
 * through that constructor.
 */
package com.priroza.data;

import android.os.Parcel;
import android.os.Parcelable;

public class FMOverviewData implements Parcelable {

    public static final Creator<FMOverviewData> CREATOR = new Creator<FMOverviewData>() {
        @Override
        public FMOverviewData createFromParcel(Parcel in) {
            return new FMOverviewData(in);
        }

        @Override
        public FMOverviewData[] newArray(int size) {
            return new FMOverviewData[size];
        }
    };
    public String profit;
    public String tax;
    public String cash_amount;
    public String card_machine_amount;
    public String voucher_amount;
    public String prepaid_amount;

    /**
     * Amounts arrive as strings, so arithmetic on them needs parsing first; the read order mirrors
     * writeToParcel exactly.
     */
    public FMOverviewData(Parcel in) {
        profit = in.readString();
        tax = in.readString();
        cash_amount = in.readString();
        card_machine_amount = in.readString();
        voucher_amount = in.readString();
        prepaid_amount = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(profit);
        dest.writeString(tax);
        dest.writeString(cash_amount);
        dest.writeString(card_machine_amount);
        dest.writeString(voucher_amount);
        dest.writeString(prepaid_amount);
    }

}
