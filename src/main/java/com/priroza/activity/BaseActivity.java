package com.priroza.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.draroro.http.SyncEventListner;
import com.draroro.http.SyncManager;
import com.priroza.R;
import com.priroza.data.DriverData;
import com.priroza.data.JourneyData;
import com.priroza.data.RideData;
import com.priroza.data.TaxiData;
import com.priroza.data.UserBankDetailData;
import com.priroza.data.UserProfileData;
import com.priroza.database.ChatMessageTable;
import com.priroza.database.MySQLiteOpenHelper;
import com.priroza.database.UserMessage;
import com.priroza.fragment.ChangeTaxiFragment;
import com.priroza.fragment.ChatFragment;
import com.priroza.fragment.ConfigrationsFragment;
import com.priroza.fragment.FavoritesRiderFragment;
import com.priroza.fragment.FinancialManagementFragment;
import com.priroza.fragment.HelpFragment;
import com.priroza.fragment.HistoryFragment;
import com.priroza.fragment.InfoFragment;
import com.priroza.fragment.NotificationFragment;
import com.priroza.fragment.ProfileFragmentMain;
import com.priroza.fragment.PromotionFragment;
import com.priroza.fragment.ShareFragment;
import com.priroza.service.LocationUpdateService;
import com.priroza.utils.ApplicationData;
import com.priroza.utils.ChatTracker;
import com.priroza.utils.Const;
import com.priroza.utils.PrefStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * Parent of the app's activities: shared objects (settings, server access, chat), the helpers the
 * screens call, the drawer routing of MainActivity and the push, permission and image-picker
 * plumbing.
 */
public class BaseActivity extends AppCompatActivity implements SyncEventListner, View.OnClickListener,
        ChatTracker.ChatEventListener {

    public interface PermCallback {
        void permGranted(int resultCode);

        void permDenied(int resultCode);
    }

    public interface ImageSelectCallback {
        void onImageSelected(String imagePath, int resultCode);
    }

    public interface HandleNotification {
        void onHandleNotification(Bundle bundle);
    }

    public PrefStore store;
    public SyncManager syncManager;
    public ApplicationData appData;
    public ChatMessageTable chatMessageTable;
    public ChatTracker chatTracker;
    public String cancelType = "";
    public String helpSelectedId = "";
    /**
     * Driver's last known position, kept current by LocationUpdateService.
     */
    public static double trackLat, trackLong;

    private ProgressDialog progressDialog;
    private PermCallback permCallback;
    /**
     * The three listener setters share this slot: the one registered last receives the picked
     * image (callers re-register right before opening the picker).
     */
    private ImageSelectCallback imageSelectCallback;
    /**
     * File the camera writes to; set while a picker is open.
     */
    private File cameraFile;
    private HandleNotification handleNotification;

    /**
     * Hands every local push broadcast (MyGcmListenerService) to the registered HandleNotification.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (handleNotification != null && intent.getExtras() != null) {
                handleNotification.onHandleNotification(intent.getExtras());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new PrefStore(this);
        syncManager = SyncManager.getInstance(this);
        // Sets the server url, app name and "languages" header, and re-applies the stored locale.
        checkLanguage();
        appData = (ApplicationData) getApplication();
        chatMessageTable = new ChatMessageTable(new MySQLiteOpenHelper(this), this);
        chatTracker = ChatTracker.getInstance(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter(Const.DISPLAY_MESSAGE_ACTION));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While a screen is in front, pushes are broadcast to it instead of starting MainActivity.
        store.saveBoolean("is_active", true);
    }

    @Override
    protected void onPause() {
        store.saveBoolean("is_active", false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        stopProgressDialog();
        super.onDestroy();
    }

    /**
     * Drawer routing: each drawer entry opens its screen in frame_container. Other ids are
     * ignored.
     */
    @Override
    public void onClick(View v) {
        Fragment fragment = null;
        switch (v.getId()) {
            case R.id.myProfileTextCTV:
                fragment = new ProfileFragmentMain();
                break;
            case R.id.paymentTV:
                fragment = new FinancialManagementFragment();
                break;
            case R.id.promotionTV:
                fragment = new PromotionFragment();
                break;
            case R.id.historyTV:
                fragment = new HistoryFragment();
                break;
            case R.id.favDriverTV:
                fragment = new FavoritesRiderFragment();
                break;
            case R.id.notificationTV:
                fragment = new NotificationFragment();
                break;
            case R.id.shareTV:
                fragment = new ShareFragment();
                break;
            case R.id.configurationTV:
                fragment = new ConfigrationsFragment();
                break;
            case R.id.changeCarIV:
                fragment = new ChangeTaxiFragment();
                break;
            case R.id.helpTV:
                fragment = new HelpFragment();
                break;
            case R.id.infoTV:
                fragment = new InfoFragment();
                break;
            default:
                break;
        }
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment)
                    .addToBackStack(null).commitAllowingStateLoss();
        }
    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
        log("onSyncSuccess " + controller + "/" + action + " " + status);
    }

    @Override
    public void onSyncFailure(int statusCode) {
        log("onSyncFailure " + statusCode);
    }

    @Override
    public void onSyncFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        log("onSyncFailure " + statusCode + " " + responseString);
    }

    /**
     * 403: the stored login is no longer valid. It is cleared and the user goes back to the
     * login screen.
     */
    @Override
    public void onSyncForbidden(int statusCode, String responseString) {
        log("onSyncForbidden " + statusCode + " " + responseString);
        syncManager.setLoginStatus(null);
        syncManager.handleCheck(false);
        saveUserProfileDataInPrefStore(null);
        LocationUpdateService.stopService(this);
        exitFromApp();
    }

    @Override
    public void onSyncStart() {
    }

    @Override
    public void onSyncFinish() {
        stopProgressDialog();
    }

    @Override
    public void onSyncProgress(long bytesWritten, long totalSize) {
    }

    @Override
    public void onSyncProgress(int bytesWritten, int totalSize) {
    }

    /**
     * New chat messages ("message/my" reply): each one is stored as unread, acknowledged to the
     * server, and an open chat screen reloads.
     */
    @Override
    public void onMessage(JSONObject jsonObject) {
        JSONArray list = jsonObject.optJSONArray("list");
        for (int i = 0; list != null && i < list.length(); i++) {
            UserMessage data = fill(new UserMessage(Parcel.obtain()), list.optJSONObject(i));
            if (data.type_id == Const.TYPE_ID_VOICE) {
                data.image_local_file = data.content;
                data.image_server_file = list.optJSONObject(i).optString("audio_file");
            }
            data.login_user_id = data.to_id;
            data.user_id = data.from_id;
            data.is_read = Const.MESSAGE_READ_FALSE;
            chatMessageTable.saveMessages(data);
            chatTracker.sendMessageAkn(data);
        }
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (fragment instanceof ChatFragment) {
            ((ChatFragment) fragment).onMessage(jsonObject);
        }
    }

    @Override
    public void onUserOnline() {
    }

    @Override
    public void onSendMessage() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (fragment instanceof ChatFragment) {
            ((ChatFragment) fragment).onSendMessage();
        }
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void log(String str) {
        Log.e(getClass().getSimpleName(), str);
    }

    public void startProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        if (!progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
    }

    public void stopProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public boolean isNetworkAvailable() {
        return syncManager.isNetworkAvailable();
    }

    /**
     * The profile is kept as its Parcel bytes, Base64-encoded, under Const.STORE_USER_PROFILE_DATA;
     * null removes it.
     */
    public void saveUserProfileDataInPrefStore(UserProfileData userProfileData) {
        String value = null;
        if (userProfileData != null) {
            Parcel parcel = Parcel.obtain();
            userProfileData.writeToParcel(parcel, 0);
            value = Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP);
            parcel.recycle();
        }
        store.saveString(Const.STORE_USER_PROFILE_DATA, value);
    }

    /**
     * Returns null when no profile is stored.
     */
    public UserProfileData getUserProfileDataFromPrefStore() {
        String value = store.getString(Const.STORE_USER_PROFILE_DATA);
        if (value == null) {
            return null;
        }
        byte[] bytes = Base64.decode(value, Base64.NO_WRAP);
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        UserProfileData userProfileData = UserProfileData.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return userProfileData;
    }

    /**
     * Sets every public non-static int, double and String field of data from the JSON key of the same name:
     * a missing key gives 0 or "", a JSON null string gives "null".
     */
    private <T> T fill(T data, JSONObject object) {
        for (Field field : data.getClass().getFields()) {
            try {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                } else if (field.getType() == int.class) {
                    field.setInt(data, object.optInt(field.getName()));
                } else if (field.getType() == double.class) {
                    field.setDouble(data, object.optDouble(field.getName(), 0));
                } else if (field.getType() == String.class) {
                    field.set(data, object.optString(field.getName()));
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Nested: "current_taxi" and "driverData" objects, "taxiDatas" array (empty when missing),
     * "bank_details" object.
     */
    public UserProfileData getUserProfileData(JSONObject object) {
        UserProfileData data = fill(new UserProfileData(Parcel.obtain()), object);
        if (object.optJSONObject("current_taxi") != null) {
            data.current_taxi = getTaxiData(object.optJSONObject("current_taxi"));
        }
        if (object.optJSONObject("driverData") != null) {
            data.driverData = getDriverData(object.optJSONObject("driverData"));
        }
        data.taxiDatas = new ArrayList<>();
        JSONArray taxis = object.optJSONArray("taxiDatas");
        for (int i = 0; taxis != null && i < taxis.length(); i++) {
            data.taxiDatas.add(getTaxiData(taxis.optJSONObject(i)));
        }
        if (object.optJSONObject("bank_details") != null) {
            data.bank_details = fill(new UserBankDetailData(Parcel.obtain()), object.optJSONObject("bank_details"));
        }
        return data;
    }

    public DriverData getDriverData(JSONObject object) {
        return fill(new DriverData(Parcel.obtain()), object);
    }

    public TaxiData getTaxiData(JSONObject object) {
        return fill(new TaxiData(Parcel.obtain()), object);
    }

    /**
     * Nested "taxi" object. couponType, discOuntPrice and promationType stay null when missing or
     * JSON null (callers test them against null).
     */
    public JourneyData getJourneyData(JSONObject object) {
        JourneyData data = fill(new JourneyData(Parcel.obtain()), object);
        if (object.optJSONObject("taxi") != null) {
            data.taxi = getTaxiData(object.optJSONObject("taxi"));
        }
        data.couponType = object.isNull("couponType") ? null : data.couponType;
        data.discOuntPrice = object.isNull("discOuntPrice") ? null : data.discOuntPrice;
        data.promationType = object.isNull("promationType") ? null : data.promationType;
        return data;
    }

    /**
     * Here "taxi" is a string.
     */
    public RideData getRideData(JSONObject object) {
        return fill(new RideData(Parcel.obtain()), object);
    }

    /**
     * Parses date with fromPattern and formats it with toPattern. An unparsable date (such as the
     * "Current debit" label of the transactions' debt groups) is printed and returned as it is.
     */
    public String changeDateFormat(String date, String fromPattern, String toPattern) {
        try {
            return new SimpleDateFormat(toPattern).format(new SimpleDateFormat(fromPattern).parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
            return date;
        }
    }

    public String changeDateFormatFromDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Decodes the image at a reduced sample size, so its longer side is at most 1024 px.
     */
    public Bitmap imageCompress(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > 1024) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(imagePath, options);
    }

    /**
     * Writes the bitmap as a JPEG into the cache directory; null when that fails.
     */
    public File bitmapToFile(Bitmap bitmap) {
        File file = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True when every permission is held. Otherwise they are requested with requestCode and the
     * result goes to permGranted/permDenied.
     */
    public boolean checkPermissions(String[] perms, int requestCode) {
        ArrayList<String> missing = new ArrayList<>();
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                missing.add(perm);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), requestCode);
        return false;
    }

    public void setPermCallback(PermCallback permCallback) {
        this.permCallback = permCallback;
    }

    /**
     * The result goes to the registered PermCallback and also to this activity when it is a
     * PermCallback itself (MainActivity never registers).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted = granted && result == PackageManager.PERMISSION_GRANTED;
        }
        ArrayList<PermCallback> callbacks = new ArrayList<>();
        if (permCallback != null) {
            callbacks.add(permCallback);
        }
        if (this instanceof PermCallback && permCallback != this) {
            callbacks.add((PermCallback) this);
        }
        for (PermCallback callback : callbacks) {
            if (granted) {
                callback.permGranted(requestCode);
            } else {
                callback.permDenied(requestCode);
            }
        }
    }

    /**
     * Opens a chooser of gallery and camera. The picked file's path comes back with the same
     * requestCode to the image listener registered last. flag is accepted as given.
     */
    public void selectImage(int source, boolean flag, int requestCode) {
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.setType("image/*");
        File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        cameraFile = new File(dir, System.currentTimeMillis() + ".jpg");
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        Intent chooser = Intent.createChooser(gallery, null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        try {
            startActivityForResult(chooser, requestCode);
        } catch (RuntimeException e) {
            // The system could not hand the camera its output file: only the gallery is offered.
            e.printStackTrace();
            startActivityForResult(gallery, requestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (cameraFile == null) {
            return;
        }
        // A gallery pick returns a uri; the camera writes cameraFile and may return none.
        String path = data != null && data.getData() != null ? getRealPath(this, data.getData())
                : cameraFile.getAbsolutePath();
        cameraFile = null;
        if (resultCode == RESULT_OK && path != null && imageSelectCallback != null) {
            imageSelectCallback.onImageSelected(path, requestCode);
        }
    }

    public void setImageSelectListener(ImageSelectCallback imageSelectCallback) {
        this.imageSelectCallback = imageSelectCallback;
    }

    public void setImageSelectListenerProfileCar(ImageSelectCallback imageSelectCallback) {
        this.imageSelectCallback = imageSelectCallback;
    }

    public void setImageSelectListenerProfileDocc(ImageSelectCallback imageSelectCallback) {
        this.imageSelectCallback = imageSelectCallback;
    }

    public void setHandleNotification(HandleNotification handleNotification) {
        this.handleNotification = handleNotification;
    }

    /**
     * File path of a uri: a file uri's path, the media store's DATA column, or else a copy of the
     * content in the cache directory. Null when none can be had.
     */
    public static String getRealPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (uri.getScheme() == null || uri.getScheme().equals("file")) {
            return uri.getPath();
        }
        String path = null;
        try {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (path == null || !new File(path).canRead()) {
            try {
                File file = new File(context.getCacheDir(), "" + System.currentTimeMillis());
                InputStream in = context.getContentResolver().openInputStream(uri);
                OutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                in.close();
                out.close();
                path = file.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
                path = null;
            }
        }
        return path;
    }

    /**
     * Hint shown in the normal typeface, typed text in bold.
     */
    public void normalHintBoldText(EditText editText) {
        hintStyle(editText, false);
    }

    public void normalHintBoldTextView(TextView textView) {
        hintStyle(textView, false);
    }

    /**
     * Hint shown at a smaller size than typed text.
     */
    public void smallHintNormalTextView(TextView textView) {
        hintStyle(textView, true);
    }

    public void smallHintNormalEditText(EditText editText) {
        hintStyle(editText, true);
    }

    private void hintStyle(final TextView view, final boolean small) {
        final float textSize = view.getTextSize();
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean hint = s.length() == 0;
                if (small) {
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, hint ? textSize * 0.8f : textSize);
                } else {
                    view.setTypeface(Typeface.create(view.getTypeface(), hint ? Typeface.NORMAL : Typeface.BOLD));
                }
            }
        };
        view.addTextChangedListener(watcher);
        watcher.afterTextChanged(new SpannableStringBuilder(view.getText()));
    }

    public void hideKeyBoard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public boolean isValidNumber(String number) {
        return number != null && number.matches("[0-9]+");
    }

    public String getUniqueDeviceId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Re-applies the stored language ("languages": "en" / "pt-BR") to the locale, when one is
     * stored, and to the server's "language" header.
     */
    public void checkLanguage() {
        String languages = store.getString("languages");
        if (languages != null) {
            Locale locale = new Locale(languages.startsWith("pt") ? "pt" : "en");
            Locale.setDefault(locale);
            Configuration config = new Configuration(getResources().getConfiguration());
            config.locale = locale;
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
        syncManager.setBaseUrl(Const.SERVER_REMOTE_URL, getString(R.string.app_name), store.getString("languages", "en"));
    }

    /**
     * Leaves the signed-in part of the app: the login/sign-up screen opens and this task's
     * activities are closed.
     */
    public void exitFromApp() {
        startActivity(new Intent(this, LoginSignUpActivity.class));
        finishAffinity();
    }
}
