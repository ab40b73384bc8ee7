/*
 * Loads the driver's promotions from the server and shows them in four nested lists, giving the
 * default, optional, accepted and declined arrays each their own list and adapter. onCreateView
 * sends the list request before initUI looks up the views. onSyncSuccess later writes into those
 * views, so the reply must not be delivered before initUI returns. Each JSON entry becomes a
 * PromotionData through getPromotionsData. Answering an offer goes through responseForPromotion,
 * whose successful reply shows the server message and reloads every list through getPromotionList.
 */
package com.priroza.fragment;

import android.os.Bundle;
import android.os.Parcel;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.adapter.PromotionsAcceptedAdapter;
import com.priroza.adapter.PromotionsAdapter;
import com.priroza.adapter.PromotionsDeniedAdapter;
import com.priroza.adapter.PromotionsOptionalAdapter;
import com.priroza.data.PromotionData;
import com.priroza.utils.NestedListView;
import com.draroro.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionFragment extends BaseFragment {

    private View view;
    private NestedListView automaticLV;
    private NestedListView pendingLV;
    private NestedListView acceptedLV;
    private NestedListView deniedLV;
    /**
     * Entries from the "default" array, shown in automaticLV; emptied and refilled on each list
     * reply.
     */
    private ArrayList<PromotionData> promotionDatas = new ArrayList<>();
    private PromotionsAdapter adapterPromotions;
    private ImageView drawerIconIB;
    /**
     * The optional, accepted and declined arrays fill these three lists, shown in pendingLV,
     * acceptedLV and deniedLV.
     */
    private ArrayList<PromotionData> optionalProDatas = new ArrayList<>();
    private ArrayList<PromotionData> acceptedProDatas = new ArrayList<>();
    private ArrayList<PromotionData> deniedProDatas = new ArrayList<>();
    private PromotionsOptionalAdapter optionalPromotionsAdapter;
    private PromotionsAcceptedAdapter acceptedPromotionsAdapter;
    private PromotionsDeniedAdapter deniedPromotionsAdapter;
    private TextView promotionTV;
    /**
     * errotLL and promotionTV are made visible for a failed list reply, riderLL for a successful
     * one.
     */
    private LinearLayout errotLL, riderLL;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_promotions, container, false);
        // The request goes out before initUI, while the reply handler uses the views initUI finds,
        // so it depends on the reply arriving after this method returns.
        getPromotionList();
        initUI();
        return view;
    }

    /**
     * Does nothing without a network, leaving the lists as they are; the reply reaches
     * onSyncSuccess because this fragment is passed as the callback, and it is also called again
     * after a promotion response to refresh all lists.
     */
    public void getPromotionList() {
        if (baseActivity.isNetworkAvailable()) {
            baseActivity.syncManager.getFromServer("api/driver/my-promotions", null, PromotionFragment.this);
            baseActivity.startProgressDialog();
        }
    }

    private void initUI() {
        automaticLV = (NestedListView) view.findViewById(R.id.automaticLV);
        pendingLV = (NestedListView) view.findViewById(R.id.pendingLV);
        acceptedLV = (NestedListView) view.findViewById(R.id.acceptedLV);
        deniedLV = (NestedListView) view.findViewById(R.id.deniedLV);
        drawerIconIB = (ImageView) view.findViewById(R.id.drawerIconIB);
        promotionTV = (TextView) view.findViewById(R.id.promotionTV);
        errotLL = (LinearLayout) view.findViewById(R.id.errotLL);
        riderLL = (LinearLayout) view.findViewById(R.id.riderLL);
        // The drawer icon is the only view given this fragment as click listener here, so onClick
        // handles just that id.
        drawerIconIB.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.drawerIconIB:
                // The drawer icon works as a back button.
                baseActivity.onBackPressed();
                break;
        }
    }

    public void onSyncSuccess(String controller_name, String action_name, boolean status, JSONObject response) {

        super.onSyncSuccess(controller_name, action_name, status, response);
        if (controller_name.equals("driver") && action_name.equals("my-promotions")) {
            // All four lists are emptied before status is checked, so a failed reply also drops
            // the previous entries.
            promotionDatas.clear();
            optionalProDatas.clear();
            acceptedProDatas.clear();
            deniedProDatas.clear();

            if (status) {
                promotionTV.setVisibility(View.GONE);
                errotLL.setVisibility(View.GONE);
                riderLL.setVisibility(View.VISIBLE);
                automaticLV.setVisibility(View.VISIBLE);
                acceptedLV.setVisibility(View.VISIBLE);
                deniedLV.setVisibility(View.VISIBLE);
                // Each of the four keys is optional; a missing key creates no new adapter and
                // leaves that list's earlier adapter in place.
                try {
                    if (response.has("default")) {
                        JSONArray jsonArray = response.getJSONArray("default");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            promotionDatas.add(getPromotionsData(object));
                        }
                        adapterPromotions = new PromotionsAdapter(baseActivity, promotionDatas);
                        automaticLV.setAdapter(adapterPromotions);
                    }
                    if (response.has("optional")) {
                        JSONArray optArray = response.getJSONArray("optional");
                        for (int i = 0; i < optArray.length(); i++) {
                            JSONObject object = optArray.getJSONObject(i);
                            optionalProDatas.add(getPromotionsData(object));
                        }
                        // Unlike the default adapter, the optional, accepted and declined adapters
                        // also receive this fragment.
                        optionalPromotionsAdapter = new PromotionsOptionalAdapter(baseActivity, optionalProDatas, this);
                        pendingLV.setAdapter(optionalPromotionsAdapter);
                    }
                    if (response.has("accepted")) {
                        JSONArray accptArray = response.getJSONArray("accepted");
                        for (int i = 0; i < accptArray.length(); i++) {
                            JSONObject object = accptArray.getJSONObject(i);
                            acceptedProDatas.add(getPromotionsData(object));
                        }
                        acceptedPromotionsAdapter = new PromotionsAcceptedAdapter(baseActivity, acceptedProDatas, this);
                        acceptedLV.setAdapter(acceptedPromotionsAdapter);
                    }
                    if (response.has("declined")) {
                        JSONArray deniedArray = response.getJSONArray("declined");
                        for (int i = 0; i < deniedArray.length(); i++) {
                            JSONObject object = deniedArray.getJSONObject(i);
                            deniedProDatas.add(getPromotionsData(object));
                        }
                        deniedPromotionsAdapter = new PromotionsDeniedAdapter(baseActivity, deniedProDatas, this);
                        deniedLV.setAdapter(deniedPromotionsAdapter);
                    }


                } catch (Exception e) {
                    // One error stops the remaining arrays: if the third entry of "optional" is
                    // not a JSON object, its first two entries stay in optionalProDatas, no
                    // optional adapter is set, and "accepted" and "declined" are not read. Missing
                    // coupon fields never get here, since getPromotionsData catches its own
                    // JSONException.
                    e.printStackTrace();
                }
            } else {
                promotionTV.setVisibility(View.VISIBLE);
                errotLL.setVisibility(View.VISIBLE);
                automaticLV.setVisibility(View.GONE);
                riderLL.setVisibility(View.GONE);
                acceptedLV.setVisibility(View.GONE);
                deniedLV.setVisibility(View.GONE);
            }
        } else if (controller_name.equals("driver") && action_name.equals("promotion-response")) {
            // Reply to responseForPromotion: on success the server message is shown if present and
            // the list is fetched again.
            if (status) {
                if (response.has("message")) {
                    baseActivity.showToast(response.optString("message"));
                }
                // The four lists are rebuilt from a fresh list reply rather than edited locally.
                getPromotionList();
            } else {
                if (response.has("error")) {
                    // A failed reply without an "error" key shows nothing.
                    baseActivity.showToast(response.optString("error"));
                }
            }

        }
    }

    /**
     * Posts state_id as DriverCoupon[state_id] with coupon_id in the query string, and is skipped
     * silently without a network; the reply is handled in the promotion-response branch of
     * onSyncSuccess.
     */
    public void responseForPromotion(String coupon_id, String state_id) {
        if (baseActivity.isNetworkAvailable()) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("DriverCoupon[state_id]", state_id);
            syncManager.sendToServer("api/driver/promotion-response?id=" + coupon_id, requestParams, this);
            baseActivity.startProgressDialog();
        }
    }

    private PromotionData getPromotionsData(JSONObject object) {
        // The PromotionData is built from a freshly obtained, empty Parcel that is recycled right
        // after the constructor; its fields are then set from JSON.
        Parcel parcel = Parcel.obtain();
        PromotionData promotionData = new PromotionData(parcel);
        parcel.recycle();
        try {
            // id comes from the entry itself, the other fields from its nested "coupon" object.
            promotionData.id = object.getString("id");
            JSONObject promotionObj = object.getJSONObject("coupon");
            promotionData.title = promotionObj.getString("title");
            promotionData.description = promotionObj.getString("description");
            promotionData.code = promotionObj.getString("code");
            promotionData.price = promotionObj.getString("price");
            promotionData.number_of_users = promotionObj.getString("number_of_users");
            promotionData.expiry_date = promotionObj.getString("expiry_date");
            promotionData.imageFile = promotionObj.getString("image_file");


        } catch (JSONException e) {
            // A missing key stops filling at that field, but the partly filled object is still
            // returned and added to its list; for example, a coupon without "price" keeps title,
            // description and code, but not price, number_of_users, expiry_date or imageFile.
            e.printStackTrace();
        }
        return promotionData;
    }
}
