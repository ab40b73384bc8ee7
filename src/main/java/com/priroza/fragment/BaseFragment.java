package com.priroza.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.draroro.http.SyncEventListner;
import com.draroro.http.SyncManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.priroza.activity.BaseActivity;
import com.priroza.utils.ApplicationData;
import com.priroza.utils.CustomBoldTextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import cz.msebera.android.httpclient.Header;

/**
 * Parent of the app's fragments. baseActivity, syncManager and appData are set in onAttach, so
 * they are ready when a subclass's onCreate runs. Replies no subclass handles are only logged;
 * onSyncFinish closes the activity's progress dialog after every request.
 */
public class BaseFragment extends Fragment implements SyncEventListner, View.OnClickListener {

    public BaseActivity baseActivity;
    public SyncManager syncManager;
    public ApplicationData appData;
    public Dialog dialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        baseActivity = (BaseActivity) context;
        syncManager = SyncManager.getInstance(baseActivity);
        appData = (ApplicationData) baseActivity.getApplication();
    }

    private void log(String message) {
        Log.d(getClass().getSimpleName(), message);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
        log("onSyncSuccess " + controller + "/" + action + " status " + status);
    }

    @Override
    public void onSyncFailure(int statusCode) {
        log("onSyncFailure " + statusCode);
    }

    @Override
    public void onSyncFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        log("onSyncFailure " + statusCode + " " + responseString);
    }

    @Override
    public void onSyncForbidden(int statusCode, String responseString) {
        baseActivity.onSyncForbidden(statusCode, responseString);
    }

    @Override
    public void onSyncStart() {
        log("onSyncStart");
    }

    @Override
    public void onSyncFinish() {
        if (baseActivity != null) baseActivity.stopProgressDialog();
    }

    @Override
    public void onSyncProgress(long bytesWritten, long totalSize) {
    }

    @Override
    public void onSyncProgress(int bytesWritten, int totalSize) {
    }

    /**
     * Google Directions API request for a driving route from origin to dest.
     */
    public String getDirectionsUrl(LatLng origin, LatLng dest) {
        return "https://maps.googleapis.com/maps/api/directions/json?origin=" + origin.latitude + "," + origin.longitude
                + "&destination=" + dest.latitude + "," + dest.longitude + "&sensor=false&mode=driving";
    }

    /**
     * Fetches the Directions reply for the URL given to execute, draws its route on the map and
     * puts the route's distance text in the label (when there is one). The two points are the
     * URL's end points; the line itself comes from the reply. When the fetch or the reply fails,
     * nothing is drawn.
     */
    public static class DownloadTask extends AsyncTask<String, Void, String> {
        private final GoogleMap map;
        private final CustomBoldTextView distanceLabel;

        public DownloadTask(LatLng origin, LatLng dest, GoogleMap map, CustomBoldTextView distanceLabel) {
            this.map = map;
            this.distanceLabel = distanceLabel;
        }

        @Override
        protected String doInBackground(String... url) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url[0]).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                    return scanner.hasNext() ? scanner.next() : "";
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) return;
            try {
                JSONArray routes = new JSONObject(result).getJSONArray("routes");
                if (routes.length() == 0) return;
                JSONObject route = routes.getJSONObject(0);
                if (distanceLabel != null) {
                    distanceLabel.setText(route.getJSONArray("legs").getJSONObject(0).getJSONObject("distance").getString("text"));
                }
                map.addPolyline(new PolylineOptions().addAll(decodePolyline(route.getJSONObject("overview_polyline").getString("points")))
                        .width(8).color(Color.BLUE));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Decodes the Directions API's encoded polyline: per point a latitude and a longitude
         * delta in 1e-5 degrees, each as 5-bit chunks offset by 63, sign in the lowest bit.
         */
        private static List<LatLng> decodePolyline(String encoded) {
            List<LatLng> points = new ArrayList<>();
            int index = 0, lat = 0, lng = 0;
            while (index < encoded.length()) {
                for (int k = 0; k < 2; k++) {
                    int shift = 0, result = 0, b;
                    do {
                        b = encoded.charAt(index++) - 63;
                        result |= (b & 0x1f) << shift;
                        shift += 5;
                    } while (b >= 0x20);
                    int delta = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
                    if (k == 0) lat += delta; else lng += delta;
                }
                points.add(new LatLng(lat / 1e5, lng / 1e5));
            }
            return points;
        }
    }
}
