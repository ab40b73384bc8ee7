// Plain stand-in for the Google Play services InstanceID class, written for this app (not the library's code).
// The token is made once from random UUIDs and kept in the SharedPreferences file "gcm_token".
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /** The same token every time, whatever the sender and scope. */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        synchronized (InstanceID.class) {
            SharedPreferences prefs = context.getSharedPreferences("gcm_token", Context.MODE_PRIVATE);
            String token = prefs.getString("token", null);
            if (token == null) {
                token = (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "");
                prefs.edit().putString("token", token).commit();
            }
            return token;
        }
    }
}
