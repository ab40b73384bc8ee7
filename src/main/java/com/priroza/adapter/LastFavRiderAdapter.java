/*
 * Binds each rider in a list to a row showing name and photo, and turns the row's icons into three
 * actions: adding the rider as a favourite, blocking the rider with a chosen reason, or opening a
 * chat screen. The add and block actions each open a confirmation dialog whose confirm button
 * posts a request through the activity's sync manager, with this adapter as listener.
 * onSyncSuccess matches the controller and action names and, on success, asks the owning fragment
 * to reload the list. The pending rider, number and reason live in adapter fields, so the values
 * sent are those set by the latest opening of that dialog.
 */
package com.priroza.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.data.OperatorSelectionData;
import com.priroza.data.RiderFavData;
import com.priroza.fragment.ChatFragment;
import com.priroza.fragment.FavoritesRiderFragment;
import com.priroza.utils.CustomTextView;
import com.priroza.utils.RoundedTransformation;
import com.squareup.picasso.Picasso;
import com.draroro.http.RequestParams;
import com.draroro.http.SyncEventListner;
import com.draroro.imageview.CircularImageView;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONObject;

public class LastFavRiderAdapter extends ArrayAdapter<RiderFavData> implements SyncEventListner {
    private BaseActivity context;
    private LayoutInflater inflater;
    private FavoritesRiderFragment favoritesRiderFragment;
    private AlertDialog addFavouriteAlertDialog;
    private CircularImageView addprofileIV;
    /**
     * Contact number captured when the add-favourite dialog opens; the confirm button reads this
     * field, so a later call to addFavouriteDialog replaces it.
     */
    private String phoneNo;
    private AlertDialog blockRiderDialog;
    private RelativeLayout educatedRL, offendingRL, dislikeRL;
    private CheckBox educatedCB, offendingCB, dislikeCB;
    /**
     * Text of the chosen block reason, empty until a reason row is tapped; showBlockDialog resets
     * it, the confirm button refuses to send while it is empty, and it is sent as Block[content].
     */
    private String blockReasonSelected = "";
    /**
     * Rider id pending in the block dialog, set by showBlockDialog and read by the confirm button.
     */
    private String userId = "";


    /**
     * The list goes to ArrayAdapter, which serves getItem and the row count; resource id 0 goes
     * unused because getView inflates its own layout.
     */
    public LastFavRiderAdapter(BaseActivity context, ArrayList<RiderFavData> objects, FavoritesRiderFragment favoritesRiderFragment) {
        super(context, 0, objects);
        this.context = context;
        this.favoritesRiderFragment = favoritesRiderFragment;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Rows are recycled: a fresh row looks up its child views once and stores them in the tag,
        // while a recycled row reuses that holder, so every view below must be rebound on each
        // call.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.adapter_fav_last_rider, parent, false);
            holder.riderNameTV = (CustomTextView) convertView.findViewById(R.id.riderNameTV);
            holder.blockIV = (ImageView) convertView.findViewById(R.id.blockIV);
            holder.addFavouriteIV = (ImageView) convertView.findViewById(R.id.addFavouriteIV);
            holder.chatIV = (ImageView) convertView.findViewById(R.id.chatIV);
            holder.chatDisIV = (ImageView) convertView.findViewById(R.id.chatDisIV);
            holder.profileCIV = (CircularImageView) convertView.findViewById(R.id.profileCIV);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The holder keeps the item now shown, and the click listeners read it at click time, so a
        // recycled row acts on the rider it currently displays.
        holder.lastRiderFavData = getItem(position);
        holder.riderNameTV.setText(holder.lastRiderFavData.full_name);

        // A blocked rider shows only the disabled chat icon, with chat, block and add-favourite
        // hidden; both branches set all four views because a recycled row may carry the other
        // state.
        if (holder.lastRiderFavData.isBlock) {
            holder.chatIV.setVisibility(View.GONE);
            holder.blockIV.setVisibility(View.GONE);
            holder.addFavouriteIV.setVisibility(View.GONE);
            holder.chatDisIV.setVisibility(View.VISIBLE);
        } else {
            holder.chatIV.setVisibility(View.VISIBLE);
            holder.blockIV.setVisibility(View.VISIBLE);
            holder.addFavouriteIV.setVisibility(View.VISIBLE);
            holder.chatDisIV.setVisibility(View.GONE);
        }

        // Picasso rejects an empty path with IllegalArgumentException; catching it lets the row
        // still be returned.
        try {
            Picasso.with(context)
                    .load(holder.lastRiderFavData.image_file)
                    .placeholder(R.mipmap.ic_profiles)
                    .transform(new RoundedTransformation(125, 0))
                    .resize(250, 250)
                    .centerCrop()
                    .into(holder.profileCIV);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Listeners are set anew on every bind; this one passes the row's contact number, photo
        // and name into the confirmation dialog.
        holder.addFavouriteIV.setOnClickListener(new Listener(holder) {
            @Override
            public void onClick(View v) {
                addFavouriteDialog(holder.lastRiderFavData.contact_no, holder.lastRiderFavData.image_file, holder.lastRiderFavData.full_name);
            }
        });

        holder.blockIV.setOnClickListener(new Listener(holder) {

            @Override
            public void onClick(View v) {
                // Only the rider id goes to the block dialog; the reason is chosen inside it.
                showBlockDialog(holder.lastRiderFavData.id);
            }
        });

        holder.chatIV.setOnClickListener(new ChatClickListener(holder) {
            @Override
            public void onClick(View v) {
                // The chat screen reads an OperatorSelectionData under the key operatorData, so
                // the rider's fields are copied into one; full_name also fills username.
                OperatorSelectionData operatorSelectionData = new OperatorSelectionData(Parcel.obtain());
                // The rider id must be a decimal integer string, e.g. "57" becomes 57; any other
                // text throws NumberFormatException here and no chat opens.
                operatorSelectionData.id = Integer.parseInt(holder.lastRiderFavData.id);
                operatorSelectionData.full_name = holder.lastRiderFavData.full_name;
                operatorSelectionData.username = holder.lastRiderFavData.full_name;
                operatorSelectionData.image_file = holder.lastRiderFavData.image_file;
                operatorSelectionData.mobile_no = holder.lastRiderFavData.contact_no;
                operatorSelectionData.country = holder.lastRiderFavData.countryCode;

                Bundle bundle = new Bundle();
                bundle.putParcelable("operatorData", operatorSelectionData);
                Fragment fr = new ChatFragment();
                fr.setArguments(bundle);
                // The chat replaces the content of frame_container and is pushed on the back stack
                // so Back returns to this list; allowing state loss lets the commit run even after
                // the activity saved its state, though the change may then not survive a restore.
                context.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, fr)
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
            }
        });
        return convertView;
    }

    private void showBlockDialog(String user_Id) {
        // Starting from an empty reason means a reason picked in an earlier dialog cannot be sent
        // again unless it is picked here.
        blockReasonSelected = "";
        userId = user_Id;
        blockRiderDialog = new AlertDialog.Builder(context).create();
        View alertView = inflater.inflate(R.layout.dialog_block_raider, null);
        blockRiderDialog.setView(alertView);

        educatedRL = (RelativeLayout) alertView.findViewById(R.id.educatedRL);
        offendingRL = (RelativeLayout) alertView.findViewById(R.id.offendingRL);
        dislikeRL = (RelativeLayout) alertView.findViewById(R.id.dislikeRL);

        educatedCB = (CheckBox) alertView.findViewById(R.id.educatedCB);
        offendingCB = (CheckBox) alertView.findViewById(R.id.offendingCB);
        dislikeCB = (CheckBox) alertView.findViewById(R.id.dislikeCB);

        // The checkboxes only display the choice; making them unclickable leaves the rows as the
        // sole input, so selectedBlockedReason is the one place that keeps boxes and reason text
        // in step.
        educatedCB.setClickable(false);
        offendingCB.setClickable(false);
        dislikeCB.setClickable(false);

        Button cancelBT = (Button) alertView.findViewById(R.id.cancelBT);
        Button confirmBT = (Button) alertView.findViewById(R.id.confirmBT);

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
                // A toast blocks confirmation until a reason is chosen; only then is the dialog
                // closed and the request sent.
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
     * Acts like a radio group: index 1, 2 or 3 checks exactly one box, clears the other two and
     * stores that reason's localized text; any other index changes nothing.
     */
    private void selectedBlockedReason(int index) {
        if (index == 1) {
            educatedCB.setChecked(true);
            offendingCB.setChecked(false);
            dislikeCB.setChecked(false);
            blockReasonSelected = context.getString(R.string.user_is_not_being_educated);
        } else if (index == 2) {
            educatedCB.setChecked(false);
            offendingCB.setChecked(true);
            dislikeCB.setChecked(false);
            blockReasonSelected = context.getString(R.string.user_is_offending_me_verbally);
        } else if (index == 3) {
            educatedCB.setChecked(false);
            offendingCB.setChecked(false);
            dislikeCB.setChecked(true);
            blockReasonSelected = context.getString(R.string.i_dislike_this_user);
        }
    }

    private void blockRiderApi(String userID) {
        // With no network nothing is sent and no message is shown; the id is turned into text by
        // concatenation, so a null id becomes "null".
        if (context.isNetworkAvailable()) {
            RequestParams params = new RequestParams();
            params.put("Block[user_id]", "" + userID);
            params.put("Block[content]", blockReasonSelected);

            // The reply comes back through onSyncSuccess with controller driver and action
            // block-user.
            context.syncManager.sendToServer("api/driver/block-user", params, this);
            context.startProgressDialog();
        }
    }

    /**
     * Caches a row's child views and the rider currently bound to it.
     */
    class ViewHolder {
        CustomTextView riderNameTV;
        ImageView blockIV;
        ImageView addFavouriteIV;
        ImageView chatIV;
        ImageView chatDisIV;
        CircularImageView profileCIV;
        RiderFavData lastRiderFavData;
    }

    /**
     * Adds the rider by contact number rather than by id; the reply is handled in onSyncSuccess as
     * driver/add-favourite-rider.
     */
    private void addRider(String contactNo) {
        RequestParams params = new RequestParams();
        params.put("User[contact_no]", contactNo);
        context.syncManager.sendToServer("api/driver/add-favourite-rider", params, this);
    }

    @Override
    public void onSyncStart() {

    }

    @Override
    public void onSyncProgress(long uploaded, long total) {

    }

    @Override
    public void onSyncFinish() {

    }

    /**
     * These callbacks are empty, so only a reply that reaches onSyncSuccess leads to a refresh or
     * a message.
     */
    @Override
    public void onSyncFailure(int code) {

    }

    @Override
    public void onSyncForbidden(int code, String message) {

    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject response) {
        // The add-favourite match is case-sensitive and the block-user match is case-insensitive.
        // The server's "error" text is shown only when the key is present; otherwise a failure is
        // silent. A successful add or block makes the fragment reload the favourites list.
        if (controller.equals("driver") && action.equals("add-favourite-rider")) {
            if (status) {
                favoritesRiderFragment.getFavRiderList();
            } else {
                if (response.has("error"))
                    context.showToast(response.optString("error"));
            }
        } else if (controller.equalsIgnoreCase("driver") && action.equalsIgnoreCase("block-user")) {
            if (status) {
                favoritesRiderFragment.getFavRiderList();
            } else {
                if (response.has("error")) {
                    context.showToast(response.optString("error"));
                }
            }
        }
    }

    @Override
    public void onSyncFailure(int statusCode, Header[] headers, String responseString, Throwable error) {

    }

    @Override
    public void onSyncProgress(int uploaded, int total) {

    }

    /**
     * Holds the row's holder; the anonymous subclasses in getView read the captured final holder,
     * which is the same object.
     */
    abstract class Listener implements View.OnClickListener {
        public ViewHolder holder;

        public Listener(ViewHolder holder) {
            this.holder = holder;
        }
    }

    /**
     * Same shape as Listener, used only for the chat icon.
     */
    private abstract class ChatClickListener implements View.OnClickListener {
        public ViewHolder holder;

        public ChatClickListener(ViewHolder holder) {
            this.holder = holder;
        }
    }

    /**
     * Shows the add-favourite confirmation with the rider's name and photo; cancel only closes it,
     * while confirm closes it and calls addRider with the stored number.
     */
    public void addFavouriteDialog(String contactNo, String imageFile, String name) {
        phoneNo = contactNo;
        addFavouriteAlertDialog = new AlertDialog.Builder(context).create();
        View alertView = inflater.inflate(R.layout.dialog_add_driver_from_list, null);
        addFavouriteAlertDialog.setView(alertView);

        addprofileIV = (CircularImageView) alertView.findViewById(R.id.addprofileIV);
        CustomTextView passengerNameCTV = (CustomTextView) alertView.findViewById(R.id.passengerNameCTV);
        Button cancelBT = (Button) alertView.findViewById(R.id.cancelBT);
        Button confirmBT = (Button) alertView.findViewById(R.id.confirmBT);

        passengerNameCTV.setText(name);
        // Same image request and empty-path guard as the list rows.
        try {
            Picasso.with(context)
                    .load(imageFile)
                    .placeholder(R.mipmap.ic_profiles)
                    .transform(new RoundedTransformation(125, 0))
                    .resize(250, 250)
                    .centerCrop()
                    .into(addprofileIV);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        cancelBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFavouriteAlertDialog.dismiss();
            }
        });

        confirmBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFavouriteAlertDialog.dismiss();
                addRider(phoneNo);
            }
        });
        addFavouriteAlertDialog.show();

    }
}
