/*
 * Reads the installed app's version name from the package manager when the view is built and shows
 * it through the version_label format string. The back icon returns through the activity's back
 * handling.
 */
package com.priroza.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priroza.R;

/**
 * Drawer information screen: the app's name (in the layout) and its installed version.
 */
public class InfoFragment extends BaseFragment {

    private View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_info, container, false);
        view.findViewById(R.id.backIV).setOnClickListener(this);
        // A failed lookup is only logged, and versionTV keeps its layout text.
        try {
            String version = baseActivity.getPackageManager().getPackageInfo(baseActivity.getPackageName(), 0).versionName;
            ((TextView) view.findViewById(R.id.versionTV)).setText(getString(R.string.version_label, version));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.backIV) {
            baseActivity.onBackPressed();
        }
    }
}
