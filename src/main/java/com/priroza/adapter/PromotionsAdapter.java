/*
 * Renders promotions as list rows, each showing the title and a Picasso-loaded banner image, with
 * rows recycled through a ViewHolder stored in the view tag. Tapping the description text opens a
 * detail fragment that receives the promotion as a Parcelable under "Promation". That fragment
 * replaces the activity's frame container and is pushed onto the back stack. This adapter has no
 * accept or deny controls.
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
import com.priroza.utils.CustomTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PromotionsAdapter extends ArrayAdapter<PromotionData> {

    private BaseActivity context;
    /**
     * The constructor replaces this with the caller's list, which is also the list given to the
     * base class, so getCount and getItem agree.
     */
    private ArrayList<PromotionData> promotionDatas = new ArrayList<>();
    private LayoutInflater inflater;

    public PromotionsAdapter(BaseActivity context, ArrayList<PromotionData> promotionDatas) {
        super(context, 0, promotionDatas);
        this.context = context;
        this.promotionDatas = promotionDatas;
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
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.adapter_promotions, parent, false);

            viewHolder.titleCTV = (CustomTextView) convertView.findViewById(R.id.titleCTV);
            viewHolder.desTV = (TextView) convertView.findViewById(R.id.desTV);
            viewHolder.promotionBannerIV = (ImageView) convertView.findViewById(R.id.promotionBannerIV);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The holder is updated on every bind, and the click handler reads holder.promotionData
        // when tapped, so a recycled row opens the promotion it currently shows.
        viewHolder.promotionData = getItem(position);

        viewHolder.titleCTV.setText(viewHolder.promotionData.title);

        try {
            // Exceptions raised while starting the image load are printed and ignored, so the row
            // still returns with its title and listener in place.
            Picasso.with(context).load(viewHolder.promotionData.imageFile).into(viewHolder.promotionBannerIV);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The handler is replaced on every bind rather than added, so a recycled row keeps only
        // one.
        viewHolder.desTV.setOnClickListener(new Listener(viewHolder) {
            @Override
            public void onClick(View view) {
                Fragment fragment = new PromationOpenFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("Promation", holder.promotionData);
                fragment.setArguments(bundle);
                // commitAllowingStateLoss lets the replacement run after the activity has saved
                // its state, but the change may be lost on restore; the back stack entry lets Back
                // return to this list.
                context.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commitAllowingStateLoss();
            }
        });


        return convertView;
    }

    private class ViewHolder {
        CustomTextView titleCTV;
        ImageView promotionBannerIV;
        TextView desTV;
        PromotionData promotionData;

    }

    /**
     * Hands the row's ViewHolder to the anonymous click handlers, which supply onClick.
     */
    abstract class Listener implements View.OnClickListener {

        public ViewHolder holder;

        public Listener(ViewHolder holder) {
            this.holder = holder;
        }

    }
}
