/*
 * Receives push messages and routes each one by its payload keys. If the stored is_active flag is
 * set, most messages are rebroadcast in-process through displayMessage, and promotions and
 * announcements become system notifications. Otherwise message and ride events also bring
 * MainActivity forward with a flag extra that picks a screen. The two countdown timers share the
 * timeCounter field, and each ticks once per second from 40. Preferences and the SyncManager are
 * fetched anew for each message.
 */
package com.priroza;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.priroza.activity.MainActivity;
import com.priroza.utils.Const;
import com.priroza.utils.PrefStore;
import com.google.android.gms.gcm.GcmListenerService;
import com.draroro.http.SyncManager;

import java.util.Timer;
import java.util.TimerTask;

public class MyGcmListenerService extends GcmListenerService {
	public static final String REGISTRATION_COMPLETE = "registrationComplete";
	public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
	/**
	 * Runs the startTimer countdown and is null while no countdown is active.
	 */
	private Timer timer;
	/**
	 * Seconds left in a countdown. startTimer and getRunTimerForAcceptRequest both write it, so
	 * running both at once makes them count the same value down.
	 */
	private int timeCounter;
	private String state_id, modelType, notificatin_id,controllers,create_user_id;
	private PrefStore store;
	private SyncManager syncManager;
	private Timer rideRequestTimer;
	/**
	 * Created with the service, so `task` runs on the thread that built this object and not on the
	 * Timer thread.
	 */
	private Handler handler = new Handler();
	private Ringtone r;
	/**
	 * Starts a 40-second countdown. Any running one is stopped first so two timers never post
	 * `task` at once; the first tick comes after 1 ms and then one every 1000 ms.
	 */
	public void startTimer() {
		stopTimer();
		timeCounter = 40;
		timer = new Timer();
		final TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				// Only hands the work to the handler; the counter itself changes in `task`.
				handler.post(task);
			}
		};
		timer.schedule(timerTask, 1, 1 * 1000);
	}

	/**
	 * Does nothing when no timer is set, so the counter is reset only when a live timer is
	 * cancelled.
	 */
	public void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			timeCounter = 0;
		}
	}
	Runnable task = new Runnable() {
		// Each tick takes one off the counter. The tick that finds it at 0 cancels the timer, so
		// from 40 it runs 40 decrements and then one last tick.
		public void run() {
			if (timeCounter == 0) {
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
			} else {
				--timeCounter;
				Log.e("sssss", "" + timeCounter);
			}
		}
	};

	/**
	 * controller, model_type and type_id must all be in the payload, because each is dereferenced
	 * without a null check. rejectRide is reset to "no" on every message before any branch runs.
	 */
	@Override
	public void onMessageReceived(String from, Bundle data) {
		Log.e("onMessage>>>>>>>",data.toString());
		store = new PrefStore(this);
		syncManager = SyncManager.getInstance(this);
		// The request language comes from the "languages" preference, which the language toggle on
		// the sign-up screen writes, and it falls back to "en".
		syncManager.setBaseUrl(Const.SERVER_REMOTE_URL,getString(R.string.app_name), store.getString("languages", "en"));
		state_id = data.getString("type_id");
		modelType = data.getString("model_type");
		notificatin_id = data.getString("notification_id");
		controllers = data.getString("controller");
		create_user_id = data.getString("create_user_id");

		store.saveString("rejectRide", "no");

		if (store.getBoolean("is_active")) {
			// Promotions and announcements always get a system notification here and are not
			// broadcast.
			if(controllers.equalsIgnoreCase("promotion") || controllers.equalsIgnoreCase("announcement"))
				generateNotification(this, data);
			else{
				if(modelType.equalsIgnoreCase("Message")){
					// Chat messages are broadcast only while the stored msgOpen flag is exactly
					// "false".
					if(store.getString("msgOpen").equals("false"))
						displayMessage(data);
				}
				else {
					Log.e("BaseActivity","=====ride notification app open state_id  "+state_id);
					// Type "0" is a new ride request and "3" a cancelled ride, but with the flag
					// set all three branches end in the same broadcast.
					if (state_id.equals("0")) { // coming ride request
						store.saveString("rejectRide", "no");
						try {
							displayMessage(data);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (state_id.equals("3")) { // ride cancel
						displayMessage(data);

					} else {
						displayMessage(data);
					}

				}
			}
		} 
		else {

			// Here the activity is launched before the broadcast. The receiver may not be
			// registered yet, so the extras on the intent carry what the opened screen needs.
			if(modelType.equalsIgnoreCase("Message")) {
				Intent alarmIntent = new Intent(Intent.ACTION_MAIN);
				alarmIntent.setClass(this, MainActivity.class);
				alarmIntent.putExtra("openMessageScreen", "true");
				alarmIntent.putExtra("create_user_id", create_user_id);
				alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// NEW_TASK is required to start an activity from a service, and the other flags
				// bring an existing task forward instead of stacking a second one.
				alarmIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
						| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(alarmIntent);
				displayMessage(data);
			}
			else {
				// A new ride request also starts the 40-second countdown before MainActivity opens
				// with openRide.
				if (state_id.equals("0")) {
					startTimer();
					Log.e("BaseActivity", "=====coming ride in gcm  ");
					Intent alarmIntent = new Intent(Intent.ACTION_MAIN);
					alarmIntent.setClass(this, MainActivity.class);
					alarmIntent.putExtra("openRide", "true");
					alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					alarmIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
							| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					startActivity(alarmIntent);
					displayMessage(data);
				} else if (state_id.equals("3")) {
					// A cancelled ride opens MainActivity with the openRideCAncelled extra,
					// spelled as it stands.
					Intent alarmIntent = new Intent(Intent.ACTION_MAIN);
					alarmIntent.setClass(this, MainActivity.class);
					alarmIntent.putExtra("openRideCAncelled", "true");
					alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					alarmIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
							| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					startActivity(alarmIntent);
					displayMessage(data);

				} else {

					// Any other ride update is both broadcast and posted to the status bar.
					Log.e("BaseActivity", "=====ride notification app close  " + data.getString("notification_id"));
					displayMessage(data);
					generateNotification(this, data);
				}
			}
		}


	}
	private void enableSound(){
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
		r.play();
	}
	/**
	 * All payload extras are copied onto a local broadcast, so only receivers in this process
	 * registered for that action get them.
	 */
	private void displayMessage(Bundle data) {
		Log.e("BaseActivity","=====ride notification app open display  "+data.getString("notification_id"));
		Intent intent = new Intent("com.misstaxi.DISPLAY_MESSAGE");
		intent.putExtras(data);

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}


	/**
	 * notification_id and type_id must be present. A null id throws before parsing, because only
	 * NumberFormatException is caught.
	 */
	public void generateNotification(Context context, Bundle extra) {
		String notification_id = extra.getString("notification_id");
		String notificationMessage = extra.getString("message");
		final String stateId=extra.getString("type_id");
		final String controllers=extra.getString("controller");
		int notificationId = 0;
		try {
			// The id defaults to 0. For example "17" gives 17, while "" or "abc" leaves 0, so
			// every such message reuses notification slot 0 and replaces the last one.
			if (!(notification_id.equalsIgnoreCase("")))
				notificationId = Integer.parseInt(notification_id);

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		// The large icon is decoded from resources on each call.
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),R.mipmap.launcher);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context).setSmallIcon(R.mipmap.ic_notification)
				.setLargeIcon(largeIcon)
				.setColor(getResources().getColor(R.color.colorPrimaryDark))
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(notificationMessage).setAutoCancel(true);
		Intent resultIntent = new Intent(context, MainActivity.class);
		resultIntent.putExtra("isPush", true);
		resultIntent.putExtra("extra", extra);
		resultIntent.putExtra("controllers",controllers);
		// Ride requests (type "0") are posted silently; every other type gets the default
		// notification sound.
		if (!stateId.equals("0")) {
			Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			mBuilder.setSound(alarmSound);
		}
		// The back stack is built from MainActivity's declared parent chain, with resultIntent on
		// top, so Back from the opened screen follows that chain.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(MainActivity.class);
		if (resultIntent == null){
			stopTimer();
			resultIntent = new Intent(context, MainActivity.class);

		}
		// The same id serves as the PendingIntent request code. With FLAG_UPDATE_CURRENT, a later
		// notification with the same id replaces the extras of the earlier pending intent rather
		// than making a second one.
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
				notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(notificationId, mBuilder.build());

	}

	/**
	 * Acts only on ride requests, meaning controller "ride" and type_id "0"; any other bundle is
	 * ignored.
	 */
	private void getRunTimerForAcceptRequest(Bundle bundle){
		if (bundle.containsKey("controller") && bundle.getString("controller").equalsIgnoreCase("ride")) {
			if (bundle.containsKey("type_id") && bundle.getString("type_id")!=null && bundle.getString("type_id").equalsIgnoreCase("0")) {

				// Reset to 0 before counting, so a reader of this preference never sees a value
				// left from an earlier request.
				store.saveLong("storeRideRequestTimerCount", 0);
				rideRequestTimer = new Timer();
				timeCounter = 40;
				// Unlike startTimer this runs on the Timer thread at a fixed rate from a 0 delay.
				// The preference goes 39, 38, … 0, and the tick after 0 cancels the timer.
				rideRequestTimer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						if (timeCounter == 0) {
							if (rideRequestTimer != null) {
								rideRequestTimer.cancel();
								rideRequestTimer = null;
							}
						} else {
							--timeCounter;
							store.saveLong("storeRideRequestTimerCount", timeCounter);
							Log.e("sssss", "" + timeCounter);
						}
					}
				}, 0, 1 * 1000);
			}
		}
	}
}
