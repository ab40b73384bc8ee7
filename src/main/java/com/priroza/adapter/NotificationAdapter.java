/*
 * Shows each notification as a row with title, description, date and image, and gives each row two
 * actions: opening a detail screen with the full notification, or removing it after a confirmation
 * dialog. Removal sends a delete request whose id rides in the URL query. The reply comes back to
 * this adapter as a sync listener, and a successful delete asks the owning fragment to fetch the
 * notifications again. The id awaiting confirmation is kept in a field between opening the dialog
 * and confirming it.
 */
package com.priroza.adapter;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.data.NotificationPageData;
import com.priroza.fragment.MoreInfoFragment;
import com.priroza.fragment.NotificationFragment;
import com.priroza.utils.CustomBoldTextView;
import com.squareup.picasso.Picasso;
import com.draroro.http.SyncEventListner;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONObject;

public class NotificationAdapter extends ArrayAdapter<NotificationPageData> implements SyncEventListner {
    private BaseActivity context;
    private LayoutInflater inflater;
    /**
     * Holds the same list object given to ArrayAdapter, so getCount follows changes made to that
     * list; the initial empty list is replaced in the constructor.
     */
    private ArrayList<NotificationPageData> notificationDatas = new ArrayList<NotificationPageData>();
    private NotificationFragment notificationFragment;
    private Dialog dialog;
    private Button cancelBT;
    private Button confirmBT;
    private int ids;

    public NotificationAdapter(BaseActivity context, ArrayList<NotificationPageData> objects, NotificationFragment notificationFragment) {
        super(context, 0, objects);
        this.context = context;
        this.notificationFragment = notificationFragment;
        this.notificationDatas = objects;
    }

    @Override
    public int getCount() {
        return notificationDatas.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Rows are recycled; the inflater is fetched on the first inflate, and the child views are
        // looked up once and kept in the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_notifications, parent, false);
            holder.dateTV = (TextView) convertView.findViewById(R.id.dateTV);
            holder.notificationHeaderTV = (CustomBoldTextView) convertView.findViewById(R.id.notificationHeaderTV);
            holder.notificationTextTV = (TextView) convertView.findViewById(R.id.notificationTextTV);
            holder.moreInfoTV = (TextView) convertView.findViewById(R.id.moreInfoTV);
            holder.notificationIV = (ImageView) convertView.findViewById(R.id.notificationIV);
            holder.removeIV = (ImageView) convertView.findViewById(R.id.removeIV);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.notificationData = getItem(position);
        holder.notificationHeaderTV.setText(holder.notificationData.title);
        holder.notificationTextTV.setText(holder.notificationData.description);
        holder.dateTV.setText(holder.notificationData.createTime);

        // A width of 0 tells Picasso to scale the image to 300 pixels high while keeping its
        // aspect ratio; any exception from building the request is printed and the row is still
        // returned.
        try {
            Picasso.with(context)
                    .load(holder.notificationData.image_file)
                    .resize(0, 300)
                    .into(holder.notificationIV);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Listeners read the holder's current item at click time, so a recycled row removes or
        // opens the notification it now shows.
        holder.removeIV.setOnClickListener(new Listener(holder) {
            @Override
            public void onClick(View v) {
                deleteNotification(holder.notificationData.id);
            }
        });

        holder.moreInfoTV.setOnClickListener(new Listener(holder) {
            @Override
            public void onClick(View v) {
                // The detail screen gets the whole notification as a Parcelable under
                // NotificationData, replaces frame_container's content and is pushed on the back
                // stack; state loss is allowed so the commit runs even after state is saved.
                Fragment fragment = new MoreInfoFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("NotificationData", holder.notificationData);
                fragment.setArguments(bundle);
                context.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frame_container, fragment)
                        .addToBackStack(null).commitAllowingStateLoss();
            }
        });

        return convertView;
    }

    /**
     * Stores the id for the confirm button, then builds a dialog with no title, stretched to full
     * width and centred; copying the current window attributes first keeps every setting other
     * than size and gravity.
     */
    private void deleteNotification(int id) {
        ids = id;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_notification_remove, null);
        dialog.setContentView(view);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);


        cancelBT = (Button) view.findViewById(R.id.cancelBT);
        confirmBT = (Button) view.findViewById(R.id.confirmBT);


        cancelBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        confirmBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteNotificationApi(ids);
            }
        });

        dialog.show();

    }

    /**
     * Sends no parameters; the id travels in the query, e.g. id 42 gives
     * api/notification/delete?id=42.
     */
    private void deleteNotificationApi(int id) {
        context.syncManager.sendToServer("api/notification/delete?id=" + id, null, this);
    }

    /**
     * Caches a row's views and the notification currently bound to it.
     */
    private class ViewHolder {
        TextView dateTV;
        CustomBoldTextView notificationHeaderTV;
        ImageView notificationIV, removeIV;
        TextView notificationTextTV, moreInfoTV;
        NotificationPageData notificationData;
    }

    /**
     * Carries the row holder into the click listeners created in getView.
     */
    abstract class Listener implements View.OnClickListener {
        public ViewHolder holder;

        public Listener(ViewHolder holder) {
            this.holder = holder;
        }
    }

    /**
     * The sync callbacks other than onSyncSuccess are empty, so failures and progress produce no
     * feedback from this adapter.
     */
    @Override
    public void onSyncStart() {

    }

    @Override
    public void onSyncProgress(long uploaded, long total) {

    }

    @Override
    public void onSyncFinish() {

    }

    @Override
    public void onSyncFailure(int code) {

    }

    @Override
    public void onSyncForbidden(int code, String message) {

    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject response) {
        // Only a successful notification/delete reply, matched case-sensitively, triggers a
        // reload; a failed reply shows nothing.
        if (controller.equals("notification") && action.equals("delete")) {
            if (status) {
                notificationFragment.notification();
            }
        }
    }

    @Override
    public void onSyncFailure(int statusCode, Header[] headers, String responseString, Throwable error) {

    }

    @Override
    public void onSyncProgress(int uploaded, int total) {

    }
}
