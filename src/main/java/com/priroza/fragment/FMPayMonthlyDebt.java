/*
 * Shows a driver's monthly debt: a closing date on the 25th of the current month, the debt amount
 * from the stored profile, and a pay button. The button's visibility is first set from the cached
 * debt status and today's day of month. The get-debt request sent at the end of onCreateView then
 * sets it again from the server's status. Pressing pay sends pay-debt. A successful reply opens a
 * dialog with the returned barcode, which can be copied to the clipboard, and either dialog button
 * then goes back. The view is inflated only once and kept, but texts and listeners are reapplied
 * on each onCreateView.
 */
package com.priroza.fragment;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.priroza.R;
import com.priroza.data.UserProfileData;
import com.priroza.utils.CustomTextView;

import java.util.Calendar;

import org.json.JSONObject;

public class FMPayMonthlyDebt extends BaseFragment
{

    private View view;
    private ImageView backIV;
    private CustomTextView closedDateCTV, debitAmountCTV;
    private Button payDebitBT;
    private AlertDialog copyBarCodeDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        if (view == null)
        {
            view = inflater.inflate(R.layout.fragment_fm_pay_monthly_debt, container, false);
            backIV = (ImageView) view.findViewById(R.id.backIV);
            closedDateCTV = (CustomTextView) view.findViewById(R.id.closedDateCTV);
            debitAmountCTV = (CustomTextView) view.findViewById(R.id.debitAmountCTV);
            payDebitBT = (Button) view.findViewById(R.id.payDebitBT);
        }

        Calendar calendar = Calendar.getInstance();
        // Only the day changes, so month and year stay current: on any day of a month the label
        // shows the 25th of that same month, formatted dd/MM/yyyy.
        calendar.set(Calendar.DAY_OF_MONTH, 25);

        closedDateCTV.setText(baseActivity.getString(R.string.monthly_debit_closed_caps)+" "+baseActivity.changeDateFormatFromDate(calendar.getTime(), "dd/MM/yyyy")+":");

        UserProfileData userProfileData = baseActivity.getUserProfileDataFromPrefStore();
        // The amount text is shown as the server stored it. Without a profile or driver data it
        // falls back to "0".
        if (userProfileData != null && userProfileData.driverData != null)
            debitAmountCTV.setText(userProfileData.driverData.debtAmount);
        else
            debitAmountCTV.setText("0");

        backIV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                baseActivity.onBackPressed();
            }
        });

        payDebitBT.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                payDebtApi();
            }
        });

        // With a null status, or one other than Pending or In progress, the button keeps whatever
        // visibility it already had until the get-debt reply arrives.
        if (userProfileData != null && userProfileData.driverData != null && userProfileData.driverData.debtStatus != null )
        {
            if (userProfileData.driverData.debtStatus.equalsIgnoreCase("Pending"))
            {
                int DAY_OF_MONTH = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

                // Payment is offered only from the 25th to the 30th. On the 31st, or before the
                // 25th, a pending debt hides the button.
                if (DAY_OF_MONTH == 25 || DAY_OF_MONTH == 26 || DAY_OF_MONTH == 27 || DAY_OF_MONTH == 28 || DAY_OF_MONTH == 29 || DAY_OF_MONTH == 30)
                    payDebitBT.setVisibility(View.VISIBLE);
                else
                    payDebitBT.setVisibility(View.GONE);
            }
            else if (userProfileData.driverData.debtStatus.equalsIgnoreCase("In progress"))
            {
                payDebitBT.setVisibility(View.GONE);
            }
        }

        // The reply to this request sets the button visible or gone by its status alone,
        // overriding the choice made above.
        checkPayDebit();

        return view;
    }

    private void payDebtApi()
    {
        // Without a network nothing is sent, no progress dialog appears and the user gets no
        // message.
        if (baseActivity.isNetworkAvailable())
        {
            syncManager.getFromServer("api/driver/pay-debt", null, FMPayMonthlyDebt.this);
            baseActivity.startProgressDialog();
        }

    }

    private void checkPayDebit()
    {
        baseActivity.syncManager.sendToServer("api/driver/get-debt", null, this);
    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject)
    {
        // The base handling runs first for every reply, then this fragment reacts only to the two
        // driver actions it sends.
        super.onSyncSuccess(controller, action, status, jsonObject);

        if (controller.equalsIgnoreCase("driver") && action.equalsIgnoreCase("pay-debt"))
        {
            if (status)
            {
                // optString gives an empty string when the reply has no barcode, so the dialog
                // still opens and would copy empty text.
                showCopyBarCodeDialog(jsonObject.optString("barcode"));
            }
            else
            {
                // A server-supplied error message is preferred; otherwise the generic error string
                // is shown.
                if (jsonObject.has("error"))
                    baseActivity.showToast(jsonObject.optString("error"));
                else
                    baseActivity.showToast(baseActivity.getString(R.string.error));
            }
        }
        else if (controller.equalsIgnoreCase("driver") && action.equalsIgnoreCase("get-debt"))
        {
            if (status)
                payDebitBT.setVisibility(View.VISIBLE);
            else
                payDebitBT.setVisibility(View.GONE);
        }
    }

    private void showCopyBarCodeDialog(String barCode)
    {
        // A new dialog is built on each success and stored in the field, so both button listeners
        // dismiss the one currently shown.
        copyBarCodeDialog = new AlertDialog.Builder(baseActivity).create();
        LayoutInflater alert_inflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = alert_inflater.inflate(R.layout.dialog_copy_barcode, null);
        copyBarCodeDialog.setView(view);
        Button okBT = (Button) view.findViewById(R.id.okBT);
        Button copyBT = (Button) view.findViewById(R.id.copyBT);

        okBT.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                copyBarCodeDialog.dismiss();
                baseActivity.onBackPressed();
            }
        });

        // The barcode rides on the button's tag and is read back from the clicked view, so the
        // listener needs no captured variable.
        copyBT.setTag(barCode);
        copyBT.setOnClickListener(new View.OnClickListener()
        {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v)
            {
                copyBarCodeDialog.dismiss();

                // Before Honeycomb only the older text ClipboardManager exists. Later versions
                // store the text as a plain-text ClipData clip.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                {
                    ClipboardManager clipboard = (ClipboardManager) baseActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText((String)v.getTag());
                }
                else
                {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) baseActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", (String)v.getTag());
                    clipboard.setPrimaryClip(clip);
                }

                // Any exception while going back is printed and dropped; by then the barcode is
                // already on the clipboard and the dialog dismissed.
                try
                {
                    baseActivity.onBackPressed();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        copyBarCodeDialog.show();
    }
}
