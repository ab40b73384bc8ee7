// Plain stand-in for the Google Cloud Messaging GcmListenerService, written for this app (not the library's code).
// On each start it fetches this device's queued pushes from pushSourceUrl + "push/fetch?token=<token>"
// ({"status":"OK","list":[{...}]}) and hands each item, as a Bundle of strings, to onMessageReceived on the main thread.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class GcmListenerService extends Service {
    /** Base URL of the push source; null means nothing is delivered. */
    public static String pushSourceUrl;

    public abstract void onMessageReceived(String from, Bundle data);

    /**
     * tokenOf is not a member of the library class; a failing token lookup yields null here.
     */
    public static String tokenOf(Context context) {
        try {
            return InstanceID.getInstance(context).getToken(null, null);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String base = pushSourceUrl;
        if (base == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final String token = tokenOf(this);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final List<Bundle> items = new ArrayList<>();
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(base + "push/fetch?token="
                        + URLEncoder.encode(token, "UTF-8")).openConnection();
                try (InputStream in = conn.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    JSONArray list = new JSONObject(out.toString("UTF-8")).optJSONArray("list");
                    for (int i = 0; list != null && i < list.length(); i++) {
                        JSONObject item = list.getJSONObject(i);
                        Bundle bundle = new Bundle();
                        for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            bundle.putString(key, item.optString(key));
                        }
                        items.add(bundle);
                    }
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) {
                Log.e("GcmListenerService", "push fetch failed", e);
            }
            main.post(() -> {
                for (Bundle bundle : items) onMessageReceived("push", bundle);
                stopSelf(startId);
            });
        }).start();
        return START_NOT_STICKY;
    }
}
