package com.priroza;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.iid.InstanceID;
import com.priroza.utils.Const;
import com.priroza.utils.PrefStore;

/**
 * Gets the push token, stores it under Const.DEVICE_TOKEN and broadcasts it locally as
 * "registrationComplete" with the extra "token". When no token can be had, nothing is stored or
 * sent.
 */
public class MyRegistrationIntentService extends IntentService {

    public MyRegistrationIntentService() {
        super("MyRegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(Const.SENDER_ID, "GCM");
            new PrefStore(this).saveString(Const.DEVICE_TOKEN, token);
            Intent registrationComplete = new Intent(MyGcmListenerService.REGISTRATION_COMPLETE);
            registrationComplete.putExtra("token", token);
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
