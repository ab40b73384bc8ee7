/*
 * Binds chat messages to ListView rows, each inflated from one layout that holds both a sent and a
 * received bubble, with visibility choosing which one shows. getView picks the side by comparing
 * the sender id with the stored profile id. It shows text or a voice file entry by type, and adds
 * a date divider when the day label differs from the previous row's. Row buttons send fixed
 * replies through the ChatFragment given to the constructor. Voice entries open a local file or
 * stream the server URL through one MediaPlayer kept in a field, and every second draw of the top
 * row asks the fragment for older messages.
 */
package com.priroza.adapter;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.database.UserMessage;
import com.priroza.fragment.ChatFragment;
import com.priroza.utils.Const;
import com.priroza.utils.CustomTextView;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ChatListAdapter extends ArrayAdapter<UserMessage> {

    /**
     * The same list handed to the superclass, so getCount and getView read exactly the items the
     * caller passed in.
     */
    private ArrayList<UserMessage> list = new ArrayList<>();
    private BaseActivity baseActivity;
    /**
     * Day label of the row above, carried between getView calls. At position 0 it is not
     * refreshed, so it holds whatever label the previous call left, which is empty before the
     * first call.
     */
    private String previousDate = "";
    /**
     * One player shared by all rows; each play replaces it, and each voice tap stops it first.
     */
    MediaPlayer mediaPlayer;
    ChatFragment chatFragment;

    private LayoutInflater inflater;
    /**
     * Flips on every draw of position 0 and gates the older-messages request below.
     */
    private boolean isFirst = false;


    /**
     * The activity supplies the inflater, the profile id and the fragment manager; chatFragment is
     * the target of the quick-reply buttons.
     */
    public ChatListAdapter(BaseActivity context, ArrayList<UserMessage> aList,ChatFragment chatFragment) {
        super(context, 0, aList);
        this.mediaPlayer = null;
        this.baseActivity = context;
        this.chatFragment = chatFragment;
        this.list = aList;


        inflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }


    @Override
    public int getCount() {
        return list.size();
    }

    /**
     * Turns a server timestamp into clock text. It parses with k (hours 1 to 24) and single-digit
     * minute and second fields, then formats as two-digit HH:mm plus the locale's AM/PM marker. A
     * time part of 14:5:0 gives "14:05 PM" in an English locale.
     */
    public static String getDate(String dateString) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-d k:m:s");
        Date date = null;

        try {
            date = sdf.parse(dateString);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");
        SimpleDateFormat sdf2 = new SimpleDateFormat("a");

        String outDate = sdf1.format(date).toUpperCase();
        String am_pm = sdf2.format(date);

        return outDate + " " + am_pm;
    }


    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Item fetched before the holder is set up; every branch below reads it.
        final UserMessage userMessage = list.get(position);
        ViewHolder holder;

        // Views are inflated and looked up only when no recycled row is offered; on reuse the
        // holder stored in the tag spares the findViewById calls.
        if (convertView == null) {


            holder = new ViewHolder();
            // Every message uses this same layout, so a recycled row may have shown either side;
            // the branches below set visibility to pick the right one.
            convertView = inflater.inflate(R.layout.adapter_chat_activity_send_message, parent, false);

            holder.sendMessageRL = (RelativeLayout) convertView.findViewById(R.id.sendMessageRL);
            holder.messageLL = (LinearLayout) convertView.findViewById(R.id.messageLL);
            holder.messageCTV = (CustomTextView) convertView.findViewById(R.id.messageCTV);

            holder.fileLayoutRL = (RelativeLayout) convertView.findViewById(R.id.fileLayoutRL);
            holder.fileMessageIV = (ImageView) convertView.findViewById(R.id.fileMessageIV);
            holder.downloadFileIconIV = (ImageView) convertView.findViewById(R.id.downloadFileIconIV);
            holder.fileNameCTV = (CustomTextView) convertView.findViewById(R.id.fileNameCTV);

            holder.receiveMessageRL = (RelativeLayout) convertView.findViewById(R.id.receiveMessageRL);
            holder.receiveMessageCTV = (CustomTextView) convertView.findViewById(R.id.receiveMessageCTV);

            holder.receiveFileLayoutRL = (RelativeLayout) convertView.findViewById(R.id.receiveFileLayoutRL);
            holder.receiveFileMessageIV = (ImageView) convertView.findViewById(R.id.receiveFileMessageIV);
            holder.receiveDownloadFileIconIV = (ImageView) convertView.findViewById(R.id.receiveDownloadFileIconIV);
            holder.receiveFileNameCTV = (CustomTextView) convertView.findViewById(R.id.receiveFileNameCTV);


            holder.dividerTimeRL = (RelativeLayout) convertView.findViewById(R.id.dividerTimeRL);
            holder.dividerTimeTV = (TextView) convertView.findViewById(R.id.dividerTimeTV);

            holder.onWayTV = (TextView) convertView.findViewById(R.id.onWayTV);
            holder.lateTV = (TextView) convertView.findViewById(R.id.lateTV);
            holder.pleaseWaitTV = (TextView) convertView.findViewById(R.id.pleaseWaitTV);
            holder.pleaseWaitokkkTV = (TextView) convertView.findViewById(R.id.pleaseWaitokkkTV);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        if (list.size() == 0) {
            holder.messageLL.setVisibility(View.VISIBLE);
            holder.receiveMessageRL.setVisibility(View.GONE);
        } else {
            // messageLL is shown only on the last row.
            if (position == (list.size() - 1)) {
                holder.messageLL.setVisibility(View.VISIBLE);
            } else {
                holder.messageLL.setVisibility(View.GONE);
            }

            // Day labels are compared as formatted text, so messages on the same calendar day
            // share one divider.
            String currentDate = getTopDate(userMessage.create_time);

            // Rows after the first compare against the row directly above them.
            if (position > 0) {
                previousDate = getTopDate(list.get(position - 1).create_time);
            }

            // An equal label hides the divider; a new day shows it with the current label.
            if (previousDate.equals(currentDate)) {
                holder.dividerTimeRL.setVisibility(View.GONE);
            } else {
                holder.dividerTimeRL.setVisibility(View.VISIBLE);
                holder.dividerTimeTV.setText(currentDate);
            }


            // Messages whose sender id matches the stored profile id use the sent bubble; all
            // others use the received one.
            if (userMessage.from_id == baseActivity.getUserProfileDataFromPrefStore().id) {

                holder.sendMessageRL.setVisibility(View.VISIBLE);
                holder.receiveMessageRL.setVisibility(View.GONE);

                // A type_id of 0 is handled as text as well.
                if (userMessage.type_id == Const.TYPE_ID_TEXT || userMessage.type_id == 0) {

                    holder.messageCTV.setText(userMessage.content);
                    holder.messageCTV.setVisibility(View.VISIBLE);
                    holder.fileLayoutRL.setVisibility(View.GONE);
                } else if (userMessage.type_id == Const.TYPE_ID_VOICE) {

                    // The shown name always comes from the server URL, even when a local copy
                    // exists; see getFileName.
                    holder.fileNameCTV.setText(getFileName(userMessage.image_server_file));

                    // The download icon is hidden only when the local path names a file that
                    // exists on disk.
                    if (userMessage.image_local_file != null) {

                        File file = new File(userMessage.image_local_file);

                        if (file.exists()) {

                            holder.downloadFileIconIV.setVisibility(View.GONE);
                        } else {
                            holder.downloadFileIconIV.setVisibility(View.VISIBLE);
                        }

                    } else if (userMessage.image_server_file != null) {

                        holder.downloadFileIconIV.setVisibility(View.VISIBLE);
                    }

                    holder.messageCTV.setVisibility(View.GONE);
                    holder.fileLayoutRL.setVisibility(View.VISIBLE);
                }

            } else {


                // Received rows with null or empty content hide both bubbles, whatever their type.
                if (userMessage.content == null) {
                    holder.sendMessageRL.setVisibility(View.GONE);
                    holder.receiveMessageRL.setVisibility(View.GONE);
                } else if (userMessage.content.equals("")) {
                    holder.sendMessageRL.setVisibility(View.GONE);
                    holder.receiveMessageRL.setVisibility(View.GONE);
                } else {

                    holder.sendMessageRL.setVisibility(View.GONE);
                    holder.receiveMessageRL.setVisibility(View.VISIBLE);

                    if (userMessage.type_id == Const.TYPE_ID_TEXT || userMessage.type_id == 0) {
                        holder.receiveMessageCTV.setText(userMessage.content);

                        holder.receiveMessageCTV.setVisibility(View.VISIBLE);
                        holder.receiveFileLayoutRL.setVisibility(View.GONE);
                    } else if (userMessage.type_id == Const.TYPE_ID_VOICE) {
                        holder.receiveFileNameCTV.setText(getFileName(userMessage.image_server_file));
                        if (userMessage.image_local_file != null) {

                            File file = new File(userMessage.image_local_file);

                            if (file.exists()) {

                                holder.receiveDownloadFileIconIV.setVisibility(View.GONE);
                            } else {
                                holder.receiveDownloadFileIconIV.setVisibility(View.VISIBLE);
                            }
                        } else if (userMessage.image_server_file != null) {
                            holder.receiveDownloadFileIconIV.setVisibility(View.VISIBLE);
                        }

                        holder.receiveMessageCTV.setVisibility(View.GONE);
                        holder.receiveFileLayoutRL.setVisibility(View.VISIBLE);
                    }
                }


            }


            // Every second time the top row is drawn, older messages are requested
            if (position == 0) {

                if (isFirst) {


                    // The fragment is looked up in frame_container rather than taken from the
                    // field, and the call happens only when that container currently holds a
                    // ChatFragment; the local variable shadows the field.
                    if((baseActivity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ChatFragment ))
                    {
                        ChatFragment chatFragment =( ChatFragment) baseActivity.getSupportFragmentManager()
                                .findFragmentById(R.id.frame_container);
                        chatFragment.getPrevoiusMessage();
                    }
                    isFirst = false;

                } else {
                    isFirst = true;

                }
            }


        }




        // Quick-reply listeners are set again on every bind; each one sends a fixed string
        // resource through the fragment given to the constructor.
        holder.pleaseWaitokkkTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                chatFragment.sendMessage(baseActivity.getResources().getString(R.string.ok));
            }
        });

        holder.pleaseWaitTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                chatFragment.sendMessage(baseActivity.getResources().getString(R.string.i_arrived));
            }
        });

        holder.onWayTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                chatFragment.sendMessage(baseActivity.getResources().getString(R.string.i_will_arrive_in_5_minutes));
            }
        });

        holder.lateTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                chatFragment.sendMessage(baseActivity.getResources().getString(R.string.i_will_arrive_in_10_minutes));
            }
        });




        // Tapping a sent voice entry stops any playback, then opens an existing local copy with an
        // external app, or else streams the server URL.
        holder.fileMessageIV.setOnClickListener(new ImageClickListener(userMessage, position) {

            @Override
            public void onClick(View v) {

                // Stopping first keeps the in-app player from continuing while another entry
                // opens.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                }

                // The local path wins only if the file is still on disk; otherwise the server URL
                // is used.
                if (userMessage.image_local_file != null) {

                    File file = new File(userMessage.image_local_file);

                    if (file.exists()) {

                        openFile(file);

                    } else {
                        playVoiceURL(userMessage.image_server_file);

                    }

                } else {
                    playVoiceURL(userMessage.image_server_file);

                }

            }
        });

        // Received voice entries use the same handling as sent ones.
        holder.receiveFileMessageIV.setOnClickListener(new ImageClickListener(userMessage, position) {

            @Override
            public void onClick(View v) {

                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                }

                if (userMessage.image_local_file != null) {

                    File file = new File(userMessage.image_local_file);

                    if (file.exists()) {

                        openFile(file);

                    } else {
                        playVoiceURL(userMessage.image_server_file);

                    }

                } else {
                    playVoiceURL(userMessage.image_server_file);

                }


            }
        });

        return convertView;
    }


    /**
     * Parses with the same input pattern as getDate and returns a "MMM d, yyyy" label. That label
     * serves both as the divider text and as the key for comparing neighbouring rows.
     */
    private String getTopDate(String dateString) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-d k:m:s");
        Date date = null;

        try {
            date = sdf.parse(dateString);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        SimpleDateFormat sdf1 = new SimpleDateFormat("MMM d, yyyy");
        return sdf1.format(date);
    }

    /**
     * Cached views of one row, stored in its tag: both bubbles, the date divider and the
     * quick-reply buttons.
     */
    private class ViewHolder {

        RelativeLayout sendMessageRL, receiveMessageRL, receiveFileLayoutRL;

        RelativeLayout fileLayoutRL, dividerTimeRL;

        LinearLayout messageLL;
        CustomTextView messageCTV, receiveMessageCTV, fileNameCTV, receiveFileNameCTV;

        ImageView receiveFileMessageIV, fileMessageIV, downloadFileIconIV, receiveDownloadFileIconIV;
        TextView dividerTimeTV;

        private TextView onWayTV;
        private TextView lateTV;
        private TextView pleaseWaitTV;
        private TextView pleaseWaitokkkTV;

    }

    /**
     * Base for the voice-entry listeners, holding the row's message and position at bind time.
     */
    private abstract class ImageClickListener implements OnClickListener {

        public UserMessage userMessage;
        public int position;

        public ImageClickListener(UserMessage userMessage, int position) {
            this.userMessage = userMessage;
            this.position = position;
        }
    }


    /**
     * Asks the system for an app to view the file, typed by the MIME type that its extension maps
     * to. NEW_TASK is set on the intent, and when no app can handle it a toast is shown instead.
     */
    private void openFile(File file) {

        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        Intent newIntent = new Intent(Intent.ACTION_VIEW);
        String mimeType = myMime.getMimeTypeFromExtension(getFileExtension(file.getPath()));
        newIntent.setDataAndType(Uri.fromFile(file), mimeType);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            baseActivity.startActivity(newIntent);
        } catch (ActivityNotFoundException e) {
            baseActivity.showToast(baseActivity.getString(R.string.no_handler_for_this_type_of_file));
        }
    }


    /**
     * Each call releases the previous MediaPlayer and makes a new one in the field. The source is
     * prepared in the background and starts playing once ready, so the calling thread does not
     * wait for the stream. Only IOException is caught.
     */
    private void playVoiceURL(String fileUrl) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(fileUrl);
            // Playback starts on the prepared instance only after preparation finishes.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e("vbjvghjh", "prepare() failed");
        }

    }


    /**
     * Extracts a lower-case extension from a path or URL. It drops the query, takes the text after
     * the last dot, then cuts at a percent sign or a slash. "b.MP3?x=1" gives "mp3",
     * "host.com/file" gives "com", and input with no dot gives null.
     */
    private String getFileExtension(String url) {

        String extension = null;

        if (url.indexOf("?") > -1) {

            url = url.substring(0, url.indexOf("?"));

        }
        if (url.lastIndexOf(".") == -1) {

            return null;

        } else {

            extension = url.substring(url.lastIndexOf(".") + 1);

            if (extension.indexOf("%") > -1) {

                extension = extension.substring(0, extension.indexOf("%"));

            }

            if (extension.indexOf("/") > -1) {

                extension = extension.substring(0, extension.indexOf("/"));
            }

            return extension.toLowerCase();

        }

    }

    /**
     * Returns the lower-cased last path segment, cut at its first percent sign;
     * "/voice/Rec%20A.amr" gives "rec". Null input or input without a slash gives an empty string.
     */
    private String getFileName(String url) {

        String fileName = "";

        if (url == null) {

            return fileName;

        } else if (url.lastIndexOf("/") == -1) {

            return fileName;

        } else {

            fileName = url.substring(url.lastIndexOf("/") + 1);

            if (fileName.indexOf("%") > -1) {

                fileName = fileName.substring(0, fileName.indexOf("%"));

            }

            return fileName.toLowerCase();

        }

    }
}
