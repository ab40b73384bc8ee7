/*
 * Renders promotions as list rows, each showing the promotion title and a remote image loaded
 * through Picasso. Rows are recycled through a ViewHolder kept in the view tag, and every bind
 * rewires the click listeners. The accept image sends the row's promotion id with code "1" to the
 * owning PromotionFragment. The description text opens a detail fragment that receives the
 * promotion as a Parcelable under the key "Promation"; that fragment replaces the activity's frame
 * container and goes onto the back stack.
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

public class PromotionsAcceptedAdapter extends ArrayAdapter<PromotionData> {

    private BaseActivity context;
    /**
     * The constructor replaces this with the caller's list, which is also the list given to the
     * ArrayAdapter base, so getCount and getItem read the same data.
     */
    private ArrayList<PromotionData> promotionDatas = new ArrayList<>();
    private LayoutInflater inflater;
    PromotionFragment promotionFragment;

    public PromotionsAcceptedAdapter(BaseActivity context, ArrayList<PromotionData> promotionDatas, PromotionFragment promotionFragment) {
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
            // The inflater is fetched again each time a new row has to be built; recycled rows
            // skip this.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.adapter_accepted_promotions, parent, false);

            viewHolder.priceTV = (CustomTextView) convertView.findViewById(R.id.priceTV);
            viewHolder.desTV = (TextView) convertView.findViewById(R.id.desTV);
            viewHolder.promotionIV = (ImageView) convertView.findViewById(R.id.promotionIV);
            viewHolder.acceptIV = (ImageView) convertView.findViewById(R.id.acceptIV);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The holder's promotion is refreshed on every bind, and the listeners read
        // holder.promotionData at click time, so a recycled row acts on the promotion it currently
        // shows.
        viewHolder.promotionData = getItem(position);

        viewHolder.priceTV.setText(viewHolder.promotionData.title);

        // Any exception thrown while building the image request is printed and swallowed, so the
        // listeners below are still attached.
        try {
            Picasso.with(context).load(viewHolder.promotionData.imageFile).into(viewHolder.promotionIV);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // setOnClickListener replaces the previous handler, so a recycled row never keeps more
        // than one accept handler.
        viewHolder.acceptIV.setOnClickListener(new Listener(viewHolder) {
            @Override
            public void onClick(View view) {
                // Only the id and the response code are passed on; what follows is up to
                // PromotionFragment.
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
                // commitAllowingStateLoss lets the replacement run even after the activity has
                // saved its state, but the change can be lost on restore; addToBackStack lets Back
                // return to the list.
                context.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commitAllowingStateLoss();
            }
        });

        return convertView;
    }

    private class ViewHolder {
        CustomTextView priceTV;
        TextView desTV;
        ImageView promotionIV;
        ImageView acceptIV;
        PromotionData promotionData;
    }

    /**
     * Carries the row's ViewHolder into the anonymous click handlers, which still have to supply
     * onClick themselves.
     */
    abstract class Listener implements View.OnClickListener {

        public ViewHolder holder;

        public Listener(ViewHolder holder) {
            this.holder = holder;
        }

    }
}
