/*
 * Fills a list of favourite riders, one row per RiderFavData, with the rider's name and a profile
 * picture loaded by Picasso. Tapping a row's remove icon stores that row's position in pos and
 * calls removeDriver. removeDriver opens a confirm dialog, and confirming it calls removeRider,
 * which sends the request with this adapter as the listener. onSyncSuccess gets the reply and, on
 * success, shows the server message and drops the entry at pos. The block icon opens a separate
 * dialog built by dialogblock. The fields pos, ids and dialog are shared, so each new tap or
 * dialog overwrites the values left by the one before.
 */
package com.priroza.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.data.RiderFavData;
import com.priroza.utils.CustomTextView;
import com.priroza.utils.RoundedTransformation;
import com.squareup.picasso.Picasso;
import com.draroro.http.SyncEventListner;
import com.draroro.imageview.CircularImageView;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OfflineFavRiderAdapter extends ArrayAdapter<RiderFavData> implements SyncEventListner {

    private BaseActivity context;
    /**
     * The same list is handed to super, so index pos in it matches getItem(pos) as long as nothing
     * else changes the list between the tap and the reply.
     */
    private ArrayList<RiderFavData> lastRiderFavDatas;

    private int typeId;
    private LayoutInflater inflater;

    private File imageFile;
    private File imageFiles;

    /**
     * Shared by dialogblock and removeDriver. Each call replaces it, and their button listeners
     * dismiss through this field.
     */
    private Dialog dialog;
    private CheckBox educatedCB, offendingCB, dislikeCB;
    private Button blockCancelBT, blockConfirmBT, cancelBT, confirmBT;
    private CircularImageView profileIV;
    private TextView driverNameTV;
    /**
     * Adapter position of the row whose remove icon was tapped. The click listener sets it and
     * onSyncSuccess reads it to pick the entry to drop.
     */
    private int pos;
    /**
     * Rider id captured by removeDriver, so the confirm button can pass it to removeRider after
     * the dialog closes.
     */
    private String ids;

    public OfflineFavRiderAdapter(BaseActivity context, ArrayList<RiderFavData> lastRiderFavDatas) {
        super(context, 0, lastRiderFavDatas);
        this.context = context;
        this.lastRiderFavDatas = lastRiderFavDatas;
        // The inflater is fetched once here and reused for every new row in getView.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Viewholder holder;
        // A new row is inflated and its views looked up only once. The holder stored as the row's
        // tag spares repeat findViewById calls when the list recycles the row.
        if (convertView == null) {
            holder = new Viewholder();
            convertView = inflater.inflate(R.layout.adapter_offline_fav_rider, parent, false);

            holder.riderNameTV = (CustomTextView) convertView.findViewById(R.id.riderNameTV);
            holder.blockIV = (ImageView) convertView.findViewById(R.id.blockIV);
            holder.removeIV = (ImageView) convertView.findViewById(R.id.removeIV);
            holder.chatIV = (ImageView) convertView.findViewById(R.id.chatIV);
            holder.profileCIV = (CircularImageView) convertView.findViewById(R.id.profileCIV);
            convertView.setTag(holder);
        } else {
            holder = (Viewholder) convertView.getTag();
        }

        // Rebound on every call, because a recycled row's holder still points at the rider it
        // showed before.
        holder.lastRiderFavData = getItem(position);
        holder.riderNameTV.setText(holder.lastRiderFavData.full_name);

        // Picasso.load throws IllegalArgumentException for a path it rejects. Catching it lets the
        // click listeners below still be attached to the row.
        try {
            Picasso.with(context).load(holder.lastRiderFavData.image_file)
                    .placeholder(R.mipmap.ic_profiles)
                    .transform(new RoundedTransformation(125, 0))
                    .resize(250, 250).centerCrop().into(holder.profileCIV);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Listeners are set again on each bind, so a recycled row acts for the rider it shows now.
        holder.blockIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogblock();
            }
        });

        // The Listener subclass keeps the holder, so reading holder.lastRiderFavData at click time
        // gives the rider the row shows then, not the one shown when the listener was made.
        holder.removeIV.setOnClickListener(new Listener(holder) {
            @Override
            public void onClick(View v) {
                // remember which row is being removed, not the last one drawn
                pos = getPosition(holder.lastRiderFavData);
                removeDriver(holder.lastRiderFavData.id, holder.lastRiderFavData.full_name, holder.lastRiderFavData.image_file);
            }
        });
        return convertView;
    }


    /**
     * Builds and shows the block-reason dialog, stretched to full width with wrap-content height
     * and centred. The checkboxes are looked up into fields, and each of the two buttons dismisses
     * the dialog.
     */
    private void dialogblock() {

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_block_raider, null);
        dialog.setContentView(view);

        // Copying the window's current attributes keeps its other settings, so writing lp back
        // changes only width, height and gravity.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);

        educatedCB = (CheckBox) view.findViewById(R.id.educatedCB);
        offendingCB = (CheckBox) view.findViewById(R.id.offendingCB);
        dislikeCB = (CheckBox) view.findViewById(R.id.dislikeCB);
        blockCancelBT = (Button) view.findViewById(R.id.cancelBT);
        blockConfirmBT = (Button) view.findViewById(R.id.confirmBT);

        blockCancelBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        blockConfirmBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The id goes in the query string and no body params are sent. The reply comes back through
     * onSyncSuccess because this adapter is passed as the listener.
     */
    private void removeRider(String id) {
        context.syncManager.sendToServer("api/driver/remove-favourite-rider?id=" + id, null, this);
    }

    @Override
    public void onSyncStart() {
        
    }

    @Override
    public void onSyncFinish() {

    }

    @Override
    public void onSyncFailure(int code) {

    }

    @Override
    public void onSyncForbidden(int code, String response) {

    }

    /**
     * Only the reply with controller "driver" and action "remove-favourite-rider" is handled;
     * these are the same words as in the path removeRider sends. Other replies, and a false
     * status, change nothing. A reply without a "message" string skips the toast but still removes
     * the row.
     */
    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject response) {
        if (controller.equals("driver") && action.equals("remove-favourite-rider")) {
            if (status) {
                try {
                    context.showToast(response.getString("message"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Removes the entry at pos, the row whose remove was tapped (getView does not
                // touch pos, so a redraw before the reply changes nothing). remove() also updates
                // the backing list and refreshes the view.
                remove(lastRiderFavDatas.get(pos));
            }
        }
    }

    @Override
    public void onSyncProgress(long current, long total) {

    }

    @Override
    public void onSyncFailure(int code, Header[] headers, String response, Throwable throwable) {

    }

    @Override
    public void onSyncProgress(int progress, int total) {

    }

    /**
     * Views of one row plus the rider that row currently shows. The click listeners read
     * lastRiderFavData from here.
     */
    class Viewholder {

        RiderFavData lastRiderFavData;
        CustomTextView riderNameTV;
        ImageView blockIV, removeIV, chatIV;
        CircularImageView profileCIV;
    }

    /**
     * Click listener that carries one row's holder; each anonymous subclass supplies onClick.
     */
    abstract class Listener implements View.OnClickListener {

        public Viewholder holder;

        public Listener(Viewholder holder) {
            this.holder = holder;
        }
    }

    /**
     * Opens the remove confirmation showing the rider's name and picture. The id is saved in ids
     * before the dialog is built, and only the confirm button calls removeRider; cancel just
     * closes. This method does not set pos, which the row listener sets before calling it.
     */
    public void removeDriver(String id, String name, String image) {
        ids = id;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_remove_driver, null);
        dialog.setContentView(view);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);

        profileIV = (CircularImageView) view.findViewById(R.id.profileIV);
        driverNameTV = (TextView) view.findViewById(R.id.driverNameTV);

        driverNameTV.setText(name);

        try {
            Picasso.with(context).load(image)
                    .placeholder(R.mipmap.ic_profiles)
                    .transform(new RoundedTransformation(125, 0))
                    .resize(250, 250).centerCrop().into(profileIV);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // These buttons are held in the fields cancelBT and confirmBT, separate from the block
        // dialog's blockCancelBT and blockConfirmBT.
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
                removeRider(ids);
            }
        });

        dialog.show();
    }

}
