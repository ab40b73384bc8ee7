/*
 * Renders promotions as list rows, each with its title and a Picasso-loaded image, recycling rows
 * through a ViewHolder kept in the view tag. The deny image sends the row's promotion id with code
 * "0" to the owning PromotionFragment. The description text opens a detail fragment that receives
 * the promotion as a Parcelable under "Promation", replacing the frame container and adding a back
 * stack entry. Listeners are rebuilt on every bind and read the holder's current promotion when
 * clicked.
 */
package com.priroza.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.data.PromotionData;
import com.priroza.fragment.PromationOpenFragment;
import com.priroza.fragment.PromotionFragment;
import com.priroza.utils.CustomTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PromotionsDeniedAdapter extends ArrayAdapter<PromotionData> {

    private BaseActivity context;
    /**
     * The constructor replaces this with the caller's list, which is also the list given to the
     * base class, so getCount and getItem read the same data.
     */
    private ArrayList<PromotionData> promotionDatas = new ArrayList<>();
    private LayoutInflater inflater;
    PromotionFragment promotionFragment;

    public PromotionsDeniedAdapter(BaseActivity context, ArrayList<PromotionData> promotionDatas, PromotionFragment promotionFragment) {
        super(context, 0, promotionDatas);
        this.context = context;
        this.promotionDatas = promotionDatas;
        this.promotionFragment = promotionFragment;
    }

    @Override
    public int getCount() {
        return promotionDatas.size();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {

            viewHolder = new ViewHolder();
            // The inflater is only fetched when a new row must be built; recycled rows reuse their
            // existing views.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.adapter_deneid_promptions, parent, false);

            viewHolder.priceTV = (CustomTextView) convertView.findViewById(R.id.priceTV);
            viewHolder.desTV = (TextView) convertView.findViewById(R.id.desTV);
            viewHolder.promotionIV = (ImageView) convertView.findViewById(R.id.promotionIV);
            viewHolder.deneidIV = (ImageView) convertView.findViewById(R.id.deneidIV);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The holder's promotion is reset on every bind, so listeners created for an earlier item
        // act on the promotion now shown.
        viewHolder.promotionData = getItem(position);

        viewHolder.priceTV.setText(viewHolder.promotionData.title);

        try {
            // Failures while starting the image load are printed and swallowed, so the row still
            // gets its listeners.
            Picasso.with(context).load(viewHolder.promotionData.imageFile).into(viewHolder.promotionIV);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Rebinding replaces the previous handler, so each recycled row carries exactly one deny
        // handler.
        viewHolder.deneidIV.setOnClickListener(new Listener(viewHolder) {
            @Override
            public void onClick(View view) {
                // Only the id and response code are passed on; the request and any list refresh
                // are handled by PromotionFragment.
                promotionFragment.responseForPromotion(holder.promotionData.id, "0"); // 1 - Accepted, 0 -Denied
            }
        });

        viewHolder.desTV.setOnClickListener(new Listener(viewHolder) {
            @Override
            public void onClick(View view) {
                Fragment fragment = new PromationOpenFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("Promation", holder.promotionData);
                fragment.setArguments(bundle);
                // commitAllowingStateLoss lets this run even after the activity saved its state,
                // but the change can be lost on restore; addToBackStack makes Back return to this
                // list.
                context.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commitAllowingStateLoss();
            }
        });


        return convertView;
    }

    private class ViewHolder {
        CustomTextView priceTV;
        TextView desTV;
        ImageView promotionIV;
        ImageView deneidIV;
        PromotionData promotionData;
    }

    /**
     * Passes the row's ViewHolder into the anonymous handlers so each click reads the holder's
     * current promotion.
     */
    abstract class Listener implements View.OnClickListener {

        public ViewHolder holder;

        public Listener(ViewHolder holder) {
            this.holder = holder;
        }
    }
}
