/*
 * Polls the server for chat messages on a background timer and passes the results to one
 * ChatEventListener, which getInstance sets to the requesting BaseActivity. getInstance keeps a
 * single tracker in ApplicationData and rebinds it to whichever activity asks; startTimer then
 * runs checkBeat on the UI thread every 3 seconds while the user is logged in. Every request
 * passes this object as its callback, so onSyncSuccess is the one place where replies are routed
 * by controller and action: message lists go to onMessage, and confirmed sends are saved in the
 * activity's chat table and reported through onSendMessage. Only stopTimer cancels the polling
 * timer.
 */
package com.priroza.utils;

import android.net.Uri;
import android.os.Parcel;
import android.util.Log;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.database.UserMessage;
import com.draroro.http.RequestParams;
import com.draroro.http.SyncEventListner;
import com.draroro.http.SyncManager;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* This is a ChatTracker class used as
* ChatTracker.getInstance(BaseActivity)
*
* it is http polling.
* */

public class ChatTracker implements SyncEventListner {
    /**
     * Rebound by getInstance on every call, so toasts and UI-thread posts go to the latest
     * activity that asked for the tracker.
     */
    private BaseActivity baseActivity;
    /**
     * Taken only from the activity passed to the constructor; later getInstance calls do not
     * replace it, while the timer task reads baseActivity.syncManager directly.
     */
    private SyncManager syncManager;
    /**
     * onMessage and onSendMessage are guarded against null but onUserOnline is not, so a listener
     * must be set before a beat reply of type 2 arrives.
     */
    private ChatEventListener chatEventListener;
    private TimerTask timerTask;
    private Timer timer;

    /* ChatEventListener used to call a method */
    public interface ChatEventListener {
        /**
         * Receives the whole server response whose "list" array is non-empty, not one message at a
         * time.
         */
        void onMessage(JSONObject jsonObject);

        /**
         * Called when a user/beat reply carries beat type 2.
         */
        void onUserOnline();

        /**
         * Called after a sent message's server confirmation has been saved locally.
         */
        void onSendMessage();
    }

    /* MyEventListener class perform the ChatEventListener interface */
    public class MyEventListener implements ChatEventListener {

        /**
         * Only logs; the other two callbacks do nothing.
         */
        @Override
        public void onMessage(JSONObject messageJsonObject) {
            Log.e("welcome listener", "listener");
        }

        @Override
        public void onUserOnline() {

        }

        @Override
        public void onSendMessage() {

        }
    }

    /**
     * Does not store the tracker; getInstance is the path that caches it in ApplicationData and
     * wires the listener.
     */
    public ChatTracker(BaseActivity baseActivity) {
        this.baseActivity = baseActivity;
        this.syncManager = baseActivity.syncManager;
    }

    /* To get AppData object when getInstance called for ChatTracker*/
    public static ChatTracker getInstance(BaseActivity baseActivity) {
        // Lazily creates the shared tracker on first use, so all activities share one tracker and
        // one timer.
        if (baseActivity.appData.chatTracker == null) {
            baseActivity.appData.chatTracker = new ChatTracker(baseActivity);
        }
        // Each caller becomes the owner of UI work and the listener, replacing the previous
        // activity.
        baseActivity.appData.chatTracker.baseActivity = baseActivity;
        baseActivity.appData.chatTracker.setListener(baseActivity);
        return baseActivity.appData.chatTracker;
    }

    public void setListener(ChatEventListener chatEventListener) {
        this.chatEventListener = chatEventListener;
    }

    /* startTimer is used to start ChatTracking methode after every 3 second*/
    public void startTimer() {
        // Cancelling first guarantees timer is null below, so repeated calls restart polling
        // instead of starting a second timer thread.
        stopTimer();
        if (timer == null) {
            baseActivity.log("starttime running");
            timer = new Timer();
            timerTask = new TimerTask() {

                @Override
                public void run() {
                    // Runs on the Timer's background thread; the request and any toast are handed
                    // to the UI thread below.
                    baseActivity.log("starttime isLoggedin" + baseActivity.syncManager.isLoggedin());
                    // handleCheck runs on every tick, even when the user is not logged in.
                    baseActivity.syncManager.handleCheck(true);
                    if (baseActivity.syncManager.isLoggedin()) {
                        baseActivity.log("starttime isLoggedin" + baseActivity.syncManager.isLoggedin());
                        System.gc();
                        // checkBeat may show a toast, so it is posted to the UI thread instead of
                        // running on the timer thread.
                        baseActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                checkBeat();
                                baseActivity.log("starttime checkBeat");
                            }
                        });
                    }
                }
            };
            // First run after 3000 ms, then each run 3000 ms after the previous one actually
            // started.
            timer.schedule(timerTask, 3000, 3000); // to perform work by activity after every 3 second
        }
    }

    // to stop timer
    public void stopTimer() {
        // Cancel stops future runs while a run in progress still finishes; clearing the field lets
        // startTimer build a fresh Timer, as a cancelled one cannot be rescheduled.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    // to check, is there any message or not
    public void checkBeat() {
        // With no network this toast repeats every tick while polling continues.
        if (syncManager.isNetworkAvailable()) {
            String action = "api/message/my";
            // Same request as getMessage; the reply arrives in onSyncSuccess under controller
            // "message", action "my".
            syncManager.getFromServer(action, null, this);  // set null beacause getFromServer has object of RequestParams class
        } else {
            baseActivity.showToast(baseActivity.getString(R.string.check_internet_connection));
        }
    }

    /* To request the user's messages from the server */
    public void getMessage() {
        // Unlike checkBeat, shows nothing when offline.
        if (syncManager.isNetworkAvailable()) {
            String action = "api/message/my";
            syncManager.getFromServer(action, null, this);
        }
    }

    // to send message
    public void sendMessage(UserMessage dataObj) {
        // The recipient goes in the query string and the rest as form fields; the reply is handled
        // as message/add.
        String action = "api/message/add?to_id=" + dataObj.to_id;
        RequestParams params = new RequestParams();
        params.put("Message[type_id]", dataObj.type_id);  // message_type_id ie. Text/voice
        params.put("Message[content]", dataObj.content);  // message
        params.put("Message[send_time]", dataObj.send_time); // send_time
        syncManager.sendToServer(action, params, this);
    }

    // to send voice
    public void sendMessage(UserMessage dataObj, Uri audioUri) {
        // Voice messages send fixed content text and attach the recorded file as audio/3gpp.
        String action = "api/message/add?to_id=" + dataObj.to_id;
        RequestParams params = new RequestParams();
        params.put("Message[type_id]", dataObj.type_id);
        params.put("Message[content]", "Audio file");
        params.put("Message[send_time]", dataObj.send_time);
        try {
            // If the file cannot be opened the exception is only printed and the request is still
            // sent without the audio part.
            String audioFile = BaseActivity.getRealPath(baseActivity, audioUri); // audio file location in phone

            params.put("Message[audio_file]", new File(audioFile), "audio/3gpp");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        syncManager.sendToServer(action, params, this);
    }

    /* To send message aknowledatin when message is save to database*/
    public void sendMessageAkn(UserMessage data) {
        // Sends an empty body; the message/akn reply is matched but triggers nothing.
        String action = "api/message/akn?id=" + data.id; // id of the message
        RequestParams params = new RequestParams();
        syncManager.sendToServer(action, params, this);
    }

    @Override
    public void onSyncStart() {

    }

    @Override
    public void onSyncProgress(int progress, int length) {
    }

    @Override
    public void onSyncProgress(long progress, long length) {
    }

    @Override
    public void onSyncFinish() {

    }

    @Override
    public void onSyncFailure(int code) {
        // Failures are only logged; no listener callback is made.
        baseActivity.log("onSyncFailure: " + code);
    }

    @Override
    public void onSyncFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        baseActivity.log("onSyncFailure: " + statusCode + " " + responseString);
    }

    @Override
    public void onSyncForbidden(int statusCode, String responseString) {
        baseActivity.log("onSyncForbidden: " + statusCode + " " + responseString);
    }

    @Override
    /* To perform onSuccess functionality*/
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject response) {
        JSONArray array;
        // Each reply is checked against all four controller/action pairs in turn; only one pair
        // can match.
        if (controller.equalsIgnoreCase("user") && action.equalsIgnoreCase("beat")) {
            if (status) {
                try {
                    // Example: {"beat":1} fetches messages, {"beat":2} reports the user online,
                    // any other value does nothing; a missing "beat" key throws JSONException,
                    // which is printed.
                    int beatType = response.getInt("beat");
                    if (beatType == 1) {
                        getMessage();  // to get message
                    } else if (beatType == 2) {
                        chatEventListener.onUserOnline();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (controller.equalsIgnoreCase("message") && action.equalsIgnoreCase("my")) {
            if (status) {
                try {
                    if (response.has("list")) {
                        array = response.getJSONArray("list");
                        // An empty list triggers no callback, so the listener only sees responses
                        // with at least one message.
                        if (array.length() != 0) {
                            if (chatEventListener != null) {
                                chatEventListener.onMessage(response);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (controller.equalsIgnoreCase("message") && action.equalsIgnoreCase("akn")) {
            if (status) {

            }
        }

        if (controller.equalsIgnoreCase("message") && action.equalsIgnoreCase("add")) {
            if (status) {
                // Starts from an empty Parcel, then is filled field by field from the "detail"
                // object.
                UserMessage data = new UserMessage(Parcel.obtain());
                try {
                    // Any missing field makes getInt or getString throw, which skips the save and
                    // the onSendMessage call.
                    JSONObject jData = response.getJSONObject("detail");
                    data.id = jData.getInt("id");
                    data.from_id = jData.getInt("from_id");
                    data.to_id = jData.getInt("to_id");
                    data.type_id = jData.getInt("type_id");

                    if (data.type_id == Const.TYPE_ID_TEXT) {
                        data.content = jData.getString("content");
                    } else if (data.type_id == Const.TYPE_ID_VOICE) {
                        // For voice, the server's content text goes into image_local_file and its
                        // audio_file value into image_server_file; content stays unset.
                        data.image_local_file = jData.getString("content");
                        data.image_server_file = jData.getString("audio_file");
                    }

                    data.state_id = jData.getInt("state_id");
                    data.send_time = jData.getString("send_time");
                    data.create_time = jData.getString("create_time");
                    data.session_id = jData.getString("session_id");
                    data.from_name = jData.getString("from_name");
                    data.to_name = jData.getString("to_name");

                    // The sender is stored as login_user_id and the recipient as user_id.
                    data.login_user_id = jData.getInt("from_id");
                    data.user_id = jData.getInt("to_id");

                    // Messages this tracker sent are stored with the read value 2.
                    data.is_read = Const.MESSAGE_READ_TRUE; // to mark the sent message as read

                    baseActivity.chatMessageTable.saveMessages(data);

                    if (chatEventListener != null) {
                        chatEventListener.onSendMessage();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Only a limit_error is shown; other failed sends are silent.
                    if (response.has("limit_error")) {
                        baseActivity.showToast(response.getString("limit_error"));  // limit_error is name of error
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
