package com.priroza.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.data.NotificationPageData;
import com.squareup.picasso.Picasso;

/**
 * Detail screen for one announcement, passed in the arguments under "NotificationData". It uses
 * the promotion detail layout: the announcement's date goes in expireTV, the promotion-only views
 * stay empty.
 */
public class MoreInfoFragment extends BaseFragment {

    private View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_more_information, container, false);
        init();
        return view;
    }

    private void init() {
        view.findViewById(R.id.backIV).setOnClickListener(this);
        view.findViewById(R.id.backBT).setOnClickListener(this);
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("NotificationData")) {
            NotificationPageData notificationData = bundle.getParcelable("NotificationData");
            ((TextView) view.findViewById(R.id.titleTV)).setText(notificationData.title);
            ((TextView) view.findViewById(R.id.descriptionTV)).setText(notificationData.description);
            ((TextView) view.findViewById(R.id.expireTV)).setText(notificationData.createTime);
            try {
                // Image load errors (e.g. an empty path) are only logged.
                Picasso.with(baseActivity).load(notificationData.image_file).into((ImageView) view.findViewById(R.id.imageIV));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Both back controls pop the back stack, as in PromationOpenFragment.
        if (v.getId() == R.id.backIV || v.getId() == R.id.backBT) {
            baseActivity.getSupportFragmentManager().popBackStack();
        }
    }
}
