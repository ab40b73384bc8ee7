/*
 * Fills a list of favourite riders with each rider's name and picture. Depending on the rider's
 * isBlock flag, a row shows either chat and block icons or a disabled chat icon. Chat replaces the
 * fragment in R.id.frame_container with a ChatFragment that is given the rider's details. Block
 * opens a reason dialog whose confirm calls blockRiderApi, and remove opens a confirm dialog whose
 * confirm calls removeRider. Both requests report back to onSyncSuccess through this adapter as
 * the listener. Shared fields carry state between these steps: pos and ids for removal, userId and
 * blockReasonSelected for blocking.
 */
package com.priroza.adapter;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.data.OperatorSelectionData;
import com.priroza.data.RiderFavData;
import com.priroza.fragment.ChatFragment;
import com.priroza.utils.CustomTextView;
import com.priroza.utils.RoundedTransformation;
import com.squareup.picasso.Picasso;
import com.draroro.http.RequestParams;
import com.draroro.http.SyncEventListner;
import com.draroro.imageview.CircularImageView;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineFavRiderAdapter extends ArrayAdapter<RiderFavData> implements SyncEventListner {

    private BaseActivity context;
    /**
     * The same list is handed to super, so index pos in it matches the adapter's own items when
     * the remove reply arrives.
     */
    private ArrayList<RiderFavData> lastRiderFavDatas;

    private int typeId;
    /**
     * Text of the reason picked in the block dialog. It is reset to empty each time
     * showBlockDialog opens, and while it is empty the confirm button sends nothing.
     */
    private String blockReasonSelected = "";
    /**
     * Id of the rider to block, set by showBlockDialog and read by the confirm button's listener.
     */
    private int userId = 0;

    private File imageFile;
    private File imageFiles;

    private LayoutInflater inflater;
    private Dialog dialog;
    private android.support.v7.app.AlertDialog blockRiderDialog;
    private CheckBox educatedCB, offendingCB, dislikeCB;
    private RelativeLayout educatedRL, offendingRL, dislikeRL;
    private Button cancelBT, confirmBT;
    private CircularImageView profileIV;
    private TextView driverNameTV;
    /**
     * Adapter position of the row whose remove icon was tapped, read by onSyncSuccess when the
     * remove reply arrives.
     */
    private int pos;
    /**
     * Rider id for removal, parsed to int in removeDriver and passed on by the confirm button.
     */
    private int ids;

    public OnlineFavRiderAdapter(BaseActivity context, ArrayList<RiderFavData> lastRiderFavDatas) {
        super(context, 0, lastRiderFavDatas);
        this.context = context;
        this.lastRiderFavDatas = lastRiderFavDatas;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Viewholder holder;
        if (convertView == null) {
            holder = new Viewholder();
            convertView = inflater.inflate(R.layout.adapter_online_fav_rider, parent, false);
            holder.riderNameTV = (CustomTextView) convertView.findViewById(R.id.riderNameTV);
            holder.blockIV = (ImageView) convertView.findViewById(R.id.blockIV);
            holder.removeIV = (ImageView) convertView.findViewById(R.id.removeIV);
            holder.chatDisIV = (ImageView) convertView.findViewById(R.id.chatDisIV);
            holder.chatIV = (ImageView) convertView.findViewById(R.id.chatIV);
            holder.profileCIV = (CircularImageView) convertView.findViewById(R.id.profileCIV);
            convertView.setTag(holder);
        } else {
            holder = (Viewholder) convertView.getTag();
        }

        holder.lastRiderFavData = getItem(position);

        // Both branches set all three icons because a recycled row may still carry the other
        // state. For a blocked rider, the chat and block icons are gone and only chatDisIV is
        // shown.
        if (holder.lastRiderFavData.isBlock) {
            holder.chatIV.setVisibility(View.GONE);
            holder.blockIV.setVisibility(View.GONE);
            holder.chatDisIV.setVisibility(View.VISIBLE);
        } else {
            holder.chatIV.setVisibility(View.VISIBLE);
            holder.blockIV.setVisibility(View.VISIBLE);
            holder.chatDisIV.setVisibility(View.GONE);
        }

        // Picasso.load throws IllegalArgumentException for a path it rejects. Catching it lets the
        // name and listeners below still be bound.
        try {
            Picasso.with(context).load(holder.lastRiderFavData.image_file)
                    .placeholder(R.mipmap.ic_profiles)
                    .transform(new RoundedTransformation(125, 0))
                    .resize(250, 250).centerCrop().into(holder.profileCIV);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        holder.riderNameTV.setText(holder.lastRiderFavData.full_name);

        // The id is parsed at tap time, so an id that is not a whole number throws
        // NumberFormatException here.
        holder.blockIV.setOnClickListener(new Listener(holder) {
            @Override
            public void onClick(View v) {
                showBlockDialog(Integer.parseInt(holder.lastRiderFavData.id));
            }
        });

        holder.removeIV.setOnClickListener(new Listener(holder) {
            @Override
            public void onClick(View v) {
                // remember which row is being removed, not the last one drawn
                pos = getPosition(holder.lastRiderFavData);
                removeDriver(holder.lastRiderFavData.id, holder.lastRiderFavData.full_name, holder.lastRiderFavData.image_file);
            }
        });

        // The holder goes in the icon's tag, so the listener reads the rider bound at tap time
        // rather than capturing one.
        holder.chatIV.setTag(holder);
        holder.chatIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Viewholder taggedHolder = (Viewholder) v.getTag();
                // Copies the rider's id, name, picture, contact number and country code into the
                // parcelable that ChatFragment receives under the key "operatorData"; username is
                // filled from full_name as well.
                OperatorSelectionData operatorSelectionData = new OperatorSelectionData(Parcel.obtain());

                operatorSelectionData.id = (Integer.parseInt(taggedHolder.lastRiderFavData.id));
                operatorSelectionData.full_name = (taggedHolder.lastRiderFavData.full_name);
                operatorSelectionData.username = (taggedHolder.lastRiderFavData.full_name);
                operatorSelectionData.image_file = (taggedHolder.lastRiderFavData.image_file);
                operatorSelectionData.mobile_no = (taggedHolder.lastRiderFavData.contact_no);
                operatorSelectionData.country = (taggedHolder.lastRiderFavData.countryCode);

                Bundle args = new Bundle();
                args.putParcelable("operatorData", operatorSelectionData);

                // Adding the replace to the back stack lets Back return to this list.
                // commitAllowingStateLoss lets the commit run even after the activity has saved
                // its state, though that change is then not kept in the saved state.
                Fragment chatFragment = new ChatFragment();
                chatFragment.setArguments(args);
                context.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frame_container, chatFragment)
                        .addToBackStack(null).commitAllowingStateLoss();
            }
        });
        return convertView;
    }

    class Viewholder {

        RiderFavData lastRiderFavData;
        CustomTextView riderNameTV;
        ImageView blockIV, removeIV, chatDisIV, chatIV;
        CircularImageView profileCIV;
    }

    abstract class Listener implements View.OnClickListener {

        public Viewholder holder;

        public Listener(Viewholder holder) {
            this.holder = holder;
        }
    }

    /**
     * Opens the block dialog for one rider. It clears any earlier reason, stores the id in userId,
     * and wires the three reason rows to selectedBlockedReason with codes 1, 2 and 3.
     */
    private void showBlockDialog(int user_Id) {
        blockReasonSelected = "";
        userId = user_Id;// block raider id
        blockRiderDialog = new AlertDialog.Builder(context).create();
        View view = inflater.inflate(R.layout.dialog_block_raider, null);
        blockRiderDialog.setView(view);

        educatedRL = (RelativeLayout) view.findViewById(R.id.educatedRL);
        offendingRL = (RelativeLayout) view.findViewById(R.id.offendingRL);
        dislikeRL = (RelativeLayout) view.findViewById(R.id.dislikeRL);

        educatedCB = (CheckBox) view.findViewById(R.id.educatedCB);
        offendingCB = (CheckBox) view.findViewById(R.id.offendingCB);
        dislikeCB = (CheckBox) view.findViewById(R.id.dislikeCB);


        // The checkboxes ignore direct taps and change only through their row's click, which keeps
        // the ticks in step with blockReasonSelected.
        educatedCB.setClickable(false);
        offendingCB.setClickable(false);
        dislikeCB.setClickable(false);

        // These buttons are local to this dialog and do not touch the cancelBT and confirmBT
        // fields used by removeDriver.
        Button cancelBT = (Button) view.findViewById(R.id.cancelBT);
        Button confirmBT = (Button) view.findViewById(R.id.confirmBT);

        educatedRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedBlockedReason(1);
            }
        });

        offendingRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedBlockedReason(2);
            }
        });

        dislikeRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedBlockedReason(3);
            }
        });

        cancelBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blockRiderDialog.dismiss();
            }
        });

        confirmBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming with no reason picked shows a prompt and leaves the dialog open.
                // Otherwise the dialog closes and the request is sent.
                if (blockReasonSelected.isEmpty()) {
                    context.showToast(context.getString(R.string.select_reason));
                } else {
                    blockRiderDialog.dismiss();
                    blockRiderApi(userId);
                }
            }
        });
        blockRiderDialog.show();
    }

    /**
     * Makes the reasons work as a single choice. For example, code 2 ticks offendingCB, clears the
     * other two boxes and stores that reason's string. Any code other than 1 to 3 changes nothing.
     */
    private void selectedBlockedReason(int id) {
        if (id == 1) {
            educatedCB.setChecked(true);
            offendingCB.setChecked(false);
            dislikeCB.setChecked(false);
            blockReasonSelected = context.getString(R.string.user_is_not_being_educated);
        } else if (id == 2) {
            educatedCB.setChecked(false);
            offendingCB.setChecked(true);
            dislikeCB.setChecked(false);
            blockReasonSelected = context.getString(R.string.user_is_offending_me_verbally);
        } else if (id == 3) {
            educatedCB.setChecked(false);
            offendingCB.setChecked(false);
            dislikeCB.setChecked(true);
            blockReasonSelected = context.getString(R.string.i_dislike_this_user);
        }
    }

    /**
     * Sends the block request as form params, with the rider id as text and the chosen reason,
     * then shows a progress dialog. Without a network, nothing is sent and no message is shown
     * here.
     */
    private void blockRiderApi(int userID) {
        if (context.isNetworkAvailable()) {
            RequestParams params = new RequestParams();
            params.put("Block[user_id]", "" + (userID));
            params.put("Block[content]", blockReasonSelected);
            context.syncManager.sendToServer("api/driver/block-user", params, this);
            context.startProgressDialog();
        }
    }

    /**
     * Sends the remove request with the id in the query string and no body params; the reply
     * arrives at onSyncSuccess.
     */
    private void removeRider(int id) {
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
     * Handles two replies. The remove branch matches exact strings, while the block branch ignores
     * case. A successful block shows nothing here; a failed one shows the error text only when the
     * reply has an "error" key.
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
                // Removes the entry at pos, the row whose remove was tapped; getView does not
                // touch pos, so a redraw before the reply changes nothing.
                remove(lastRiderFavDatas.get(pos));
            }
        } else if (controller.equalsIgnoreCase("driver") && action.equalsIgnoreCase("block-user")) {
            if (!status) {
                if (response.has("error")) {
                    context.showToast(response.optString("error"));
                }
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
     * Opens the remove confirmation with the rider's name and picture. The id is parsed to int
     * before the dialog is built, so an id that is not a whole number throws before anything is
     * shown. Only the confirm button calls removeRider.
     */
    public void removeDriver(String id, String name, String image) {
        ids = Integer.parseInt(id);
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
