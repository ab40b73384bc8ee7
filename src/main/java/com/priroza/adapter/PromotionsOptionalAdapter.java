/*
 * Renders promotions still awaiting a response as list rows, each with its title and a Picasso
 * image resized to 300 by 300. Each row offers both choices: the deny image sends the promotion id
 * with "0" and the accept image sends it with "1", both to the owning PromotionFragment. The
 * description text opens a detail fragment that receives the promotion as a Parcelable under
 * "Promation", replaces the frame container and goes onto the back stack. Rows are recycled
 * through a tagged ViewHolder, and the listeners read the holder's promotion at click time.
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

public class PromotionsOptionalAdapter extends ArrayAdapter<PromotionData> {

    private BaseActivity context;
    private LayoutInflater inflater;
    private PromotionFragment promotionFragment;

    public PromotionsOptionalAdapter(BaseActivity context, ArrayList<PromotionData> OptionalPromotionDatas, PromotionFragment promotionFragment) {
        // There is no getCount override or own list field here, so the row count and getItem both
        // come from this list held by the ArrayAdapter base.
        super(context, 0, OptionalPromotionDatas);
        this.context = context;
        this.promotionFragment = promotionFragment;
    }


    private class ViewHolder {
        CustomTextView priceTV;
        TextView desTV;
        ImageView promotionIV;
        ImageView deneidIV;
        ImageView acceptIV;
        PromotionData promotionData;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {

            viewHolder = new ViewHolder();
            // The inflater is fetched only when a new row is built; recycled rows reuse their
            // views.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.adapter_optional_promotion, parent, false);

            viewHolder.priceTV = (CustomTextView) convertView.findViewById(R.id.priceTV);
            viewHolder.desTV = (TextView) convertView.findViewById(R.id.desTV);
            viewHolder.promotionIV = (ImageView) convertView.findViewById(R.id.promotionIV);
            viewHolder.deneidIV = (ImageView) convertView.findViewById(R.id.deneidIV);
            viewHolder.acceptIV = (ImageView) convertView.findViewById(R.id.acceptIV);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The holder's promotion is reset on every bind, so both response buttons and the
        // description act on the item currently shown in a recycled row.
        viewHolder.promotionData = getItem(position);

        viewHolder.priceTV.setText(viewHolder.promotionData.title);

        try {
            // resize(300, 300) scales the decoded bitmap to those pixel dimensions before display;
            // any exception while starting the request is printed and ignored.
            Picasso.with(context).load(viewHolder.promotionData.imageFile).resize(300, 300).into(viewHolder.promotionIV);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each bind replaces the deny and accept handlers, so a recycled row never triggers a
        // response for its previous promotion.
        viewHolder.deneidIV.setOnClickListener(new Listener(viewHolder) {
            @Override
            public void onClick(View view) {
                promotionFragment.responseForPromotion(holder.promotionData.id, "0"); // 1 - Accepted, 0 -Denied
            }
        });

        viewHolder.acceptIV.setOnClickListener(new Listener(viewHolder) {
            @Override
            public void onClick(View view) {
                // Both buttons call the same fragment method and differ only in the code sent, so
                // a tap on either one produces one request for this id.
                promotionFragment.responseForPromotion(holder.promotionData.id, "1"); // 1 - Accepted, 0 -Denied
            }
        });

        viewHolder.desTV.setOnClickListener(new Listener(viewHolder) {
            @Override
            public void onClick(View view) {
                Fragment fragment = new PromationOpenFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("Promation", holder.promotionData);
                fragment.setArguments(bundle);
                // commitAllowingStateLoss lets the replacement run after the activity saved its
                // state, but the change may be lost on restore; the back stack entry lets Back
                // return to the list.
                context.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commitAllowingStateLoss();
            }
        });

        return convertView;
    }

    /**
     * Carries the row's ViewHolder into the anonymous handlers, which read holder.promotionData
     * when clicked.
     */
    abstract class Listener implements View.OnClickListener {

        public ViewHolder holder;

        public Listener(ViewHolder holder) {
            this.holder = holder;
        }
    }

}
