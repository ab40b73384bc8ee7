/*
 * Lists the driver's announcements and lets the user clear them. onCreateView requests the
 * announcements and binds the views. onSyncSuccess turns the returned array into
 * NotificationPageData items for a new NotificationAdapter, or shows the empty-state text on
 * failure. The Clear button opens a confirm dialog whose confirm button posts the clear request,
 * and a successful clear reloads the list through notification().
 */
package com.priroza.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.adapter.NotificationAdapter;
import com.priroza.data.NotificationPageData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class helps to view all notification details along with its buttons like 'Clear'.
 */
public class NotificationFragment extends BaseFragment {
    private Button clearBT, confirmBT, cancelBT;
    private View view;
    private ListView notificationLV;
    private ImageView backIV;
    private TextView notificationTV;
    /**
     * Reused across reloads: it is cleared at the start of each successful announcements response
     * before the new items are added.
     */
    private ArrayList<NotificationPageData> notificationDatas = new ArrayList<>();
    private NotificationAdapter notificationAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_notification, container, false);
        // The request is sent before initUI binds notificationTV and notificationLV, which
        // onSyncSuccess uses, so the response must arrive after onCreateView returns.
        notification();
        initUI();
        return view;
    }

    public void notification() {
        // Without a network connection nothing is sent and no message is shown, so the list stays
        // as it was.
        if (baseActivity.isNetworkAvailable()) {
            baseActivity.syncManager.getFromServer("api/driver/announcements", null, this);
            baseActivity.startProgressDialog();
        }
    }

    // this is used for initilize the data and perform click event.
    private void initUI() {
        notificationLV = (ListView) view.findViewById(R.id.notificationLV);
        notificationTV = (TextView) view.findViewById(R.id.notificationTV);
        clearBT = (Button) view.findViewById(R.id.clearBT);
        clearBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearAllNotifications();
            }
        });
        backIV = (ImageView) view.findViewById(R.id.backIV);
        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                baseActivity.onBackPressed();
            }
        });
    }


    // this is a sync call back method.
    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
        super.onSyncSuccess(controller, action, status, jsonObject);
        if (controller.equalsIgnoreCase("driver") && action.equalsIgnoreCase("announcements")) {
            if (status) {
                // Clearing first stops items from repeating across reloads. The list is made
                // visible before parsing, so an empty array gives an empty list rather than the
                // empty-state text.
                notificationDatas.clear();
                notificationTV.setVisibility(View.GONE);
                notificationLV.setVisibility(View.VISIBLE);
                try {
                    JSONArray jsonArray = jsonObject.getJSONArray("detail");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jObject = jsonArray.getJSONObject(i);
                        // Each item starts from a Parcel obtained from the pool and is then filled
                        // field by field from the JSON object.
                        NotificationPageData notificationData = new NotificationPageData(Parcel.obtain());
                        notificationData.id = jObject.getInt("id");
                        notificationData.title = jObject.getString("title");
                        // The HTML description is reduced to plain text for display.
                        notificationData.description = Html.fromHtml(jObject.getString("description")).toString();
                        notificationData.image_file = jObject.getString("image_file");
                        // create_time is converted from yyyy-MM-dd HH:mm:ss to dd/MM/yyyy,
                        // dropping the time of day.
                        notificationData.createTime = baseActivity.changeDateFormat(jObject.getString("create_time"), "yyyy-MM-dd HH:mm:ss", "dd/MM/yyyy");

                        notificationDatas.add(notificationData);
                    }
                    // If any item fails to parse, the JSONException skips this step, so no new
                    // adapter is set while notificationDatas holds only the items read before the
                    // failure.
                    notificationAdapter = new NotificationAdapter(baseActivity, notificationDatas, this);
                    notificationLV.setAdapter(notificationAdapter);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                notificationTV.setVisibility(View.VISIBLE);
                notificationLV.setVisibility(View.GONE);
            }
        } else if (controller.equals("user") && action.equals("clear-notifications")) {
            if (status) {
                // After a successful clear the list is fetched again from the server rather than
                // emptied locally.
                notification();
            } else {
                try {
                    baseActivity.showToast(jsonObject.getString("error"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    //  this method shows a dialog to confirm clearing all notifications.
    public void clearAllNotifications() {
        // dialog is an inherited field; each Clear tap builds a new dialog and replaces it.
        dialog = new Dialog(baseActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_clear_all_notifications, null);
        dialog.setContentView(view);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copying the current attributes and then overriding width, height and gravity gives a
        // full-width dialog centred on screen.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);

        cancelBT = (Button) view.findViewById(R.id.cancelBT);
        confirmBT = (Button) view.findViewById(R.id.confirmBT);

        cancelBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        confirmBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes before the request, so it is gone whether or not the network
                // check in clearNotifications passes.
                dialog.dismiss();
                clearNotifications();
            }
        });
        dialog.show();
    }

    // this method is used for delete the notification by hit the clear notification Api.
    private void clearNotifications() {
        // The request carries no parameters; its response returns to onSyncSuccess as
        // user/clear-notifications.
        if (baseActivity.isNetworkAvailable()) {
            baseActivity.syncManager.sendToServer("api/user/clear-notifications", null, this);
            baseActivity.startProgressDialog();
        }
    }

}
