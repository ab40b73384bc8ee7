/*
 * Displays one promotion passed in the fragment arguments as a Parcelable under the key
 * "Promation", filling the title, description, image, user count, expiry and discount. Both back
 * controls pop the activity's back stack.
 */
package com.priroza.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.data.PromotionData;
import com.squareup.picasso.Picasso;

public class PromationOpenFragment extends BaseFragment {
    private View view;
    private ImageView imageIV, backIV;
    private TextView titleTV, descriptionTV, discountTV, numberUserTV, expireTV;
    private Button backBT;
    /**
     * Set only when the arguments carry the "Promation" key; otherwise the views keep their layout
     * contents.
     */
    PromotionData promotionData;

    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_more_information, container, false);
        init();
        return view;
    }

    private void init() {
        imageIV = (ImageView) view.findViewById(R.id.imageIV);
        backIV = (ImageView) view.findViewById(R.id.backIV);
        titleTV = (TextView) view.findViewById(R.id.titleTV);
        descriptionTV = (TextView) view.findViewById(R.id.descriptionTV);
        discountTV = (TextView) view.findViewById(R.id.discountTV);
        numberUserTV = (TextView) view.findViewById(R.id.numberUserTV);
        expireTV = (TextView) view.findViewById(R.id.expireTV);
        backBT = (Button) view.findViewById(R.id.backBT);
        backBT.setOnClickListener(this);
        backIV.setOnClickListener(this);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The key must be spelled exactly as here for the caller's value to be found.
            if (bundle.containsKey("Promation")) {
                promotionData = bundle.getParcelable("Promation");
                setData();
            }
        }
    }

    private void setData() {
        titleTV.setText(promotionData.title);
        descriptionTV.setText(promotionData.description);
        try {
            // Image load errors are caught so the remaining fields are still filled.
            Picasso.with(baseActivity).load(promotionData.imageFile).into(imageIV);
        } catch (Exception e) {
            e.printStackTrace();
        }
        numberUserTV.setText(promotionData.number_of_users);
        expireTV.setText(promotionData.expiry_date);
        // A percent sign is appended to price; for example, a price of 15 shows as "15%".
        discountTV.setText(promotionData.price+"%");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // The back icon and the back button both pop the activity's back stack.
            case R.id.backIV:
                baseActivity.getSupportFragmentManager().popBackStack();
                break;
            case R.id.backBT:
                baseActivity.getSupportFragmentManager().popBackStack();
                break;
        }
    }
}
