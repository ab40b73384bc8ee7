/*
 * Holds app-wide constants: request codes, preference keys, server codes for ride types and
 * states, chat message types and read flags, and the profile-edit selectors that
 * VerifyPasswordFragment reads from its arguments to pick the next screen. A few static fields are
 * mutable and shared by every caller: timeCounter, timer and SERVER_REMOTE_URL.
 */
package com.priroza.utils;

import java.util.Timer;

public class Const {
    public static final int USER_ROLE_ID = 1;
    public static final int GALLERY_CAMERA_BOTH = 3;
    public static final int CAMERA_REQ = 2;
    public static final int GALLERY_REQ = 1;

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; /* sender id that provides by google for aquiring DeviceToken*/
    public static final String DISPLAY_MESSAGE_ACTION = "com.misstaxi.DISPLAY_MESSAGE";
    public static final String DEVICE_TOKEN = "device_token";
    /**
     * Mutable and static, so any class can change them; nothing here initialises timer.
     */
    public static int timeCounter;
    public static Timer timer;

    /**
     * Argument key whose value 1, 2 or 3 sends VerifyPasswordFragment on to the change-number,
     * change-email or change-password screen after a successful check; any other value keeps the
     * user on that screen.
     */
    public static final String PROFILE_EDIT = "profile_edit";
    public static final int PROFILE_EDIT_CONTACT_NUMBER = 1;
    public static final int PROFILE_EDIT_EMAIL = 2;
    public static final int PROFILE_EDIT_PASSWORD = 3;

    public static final int ONLINE = 1;
    public static final int OFFLINE = 0;

    public static final String LOGIN_STATE_ACTIVE = "active";
    public static final String LOGIN_STATE_INACTIVE = "In-active";

    /**
     * Uses the same numbers as the STATE_RIDE_ values below; 9 appears in neither set.
     */
    public static final int TYPE_RIDE_ACCEPTED = 1;
    public static final int TYPE_RIDE_REJECTED = 2;
    public static final int TYPE_RIDE_CANCELLED = 3;
    public static final int TYPE_RIDE_DRIVER_ARRIVAL = 4;
    public static final int TYPE_RIDE_STARTED = 6;
    public static final int TYPE_RIDE_PASSENGER_ARRIVAL = 5;
    public static final int TYPE_RIDE_COMPLETED = 7;
    public static final int TYPE_CAR_REQUEST = 0;
    public static final int TYPE_RIDE_PAID = 8;
    public static final int TYPE_RIDE_COMPLETE_REVIEW = 10;

    public static final String STORE_RIDE_REQUEST_TIMER_COUNT = "storeRideRequestTimerCount";
    public static final String STORE_USER_PROFILE_DATA = "storeUserProfileData";

    public static final int Driver_ROLE_ID = 1;

    /**
     * These values are the reverse of ONLINE and OFFLINE above, so the two pairs cannot be used
     * interchangeably.
     */
    public static final int DRIVER_ONLINE = 0;
    public static final int DRIVER_OFF_ONLINE = 1;

    public static final int RIDE_ACCEPT = 1;
    public static final int RIDE_REFUSE = 2;

    public static String SERVER_REMOTE_URL = "http://rideservice.example/";

    // Status
    public static final int STATE_RIDE_NEW = 0;
    public static final int STATE_RIDE_ACCEPTED = 1;
    public static final int STATE_RIDE_REJECTED = 2;
    public static final int STATE_RIDE_CANCELLED = 3;
    public static final int STATE_RIDE_DRIVER_ARRIVED = 4;
    public static final int STATE_RIDE_PASSENGER_ARRIVED = 5;
    public static final int STATE_RIDE_STARTED = 6;
    public static final int STATE_RIDE_COMPLETED = 7;
    public static final int STATE_RIDE_PAID = 8;
    public static final int STATE_RIDE_COMPLETE_REVIEW = 10;

    // Accept Rich State
    public static final int STATE_ACCEPT = 1;

    public static final int STATE_REJECT = 2;

    public static final int STATE_NO_RESPONSE = 0;

    // Message TypeId
    public static final int TYPE_ID_VOICE = 2;
    public static final int TYPE_ID_TEXT = 1;

    // Message read
    public static final int MESSAGE_READ_TRUE = 2;
    public static final int MESSAGE_READ_FALSE = 1;

    // Gallery Handler REQ_CODE
    public static final int GALLERY_IMAGE_PERM_REQ_CODE = 1234;
    public static final int GALLERY_IMAGE_REQ_CODE = 12345;
}
