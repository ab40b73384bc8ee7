/*
 * Loads the report types when the view is built, fills the list from the reply, and sends a report
 * when the adapter calls back with a tapped type id. Both requests use this fragment as listener,
 * so onSyncSuccess tells them apart by controller and action. The progress dialog opened with each
 * request is closed by BaseFragment.onSyncFinish.
 */
package com.priroza.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.priroza.R;
import com.priroza.adapter.HelpMainAdapter;
import com.priroza.data.HelpData;
import com.draroro.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Drawer help screen: lists the report types and sends a general help request (no ride) for the
 * tapped one.
 */
public class HelpFragment extends BaseFragment {

    private View view;
    /**
     * Cleared and refilled in place, never reassigned, so the instance handed to the adapter stays
     * the one that changes.
     */
    private ArrayList<HelpData> helpDatas = new ArrayList<>();
    private HelpMainAdapter helpMainAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_help, container, false);
        // initUI must come before the request, because the reply fills helpDatas and notifies
        // helpMainAdapter, which initUI creates.
        initUI();
        getHelpTypeApi();
        return view;
    }

    private void initUI() {
        view.findViewById(R.id.backIV).setOnClickListener(this);
        helpMainAdapter = new HelpMainAdapter(baseActivity, helpDatas, this);
        ((ListView) view.findViewById(R.id.helpLV)).setAdapter(helpMainAdapter);
    }

    private void getHelpTypeApi() {
        // When offline, no request is sent and the list stays empty, with no message shown here.
        if (baseActivity.isNetworkAvailable()) {
            baseActivity.syncManager.getFromServer("api/user/report-types", null, this);
            baseActivity.startProgressDialog();
        }
    }

    /**
     * Called by HelpMainAdapter with the tapped type's id.
     */
    public void sendMainHelpRequest(String id) {
        if (baseActivity.isNetworkAvailable()) {
            RequestParams requestParams = new RequestParams();
            // The type id goes as the form field Report[type_id]; no ride id is sent.
            requestParams.put("Report[type_id]", id);
            baseActivity.syncManager.sendToServer("api/user/report-help", requestParams, this);
            baseActivity.startProgressDialog();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.backIV) {
            baseActivity.onBackPressed();
        }
    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject data) {
        super.onSyncSuccess(controller, action, status, data);
        if (controller.equals("user") && action.equals("report-types") && status) {
            // Cleared first, so a repeated reply replaces the list instead of appending to it.
            helpDatas.clear();
            JSONArray jsonArray = data.optJSONArray("detail");
            // A missing detail array leaves the list empty. Each entry's id and title map to
            // HelpData.id and typeName, which become empty text when absent.
            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                HelpData helpData = new HelpData();
                helpData.id = jsonArray.optJSONObject(i).optString("id");
                helpData.typeName = jsonArray.optJSONObject(i).optString("title");
                helpDatas.add(helpData);
            }
            helpMainAdapter.notifyDataSetChanged();
        } else if (controller.equals("user") && action.equals("report-help")) {
            if (status) {
                // The server's message is preferred; reported_successfully is the fallback when
                // the reply has none.
                baseActivity.showToast(data.optString("message", baseActivity.getString(R.string.reported_successfully)));
            } else if (data.has("error")) {
                // A failed report whose reply has no error field shows nothing.
                baseActivity.showToast(data.optString("error"));
            }
        }
    }
}
