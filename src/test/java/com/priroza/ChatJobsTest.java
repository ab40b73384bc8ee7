/*
 * Exercises the chat screen against the backend replacement through the PassengerSideHarness
 * helpers. Each of the first three tests logs a driver in with a ride open, sends messages from
 * the app or injects them as the passenger, and compares the server's message/old list with the
 * phone's ChatMessageTable. Polling is observed by sleeping 3500 ms and then settling. The last
 * test uses ChatMessageTable directly, with no activity, to pin down how it merges and queries
 * messages.
 */
package com.priroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.priroza.activity.MainActivity;
import com.priroza.database.ChatMessageTable;
import com.priroza.database.MySQLiteOpenHelper;
import com.priroza.database.UserMessage;
import com.priroza.fragment.ChatFragment;
import com.priroza.fragment.HomeConfirmArrivalFragment;
import com.priroza.fragment.HomePassengerInsideFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Chat with a passenger: text and quick replies, the passenger's messages, older pages, voice, offline. */
public class ChatJobsTest extends PassengerSideHarness {

    /** Opens the chat from the ride screen shown (its chat icon first fetches the country list). */
    private View openChat(MainActivity main) {
        // The chat icon replaces the shown fragment, so the chat is read from the top fragment
        // after the click.
        click(shown(main).getView(), R.id.chatIV);
        return ((ChatFragment) shown(main)).getView();
    }

    private static View lastRow(View chat) {
        // The newest message is the last child; getChildAt only covers laid-out rows, so this is
        // the last visible row.
        ListView lv = chat.findViewById(R.id.chatLV);
        return lv.getChildAt(lv.getChildCount() - 1);
    }

    /** Contents of the conversation as the server keeps it, newest first. */
    private List<String> onServer() throws Exception {
        // Only page 1 is read, so only its messages are returned, in server order, newest first.
        JSONArray l = call("api/message/old?id=" + riderId + "&page=1", auth).getJSONArray("list");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.length(); i++) out.add(l.getJSONObject(i).getString("content"));
        return out;
    }

    private List<UserMessage> onPhone(MainActivity main) {
        // Both ids are kept as strings and parsed here; a non-numeric id would throw
        // NumberFormatException.
        return main.chatMessageTable.getMessagesByUserId(Integer.parseInt(driverId), Integer.parseInt(riderId));
    }

    @Test
    public void chatFromTheRideScreenSendsTextAndQuickRepliesGetsThePassengerAndNeedsTheNetwork() throws Exception {
        MainActivity main = driverLogsIn(true);
        assertTrue(shown(main) instanceof HomeConfirmArrivalFragment);
        View chat = openChat(main);
        assertEquals("Rui Costa", ((TextView) chat.findViewById(R.id.nameCBTV)).getText().toString());
        assertEquals("+55 11911112222", ((TextView) chat.findViewById(R.id.colorTV)).getText().toString());

        ((EditText) chat.findViewById(R.id.chatCET)).setText("Estou chegando");
        click(chat, R.id.chatSendButtonIV);
        assertTrue(texts(lastRow(chat)).contains("Estou chegando\n"));
        // quick and said are parallel arrays: each quick-reply view in the last row sends the
        // string at the same index. Each reply is put at the front because onServer lists newest
        // first. After the loop, expected holds the four replies in reverse click order, followed
        // by the typed text.
        int[] quick = {R.id.onWayTV, R.id.lateTV, R.id.pleaseWaitTV, R.id.pleaseWaitokkkTV};
        int[] said = {R.string.i_will_arrive_in_5_minutes, R.string.i_will_arrive_in_10_minutes, R.string.i_arrived, R.string.ok};
        List<String> expected = new ArrayList<>(List.of("Estou chegando"));
        for (int i = 0; i < quick.length; i++) {
            click(lastRow(chat), quick[i]);
            expected.add(0, main.getString(said[i]));
        }
        assertEquals(expected, onServer());
        // Five on the phone: the typed text plus four quick replies.
        assertEquals(5, onPhone(main).size());

        // the open chat polls message/my every 3 s: Rui's message shows, is kept and acknowledged
        passengerSays("Estou na porta");
        sleep(3500);
        settle();
        assertTrue(texts(lastRow(chat)).contains("Estou na porta\n"));
        // Index 5, the sixth message, is the passenger's, stored with the rider as sender; an
        // empty message/my afterwards shows it was acknowledged.
        UserMessage got = onPhone(main).get(5);
        assertEquals("Estou na porta", got.content);
        assertEquals(Integer.parseInt(riderId), got.from_id);
        assertEquals(0, call("api/message/my", auth).getJSONArray("list").length());

        // offline nothing is sent
        online(false);
        ((EditText) chat.findViewById(R.id.chatCET)).setText("Alguem?");
        click(chat, R.id.chatSendButtonIV);
        assertEquals(main.getString(R.string.check_internet_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.errorMsgLayoutCBTV).getVisibility());
        // Still six on the server: the offline send never reached it.
        assertEquals(6, onServer().size());
    }

    @Test
    public void olderPagesLoadAndAVoiceMessageIsRecordedSentAndPlayed() throws Exception {
        MainActivity main = driverLogsIn(true);
        // Marks the arrival on the server and adds 25 messages; getJourneyDetailApi then refreshes
        // the ride so the passenger-inside screen shows.
        call("api/ride/driver-arrival?id=" + rideId, auth);
        for (int i = 0; i < 25; i++) {
            call("api/message/add?to_id=" + riderId, auth, "Message[type_id]", "1", "Message[content]", "m" + i);
        }
        main.getJourneyDetailApi();
        settle();
        assertTrue(shown(main) instanceof HomePassengerInsideFragment);
        View chat = openChat(main);
        // message/old pages hold 20: both pages are kept and listed
        assertEquals(25, onPhone(main).size());
        assertEquals(25, ((ListView) chat.findViewById(R.id.chatLV)).getAdapter().getCount());

        // The permissions are granted only now; the voice button then switches to record mode,
        // swapping the two send buttons.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(chat, R.id.voiceChatSendButtonIV);
        assertEquals(main.getString(R.string.voice_record), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.VoiceSendButtonIV).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.chatSendButtonIV).getVisibility());
        // Robolectric's recorder writes nothing: the test puts the recording where the app recorded
        Field name = ChatFragment.class.getDeclaredField("mFileName");
        name.setAccessible(true);
        // mFileName is static, hence get(null); the test writes fixed bytes there so the send has
        // something to upload.
        File recorded = new File((String) name.get(null));
        recorded.getParentFile().mkdirs();
        byte[] voice = "#!AMR\n voice of Joana".getBytes("UTF-8");
        Files.write(recorded.toPath(), voice);
        click(chat, R.id.VoiceSendButtonIV);

        // The newest message is the voice one: type_id 2, and its audio_file URL serves back
        // exactly the bytes written.
        JSONObject sent = call("api/message/old?id=" + riderId + "&page=1", auth).getJSONArray("list").getJSONObject(0);
        assertEquals(2, sent.getInt("type_id"));
        String url = sent.getString("audio_file");
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            assertEquals(new String(voice, "UTF-8"), b.toString("UTF-8"));
        }
        View row = lastRow(chat);
        // The row shows the file name as the URL's last path segment, lower-cased.
        assertEquals(url.substring(url.lastIndexOf('/') + 1).toLowerCase(),
                ((TextView) row.findViewById(R.id.fileNameCTV)).getText().toString());

        // a tap plays it from the server, prepared (here in half a second) without holding up the screen
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 500));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        long tapped = SystemClock.uptimeMillis();
        row.findViewById(R.id.fileMessageIV).performClick();
        // The clock has not moved across the click, so preparing did not block the main thread;
        // after 500 ms exactly one player exists, started on the URL.
        assertEquals(tapped, SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        assertEquals(DataSource.toDataSource(url), shadowOf(players.get(0)).getDataSource());
    }

    @Test
    public void pollingStopsWhenTheChatClosesAndABlockedRiderIsRefused() throws Exception {
        MainActivity main = driverLogsIn(true);
        openChat(main);
        // a second start while the chat polls leaves only one timer, which the close stops
        main.chatTracker.startTimer();
        main.onBackPressed();
        settle();
        assertTrue(shown(main) instanceof HomeConfirmArrivalFragment);
        passengerSays("Oi?");
        sleep(3500);
        settle();
        // No poll ran after the close: nothing was stored on the phone, and the message still
        // waits unacknowledged on message/my.
        assertEquals(0, onPhone(main).size());
        assertEquals(1, call("api/message/my", auth).getJSONArray("list").length());

        call("api/driver/block-user", auth, "Block[user_id]", riderId, "Block[content]", "Rude");
        // With the rider blocked, the send is refused with a toast, and both counts stay at one
        // with no "Ola" added.
        View chat = openChat(main);
        ((EditText) chat.findViewById(R.id.chatCET)).setText("Ola");
        click(chat, R.id.chatSendButtonIV);
        assertEquals("You blocked this user", ShadowToast.getTextOfLatestToast());
        assertEquals(1, onServer().size());
        assertEquals(1, onPhone(main).size());
    }

    /**
     * Starts from an empty Parcel and overwrites the fields; from_id and to_id copy login and
     * user, so each message here is sent by login.
     */
    private static UserMessage message(int id, int login, int user, String content, String created, int read) {
        UserMessage m = new UserMessage(Parcel.obtain());
        m.id = id;
        m.login_user_id = login;
        m.user_id = user;
        m.from_id = login;
        m.to_id = user;
        m.content = content;
        m.create_time = created;
        m.is_read = read;
        return m;
    }

    @Test
    public void chatMessageTableKeepsOneRowPerMessageAndReadsBothDirections() {
        Context app = RuntimeEnvironment.getApplication();
        ChatMessageTable table = new ChatMessageTable(new MySQLiteOpenHelper(app), app);
        // Messages 7 and 8 are between users 1 and 2 in opposite directions; message 9 is between
        // 1 and 3.
        table.saveMessages(message(7, 1, 2, "ola", "2024-05-02 10:00:05", 1));
        table.saveMessages(message(8, 2, 1, "oi", "2024-05-02 09:59:00", 1));
        table.saveMessages(message(9, 1, 3, "outro", "2024-05-02 10:01:00", 1));
        // a message saved again only takes the new read state
        table.saveMessages(message(7, 1, 2, "changed", "2024-05-03 00:00:00", 2));

        // Both directions are returned, with 8 (09:59:00) before 7 (10:00:05); the resaved 7 keeps
        // "ola" but reads is_read 2.
        List<UserMessage> pair = table.getMessagesByUserId(1, 2);
        assertEquals(2, pair.size());
        assertEquals("oi", pair.get(0).content);
        assertEquals("ola", pair.get(1).content);
        assertEquals(2, pair.get(1).is_read);
        // (3, 1) finds message 9 though it was saved from 1 to 3, so the argument order does not
        // matter.
        assertEquals(1, table.getMessagesByUserId(3, 1).size());

        table.updateReadState("1");
        // Afterwards message 8, whose to_id and user_id are 1, reads 2, while message 9, sent by
        // user 1, stays at 1.
        assertEquals(2, table.getMessagesByUserId(1, 2).get(0).is_read);
        assertEquals(1, table.getMessagesByUserId(1, 3).get(0).is_read);

        // clear empties both conversations.
        table.clear();
        assertFalse(table.getMessagesByUserId(1, 2).size() > 0 || table.getMessagesByUserId(1, 3).size() > 0);
    }
}
