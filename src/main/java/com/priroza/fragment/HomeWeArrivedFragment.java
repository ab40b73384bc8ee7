/*
 * Shows the current journey's passenger and destination and handles every tap through one onClick:
 * opening the drawer, raising the panic confirmation, confirming or cancelling it, and moving on
 * to CheckoutFragment. The panic dialog's buttons also use this fragment as listener, so their ids
 * share the same switch. Confirming sends a panic request whose reply is shown as a toast.
 */
package com.priroza.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.activity.MainActivity;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

/**
 * Driver screen while the ride is under way (state 6): passenger and destination from
 * appData.journeyData, the drawer and panic icons, and the button that leads on to the checkout.
 */
public class HomeWeArrivedFragment extends BaseFragment {

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home_we_arrived, container, false);
        initUI();
        return view;
    }

    private void initUI() {
        view.findViewById(R.id.drawerIconIB).setOnClickListener(this);
        view.findViewById(R.id.btnPanicIV).setOnClickListener(this);
        view.findViewById(R.id.weArrivedBT).setOnClickListener(this);
        // As on the other ride screens, missing journey data is only logged and the views keep
        // their layout defaults.
        try {
            ((TextView) view.findViewById(R.id.passengerNameCBTV)).setText(appData.journeyData.passenger_name);
            ((TextView) view.findViewById(R.id.destinationTV)).setText(appData.journeyData.destination);
            Picasso.with(baseActivity).load(appData.journeyData.passenger_image).into((ImageView) view.findViewById(R.id.profileCIV));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPanicDialog() {
        // Each call builds a new Dialog into the inherited dialog field. The cancel and confirm
        // cases dismiss it, and their buttons exist only inside this dialog, so the field is set
        // whenever they fire.
        dialog = new Dialog(baseActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflated with no parent, since it becomes the dialog's content view.
        View v = LayoutInflater.from(baseActivity).inflate(R.layout.dialog_confirm, null);
        dialog.setContentView(v);
        // Set after setContentView so the window spans the full width and wraps its content's
        // height.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        v.findViewById(R.id.confirmBT).setOnClickListener(this);
        v.findViewById(R.id.cancelBT).setOnClickListener(this);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.drawerIconIB:
                ((MainActivity) baseActivity).slideMenu.open(false, true);
                break;
            case R.id.btnPanicIV:
                showPanicDialog();
                break;
            case R.id.cancelBT:
                dialog.dismiss();
                break;
            case R.id.confirmBT:
                // Dismissed before the network check, so confirming while offline closes the
                // dialog with no request and no message.
                dialog.dismiss();
                if (baseActivity.isNetworkAvailable()) {
                    syncManager.getFromServer("api/driver/panic", null, this);
                    baseActivity.startProgressDialog();
                }
                break;
            case R.id.weArrivedBT:
                // No request here: the checkout screens send the ride's checkout, which the server
                // accepts from this state.
                baseActivity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new CheckoutFragment()).addToBackStack(null).commitAllowingStateLoss();
                break;
        }
    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject response) {
        super.onSyncSuccess(controller, action, status, response);
        // Matched without regard to case; replies to other requests only reach the base logging.
        if (controller.equalsIgnoreCase("driver") && action.equalsIgnoreCase("panic")) {
            // On failure the server's error text is shown, which is empty if the reply has none.
            baseActivity.showToast(status ? baseActivity.getString(R.string.send_help) : response.optString("error"));
        }
    }
}
