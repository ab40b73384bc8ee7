/*
 * Shows a one-to-one chat with the counterpart passed in the "operatorData" argument, lists the
 * stored conversation and sends typed text or recorded voice. Outgoing messages are built as
 * UserMessage objects and handed to baseActivity.chatTracker. When onMessage or onSendMessage is
 * called, updateUi reloads the list from chatMessageTable. Older history is paged in:
 * getPrevoiusMessage asks syncManager for page counter, and onSyncSuccess saves the returned rows
 * to the table, reloads the adapter and advances counter. onResume rebuilds the adapter, starts
 * the tracker timer and picks a new recording path; onPause, onStop and onDestroy stop the timer.
 */
package com.priroza.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcel;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.activity.MainActivity;
import com.priroza.adapter.ChatListAdapter;
import com.priroza.data.OperatorSelectionData;
import com.priroza.database.UserMessage;
import com.priroza.utils.Const;
import com.priroza.utils.CustomBoldTextView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses baseActivity, appData and syncManager without declaring them. It passes itself to
 * syncManager.getFromServer, so paging results come back through onSyncSuccess.
 */
public class ChatFragment extends BaseFragment
{
    private TextView topDateTV, carTV, colorTV;
    private ImageView profilePicIV;
    private CustomBoldTextView nameCBTV;
    private ListView chatLV;
    private EditText chatCET;
    private ImageView chatSendButtonIV, closeChatIV, callIV, VoiceSendButtonIV, voiceChatSendButtonIV;
    private View view, activityRootView;
    private TextView errorMsgLayoutCBTV;
    private ChatListAdapter chatListAdapter;
    private ArrayList<UserMessage> messageList;
    /**
     * totalOldMessages holds the server's "messagecount" from the last page; 0 means no page has
     * arrived yet. latestCounter is the page last requested; getPrevoiusMessage skips while it
     * equals counter, so each page is asked for once until a success moves counter on.
     */
    private int totalOldMessages, latestCounter;
    /**
     * Rewritten with the first visible row on every scroll callback.
     */
    private int topPosition = 0;
    private OperatorSelectionData operatorSelectionData;
    private MediaRecorder myAudioRecorder = null;
    /**
     * Static, so all instances share it. onResume sets it, startRecording writes audio there and
     * the stop button sends that file.
     */
    private static String mFileName = null;
    /**
     * Next page number of old messages to request; starts at 1 and grows by one after each
     * successful "old" response.
     */
    private int counter = 1;
    private File newfile;
    /**
     * Last keyboard state seen by the layout listener, so a scroll happens only when the state
     * flips.
     */
    private boolean isKeyboardOpen = false;
    /**
     * True from onResume until onPause or onDestroy.
     */
    private boolean is_active = false;

    /**
     * Binds the views, fills the header from the arguments and wires every listener. The adapter
     * is not created here but in onResume through initAdapter, so the scrollToLast at the end does
     * nothing unless an adapter is already set.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_chat, container, false);
        topDateTV = (TextView) view.findViewById(R.id.topDateTV);
        carTV = (TextView) view.findViewById(R.id.carTV);
        colorTV = (TextView) view.findViewById(R.id.colorTV);
        profilePicIV = (ImageView) view.findViewById(R.id.profilePicIV);
        nameCBTV = (CustomBoldTextView) view.findViewById(R.id.nameCBTV);
        chatLV = (ListView) view.findViewById(R.id.chatLV);
        chatCET = (EditText) view.findViewById(R.id.chatCET);
        baseActivity.normalHintBoldText(chatCET);
        voiceChatSendButtonIV = (ImageView) view.findViewById(R.id.voiceChatSendButtonIV);
        chatSendButtonIV = (ImageView) view.findViewById(R.id.chatSendButtonIV);
        VoiceSendButtonIV = (ImageView) view.findViewById(R.id.VoiceSendButtonIV);
        closeChatIV = (ImageView) view.findViewById(R.id.closeChatIV);
        callIV = (ImageView) view.findViewById(R.id.callIV);
        errorMsgLayoutCBTV = (TextView) view.findViewById(R.id.errorMsgLayoutCBTV);
        Bundle bundle = getArguments();

        // Without this key the header keeps its layout text and operatorSelectionData is not set
        // here.
        if (bundle != null && bundle.containsKey("operatorData"))
        {
            operatorSelectionData = bundle.getParcelable("operatorData");

            // The picture is loaded only for a non-empty URL, shown as 120x120 center-cropped,
            // with ic_profiles until it arrives.
            if (operatorSelectionData.image_file != null && !operatorSelectionData.image_file.isEmpty())
            {
                Picasso.with(baseActivity).load(operatorSelectionData.image_file).placeholder(R.mipmap.ic_profiles).resize(120, 120).centerCrop().into(profilePicIV);
            }

            nameCBTV.setText(operatorSelectionData.full_name);

            // A null address becomes empty text rather than the word "null".
            if (operatorSelectionData.address == null)
            {
                carTV.setText("");
            }
            else
            {
                carTV.setText(operatorSelectionData.address);
            }
            // String concatenation renders a null country or number as "null".
            colorTV.setText(operatorSelectionData.country + " " + operatorSelectionData.mobile_no);
        }

        closeChatIV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                baseActivity.onBackPressed();
            }
        });

        callIV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Any exception from starting the dial screen is caught and printed, so a device
                // without a dialer does not end the click with an exception.
                try
                {
                    openDialerIntent();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        // Ends a recording: releases the recorder, re-enables typing, restores the microphone
        // button, clears the recording label and sends the file at mFileName as a voice message.
        VoiceSendButtonIV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (myAudioRecorder != null)
                {
                    myAudioRecorder.release();
                }
                // Nulled in every case so the next startRecording builds a new recorder.
                myAudioRecorder = null;
                chatCET.setEnabled(true);
                voiceChatSendButtonIV.setVisibility(View.VISIBLE);
                VoiceSendButtonIV.setVisibility(View.GONE);
                chatSendButtonIV.setVisibility(View.GONE);
                // Clearing the label fires the text watcher with count 0, which keeps the
                // microphone button visible.
                chatCET.setText("");
                sendMessageToServer(Uri.fromFile(new File(mFileName)), Const.TYPE_ID_VOICE);
            }
        });

        chatCET.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // count is the number of characters inserted by this one edit, not the total
                // length. Typing "a" gives 1 and shows the send button; deleting one character
                // from "abc" gives 0 and shows the microphone, though two characters remain.
                if (count > 0)
                {
                    voiceChatSendButtonIV.setVisibility(View.GONE);
                    chatSendButtonIV.setVisibility(View.VISIBLE);
                }
                else
                {
                    voiceChatSendButtonIV.setVisibility(View.VISIBLE);
                    chatSendButtonIV.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });

        voiceChatSendButtonIV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Recording starts only when checkPermissions returns true for both audio and
                // storage with request code 1; otherwise this tap does nothing more.
                if (baseActivity.checkPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1))
                {
                    startRecording();
                }
            }
        });

        chatSendButtonIV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Offline taps show a toast and the error banner. Blank or whitespace-only input
                // sends nothing. The content sent is the untrimmed text.
                if (syncManager.isNetworkAvailable())
                {
                    if (chatCET.getText().toString().trim().length() > 0)
                    {
                        // Built the same way as in sendMessage(String): sender id and name from
                        // the stored profile, receiver id and username from operatorSelectionData.
                        UserMessage userMessage = new UserMessage(Parcel.obtain());
                        userMessage.from_id = baseActivity.getUserProfileDataFromPrefStore().id;
                        userMessage.to_id = operatorSelectionData.id;
                        userMessage.content = chatCET.getText().toString();
                        userMessage.type_id = Const.TYPE_ID_TEXT;
                        // Epoch milliseconds as a decimal string.
                        userMessage.send_time = "" + System.currentTimeMillis();
                        userMessage.from_name = baseActivity.getUserProfileDataFromPrefStore().full_name;
                        userMessage.to_name = operatorSelectionData.username;
                        userMessage.user_id = operatorSelectionData.id;
                        baseActivity.chatTracker.sendMessage(userMessage);
                        chatCET.setText("");
                        errorMsgLayoutCBTV.setVisibility(View.GONE);
                    }
                }
                else
                {
                    baseActivity.showToast(getString(R.string.check_internet_connection));
                    errorMsgLayoutCBTV.setVisibility(View.VISIBLE);
                }
                // After any tap, sent or not, the button is disabled for 300 ms so quick repeated
                // taps cannot send twice. The Handler is made on the main thread, so the re-enable
                // runs there.
                chatSendButtonIV.setEnabled(false);
                Handler handler=new Handler();
                final Runnable r = new Runnable()
                {
                    public void run()
                    {
                        chatSendButtonIV.setEnabled(true);
                    }
                };
                handler.postDelayed(r, 300);
            }
        });



        chatLV.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Row 0 is skipped, so the header date does not change while the first row is on
                // top. initAdapter sets the header for that case.
                if (chatListAdapter != null && firstVisibleItem != 0)
                {
                    String date = chatListAdapter.getItem(firstVisibleItem).create_time;
                    topDateTV.setText(getTopDate(date));
                }
                topPosition = firstVisibleItem;
            }
        });

         /* reletive layout listener which detect keypad open/close */
        activityRootView = view.findViewById(R.id.activity_root);

        // Runs on every layout pass of the tree. It compares the full root height with the height
        // of activity_root to tell whether the soft keyboard is shown.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                FragmentManager fm=baseActivity.getSupportFragmentManager();
                Fragment myFragment = fm.findFragmentById(R.id.frame_container);
                // The listener stays on the tree, so it acts only while the fragment in
                // frame_container is a ChatFragment.
                if(myFragment instanceof ChatFragment)
                {
                    // If the root is 1920 px and activity_root is 1100 px, the difference is 820.
                    // If dpToPx returns 400 for 200, the keyboard counts as open.
                    int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();

                    // The cast needs the host activity to be a MainActivity for dpToPx.
                    MainActivity baseActivity=(MainActivity)ChatFragment.this.baseActivity;
                    if (heightDiff > baseActivity.dpToPx(baseActivity, 200))
                    { // if more than 200 dp, it's probably a keyboard...
                        // Repeated layouts in the same state do nothing; only an open/close change
                        // scrolls to the newest row.
                        if (!isKeyboardOpen)
                        {
                            scrollToLast();
                            isKeyboardOpen = true;
                        }
                    }
                    else
                    {
                        if (isKeyboardOpen)
                        {
                            scrollToLast();
                            isKeyboardOpen = false;
                        }
                    }
                }
            }
        });
        scrollToLast();
        return view;
    }

    /**
     * Public way to send a given text. Unlike the send button it checks neither the network nor
     * blank input, and it always clears the input and hides the banner.
     */
    public void sendMessage(String message)
    {
        UserMessage userMessage = new UserMessage(Parcel.obtain());
        userMessage.from_id = baseActivity.getUserProfileDataFromPrefStore().id;
        userMessage.to_id = operatorSelectionData.id;
        userMessage.content = message;
        userMessage.type_id = Const.TYPE_ID_TEXT;
        userMessage.send_time = "" + System.currentTimeMillis();
        userMessage.from_name = baseActivity.getUserProfileDataFromPrefStore().full_name;
        userMessage.to_name = operatorSelectionData.username;
        userMessage.user_id = operatorSelectionData.id;
        baseActivity.chatTracker.sendMessage(userMessage);
        chatCET.setText("");
        errorMsgLayoutCBTV.setVisibility(View.GONE);
    }

    /**
     * Swaps to the stop button and disables typing, then sets up MediaRecorder: microphone source,
     * 3GP container, AMR-NB encoder, output at mFileName. MediaRecorder needs the source and
     * format set before the encoder and before prepare, which this order keeps.
     */
    private void  startRecording()
    {
        VoiceSendButtonIV.setVisibility(View.VISIBLE);
        voiceChatSendButtonIV.setVisibility(View.GONE);
        chatCET.setEnabled(false);
        try
        {
            myAudioRecorder = new MediaRecorder();
            myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            myAudioRecorder.setOutputFile(mFileName);
            myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            try
            {
                // An IOException from prepare is swallowed and start is skipped, but the toast and
                // the recording label below are still shown.
                myAudioRecorder.prepare();
                if (myAudioRecorder != null)
                {
                    myAudioRecorder.start();
                }
            }
            catch (IOException e)
            {
            }
            baseActivity.showToast(baseActivity.getString(R.string.voice_record));
            VoiceSendButtonIV.setVisibility(View.VISIBLE);
            voiceChatSendButtonIV.setVisibility(View.GONE);
            // Setting the label makes the text watcher see count > 0.
            chatCET.setText(R.string.recording_voices);
            // The label fired the text watcher, which showed the text send button.
            chatSendButtonIV.setVisibility(View.GONE);
        }
        catch (IllegalStateException e)
        {
            // IllegalStateException comes from MediaRecorder calls made in a state it does not
            // accept.
            e.printStackTrace();
        }
    }

    /**
     * The number comes from appData.journeyData.passenger_contact, not from operatorSelectionData.
     * ACTION_DIAL only opens the dial screen with the number filled in. If appData or journeyData
     * is null, nothing happens.
     */
    private void openDialerIntent()
    {
        if (appData != null && appData.journeyData != null)
        {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + appData.journeyData.passenger_contact));
            startActivity(intent);
        }
    }

    /**
     * Runs on every onResume, so the list and adapter are rebuilt each time. It needs appData and
     * a stored profile; otherwise the list view keeps whatever adapter it had. It loads the
     * messages between the logged-in user and the counterpart, sets the header date from the first
     * row or today, and scrolls to the newest row.
     */
    private void initAdapter()
    {
        if (appData != null)
        {
            if (baseActivity.getUserProfileDataFromPrefStore() != null)
            {
                messageList = baseActivity.chatMessageTable.getMessagesByUserId(baseActivity.getUserProfileDataFromPrefStore().id, operatorSelectionData.id);
                if (messageList.size() > 0)
                {
                    String date = messageList.get(0).create_time;
                    topDateTV.setText(getTopDate(date));
                }
                else
                {
                    topDateTV.setText(getTopDateCurrent());
                }
                // An empty history gets one placeholder row with blank text and fixed ids. This
                // keeps the adapter from starting with zero rows. The first page of older
                // messages is then requested from the server.
                if (messageList.size() == 0)
                {
                    UserMessage data = new UserMessage(Parcel.obtain());
                    try
                    {
                        data.id = 1;
                        data.from_id = 1;
                        data.to_id = 1;
                        data.type_id = Const.TYPE_ID_TEXT;
                        data.content = "";
                        data.state_id = 1;
                        data.send_time = "";
                        data.create_time = "2016-12-12 12:12:12";
                        data.session_id = "";
                        data.from_name = "";
                        data.to_name = "";
                        data.login_user_id = 1;
                        data.user_id = 1;
                        data.is_read = Const.MESSAGE_READ_TRUE;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    messageList.add(data);
                    // The adapter is given this fragment as its third argument.
                    chatListAdapter = new ChatListAdapter(baseActivity, messageList, this);
                    // Older pages are asked for here only when local history is empty.
                    getPrevoiusMessage();
                }
                else
                {
                    chatListAdapter = new ChatListAdapter(baseActivity, messageList, this);
                }
                chatLV.setAdapter(chatListAdapter);
                scrollToLast();
            }
        }
    }

    /**
     * Requests page counter of old messages for the counterpart. Trace: counter 1, latestCounter
     * 0, so page 1 is requested and latestCounter becomes 1. A second call before the reply is
     * skipped. A success sets counter to 2, and the next call asks for page 2 only while adapter
     * rows < messagecount.
     */
    public void getPrevoiusMessage()
    {
        if (latestCounter != counter)
        {
            // With totalOldMessages 0 the || short-circuits and the adapter is not read. This
            // matters on first load, because initAdapter calls here before setAdapter.
            if (totalOldMessages == 0 || chatLV.getAdapter().getCount() < totalOldMessages)
            {
                latestCounter = counter;
                syncManager.getFromServer("api/message/old?id=" + operatorSelectionData.id + "&page=" + counter, null, this);
            }
        }
    }

    /**
     * Same shutdown steps as onPause: "msgOpen" stored as "false", timer stopped, conversation
     * marked read. Both run when the fragment is destroyed.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        baseActivity.store.saveString("msgOpen", "false");
        baseActivity.chatTracker.stopTimer();
        is_active = false;
        baseActivity.chatMessageTable.updateReadState("" + operatorSelectionData.id);
    }

    /**
     * Order matters. The open flag and timer start first. Then operatorSelectionData is refreshed
     * from the arguments before initAdapter and updateReadState read its id. Then it is copied to
     * appData for oldMessage. Last, a new recording path is chosen.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        baseActivity.store.saveString("msgOpen", "true");
        baseActivity.chatTracker.startTimer();
        baseActivity.log("starttime run");
        if (!baseActivity.isNetworkAvailable())
        {
            errorMsgLayoutCBTV.setVisibility(View.VISIBLE);
        }
        else
        {
            errorMsgLayoutCBTV.setVisibility(View.GONE);
        }
        Bundle  bundle=getArguments();
        if (bundle!=null)
        {
            if (bundle.containsKey("operatorData"))
            {
               operatorSelectionData= bundle.getParcelable("operatorData");
            }
        }
        is_active = true;
        // Execution goes on after finish(); initAdapter and the appData check below both skip when
        // appData is null.
        if (appData == null)
        {
            Intent intent = new Intent(baseActivity, MainActivity.class);
            startActivity(intent);
            baseActivity.finish();
        }
        initAdapter();
        // enable cache for smooth scrolling
        chatLV.setAnimationCacheEnabled(true);
        chatLV.setSmoothScrollbarEnabled(true);
        chatLV.setScrollbarFadingEnabled(true);

        if (appData != null)
        {
            // oldMessage reads this copy when it stores history rows.
            appData.operatorSelectionData = operatorSelectionData;
        }
        baseActivity.chatMessageTable.updateReadState("" + operatorSelectionData.id);
        // External storage root plus a fixed prefix, the current milliseconds and ".3gp", so each
        // resume gives a new file name.
        mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
        mFileName += "/MissTaxiDriver" + System.currentTimeMillis() + ".3gp";
        newfile = new File(mFileName);

    }

    @Override
    public void onStop()
    {
        super.onStop();
        // onPause has usually stopped the timer already; stopping again here matches onPause.
        baseActivity.chatTracker.stopTimer();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        baseActivity.store.saveString("msgOpen", "false");
        baseActivity.chatTracker.stopTimer();
        is_active = false;
        baseActivity.chatMessageTable.updateReadState("" + operatorSelectionData.id);
    }

    /**
     * Only request code 200 with RESULT_OK sends anything: the returned Uri goes out as a voice
     * message. Every result is logged.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        baseActivity.log("onActivityResult , requestCode " + requestCode + ", resultCode " + resultCode);
        if (requestCode == 200 && resultCode == Activity.RESULT_OK)
        {
            baseActivity.log("data " + BaseActivity.getRealPath(baseActivity, data.getData()));
            final Uri uri = data.getData();
            sendMessageToServer(uri, Const.TYPE_ID_VOICE);
        }
    }

    /**
     * Callers may run off the main thread, so the reload is posted with runOnUiThread. The JSON
     * argument is only logged around, not read; the list is rebuilt from the table.
     */
    public void onMessage(JSONObject messageJsonObject)
    {
        baseActivity.log("welcome listener in chat Activity");
        baseActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                updateUi();
            }
        });
    }

    /**
     * Same UI-thread reload as onMessage, run after an outgoing message is handled.
     */
    public void onSendMessage()
    {
        baseActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                updateUi();
            }
        });
    }

    /**
     * Replaces all adapter rows with a fresh table query, then scrolls to the newest. It reads
     * chatListAdapter, which initAdapter creates.
     */
    private void updateUi()
    {
        chatListAdapter.clear();
        chatListAdapter.addAll(baseActivity.chatMessageTable.getMessagesByUserId(baseActivity.getUserProfileDataFromPrefStore().id, operatorSelectionData.id));
        chatListAdapter.notifyDataSetChanged();
        scrollToLast();
    }

    /**
     * Clears focus, then posts the scroll so it runs after pending layout. Nothing happens when no
     * adapter is set or the list is empty.
     */
    private void scrollToLast()
    {
        chatLV.clearFocus();
        chatLV.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Select the last row so it will scroll into view...
                if (chatLV.getAdapter() != null)
                {
                    if (chatLV.getAdapter().getCount() > 0)
                    {
                        // With 25 rows the selection is index 24.
                        chatLV.setSelection(chatLV.getAdapter().getCount() - 1);
                    }
                }
            }
        });
    }

    /**
     * Only a successful "old" action is handled here; every response also goes to super. counter
     * is raised before parsing, so a reply with a malformed body still moves paging to the next
     * page.
     */
    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject)
    {
        super.onSyncSuccess(controller, action, status, jsonObject);
        if (action.equals("old") && status)
        {
            counter++;
            try
            {
                JSONArray jsonArray = jsonObject.getJSONArray("list");
                // Used by getPrevoiusMessage to stop once local rows reach this count.
                totalOldMessages = jsonObject.getInt("messagecount");

                // Rows are saved from last to first through oldMessage. The reload happens once,
                // on the final pass where i is 0. An empty list runs no pass and does not reload.
                for (int i = jsonArray.length() - 1; i >= 0; i--)
                {
                    JSONObject detailObject = jsonArray.getJSONObject(i);
                    oldMessage(detailObject);
                    if (i == 0)
                    {
                        chatListAdapter.clear();
                        messageList.clear();
                        // messageList is replaced by a fresh query of the table, which now holds
                        // the saved page.
                        messageList = baseActivity.chatMessageTable.getMessagesByUserId(baseActivity.getUserProfileDataFromPrefStore().id, operatorSelectionData.id);
                        chatListAdapter.addAll(messageList);
                        chatListAdapter.notifyDataSetInvalidated();
                        // Puts row number jsonArray.length() at the top of the list; with 20
                        // fetched rows this calls setSelectionFromTop(20, 0).
                        chatLV.post(new MyRunnable(jsonArray.length())
                        {
                            public void run()
                            {
                                if (messageList != null)
                                {
                                    chatLV.setSelectionFromTop(length, 0);
                                }
                            }
                        });
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Carries the page length into the anonymous subclass in onSyncSuccess, which supplies the
     * real run; this run does nothing.
     */
    class MyRunnable implements Runnable
    {
        int length;

        MyRunnable(int len)
        {
            length = len;
        }

        @Override
        public void run()
        {

        }
    }

    /**
     * Maps one server row to a UserMessage and saves it. content is filled only for text and voice
     * types. Voice also stores content as image_local_file and "audio_file" as image_server_file.
     * login_user_id takes to_id and user_id takes from_id. On a JSONException the fields parsed so
     * far are kept and the row is still saved.
     */
    private void oldMessage(JSONObject object)
    {
        UserMessage data = new UserMessage(Parcel.obtain());
        try
        {
            data.id = object.getInt("id");
            data.from_id = object.getInt("from_id");
            data.to_id = object.getInt("to_id");
            data.type_id = object.getInt("type_id");
            if (data.type_id == Const.TYPE_ID_TEXT)
            {
                data.content = object.getString("content");
            }
            else if (data.type_id == Const.TYPE_ID_VOICE)
            {
                data.content = object.getString("content");
                data.image_local_file = object.getString("content");
                data.image_server_file = object.getString("audio_file");
            }
            data.state_id = object.getInt("state_id");
            data.send_time = object.getString("send_time");
            data.create_time = object.getString("create_time");
            data.session_id = object.getString("session_id");
            data.from_name = object.getString("from_name");
            data.to_name = object.getString("to_name");
            data.login_user_id = object.getInt("to_id");
            data.user_id = object.getInt("from_id");

            // Every branch sets MESSAGE_READ_TRUE, so history rows are stored as read.
            if (appData.operatorSelectionData != null)
            {
                if (appData.operatorSelectionData.id == object.getInt("from_id"))
                {
                    data.is_read = Const.MESSAGE_READ_TRUE;
                }
                else
                {
                    data.is_read = Const.MESSAGE_READ_TRUE;
                }
            }
            else
            {
                data.is_read = Const.MESSAGE_READ_TRUE;
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        baseActivity.chatMessageTable.saveMessages(data);
    }

    /**
     * Parses with "yyyy-MM-d k:m:s", where k is hour 1-24 and single letters still accept two
     * digits. "2016-12-12 12:12:12" becomes "Dec 12, 2016" with an English default locale. A parse
     * failure prints the stack trace.
     */
    private String getTopDate(String date)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-d k:m:s");
        Date inputDate = null;

        try
        {
            inputDate = sdf.parse(date);

        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        SimpleDateFormat sdfOutput = new SimpleDateFormat("MMM d, yyyy");

        return sdfOutput.format(inputDate);
    }

    /**
     * Today's date in the same "MMM d, yyyy" form as getTopDate.
     */
    private String getTopDateCurrent()
    {
        Date inputDate = new Date();

        SimpleDateFormat sdfOutput = new SimpleDateFormat("MMM d, yyyy");

        return sdfOutput.format(inputDate);
    }

    /**
     * Builds a media message with empty content and the local path from getRealPath, then uses the
     * two-argument sendMessage so the tracker also gets the Uri. Offline, it shows a toast and the
     * banner and sends nothing.
     */
    private void sendMessageToServer(Uri uri, int type_id)
    {
        if (syncManager.isNetworkAvailable())
        {
            UserMessage userMessage = new UserMessage(Parcel.obtain());
            userMessage.from_id = baseActivity.getUserProfileDataFromPrefStore().id;
            userMessage.to_id = operatorSelectionData.id;
            userMessage.content = "";
            userMessage.image_local_file = BaseActivity.getRealPath(baseActivity, uri);
            userMessage.type_id = type_id;
            userMessage.send_time = "" + System.currentTimeMillis();
            userMessage.from_name = baseActivity.getUserProfileDataFromPrefStore().full_name;
            userMessage.to_name = operatorSelectionData.username;
            userMessage.user_id = operatorSelectionData.id;
            baseActivity.chatTracker.sendMessage(userMessage, uri);
            errorMsgLayoutCBTV.setVisibility(View.GONE);

        }
        else
        {
            baseActivity.showToast(getString(R.string.check_internet_connection));
            errorMsgLayoutCBTV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Drops any query part, takes the text after the last dot, cuts it at the first "%" or "/" and
     * lowercases it. "dir/Voice.3GP?x=1" gives "3gp". "a.b/file" gives "b". Returns null when
     * there is no dot.
     */
    private String getFileExtension(String url)
    {

        if (url.indexOf("?") > -1)
        {
            url = url.substring(0, url.indexOf("?"));
        }
        String ext1 = null;
        if (url.lastIndexOf(".") == -1)
        {
            return null;
        }
        else
        {
            String ext = url.substring(url.lastIndexOf(".") + 1);
            if (ext.indexOf("%") > -1)
            {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.indexOf("/") > -1)
            {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            ext1 = ext.toLowerCase();

        }
        return ext1;
    }
}
