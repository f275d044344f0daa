/*
 * Tests the voice mail screen under Robolectric against the hosted backend. The covered paths are
 * recording and uploading through the speak button, a press let go too early, downloading and
 * playing a kid's voice, deleting one or all, the menu choices kept per kid, and paging by pull
 * and poll. Each test first makes a signed-in parent with a current kid through Kids.current and
 * queues watch voices in fromWatch. open() then publishes them as the watch's report and starts
 * the activity. Results are read from the adapter and, as a given user, from the backend's voices
 * endpoint.
 */
package com.cyrero.kidswatch.ui.VoiceMail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.cyrero.kidswatch.HostedKidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.Robo;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class VoiceMailTest {

    /**
     * Every test publishes its report under this IMEI and gives the same IMEI to Kids.current for
     * the kid.
     */
    private static final String IMEI = "860000000000801";
    /**
     * The tests rely on voices appended here after open() reaching the screen with a later poll.
     */
    private final JsonArray fromWatch = new JsonArray();
    private Store.Kid kid;
    private ActivityController<VoiceMailActivity> screen;
    private VoiceMailActivity activity;
    private RecyclerView list;

    private void open() {
        JsonObject report = new JsonObject();
        report.add("voices", fromWatch);
        HostedKidsWatchApp.backend.store.setWatch(IMEI, report);
        // After setup, the first load counts as done once the pull-to-refresh spinner stops.
        screen = Robolectric.buildActivity(VoiceMailActivity.class).setup();
        activity = screen.get();
        list = activity.findViewById(R.id.voice_mail_list);
        SwipeRefreshLayout pull = activity.findViewById(R.id.voice_mail_swipe_layout);
        Robo.waitFor(() -> !pull.isRefreshing());
    }

    private void watchSends(String id, int seconds) {
        watchSends(id, seconds, "");
    }

    private void watchSends(String id, int seconds, String file) {
        JsonObject voice = new JsonObject();
        voice.addProperty("file", file);
        voice.addProperty("voice_id", id);
        // Each voice is 600 later than the one before: the first gets 1700000000 and the third
        // 1700001200.
        voice.addProperty("time", 1700000000L + fromWatch.size() * 600);
        voice.addProperty("duration", seconds);
        fromWatch.add(voice);
    }

    private VoiceMailListAdapter adapter() {
        return (VoiceMailListAdapter) list.getAdapter();
    }

    private void showsRows(int count) {
        // The 100 ms of main looper time lets the new rows be laid out, so
        // findViewHolderForAdapterPosition finds them.
        Robo.waitFor(() -> adapter().getItemCount() == count);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private String duration(int position) {
        // The view holder is null, and this throws, if the row is not laid out.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.voice_mail_receive_item_duration)).getText().toString();
    }

    private void touch(int action) {
        // A touch at (5, 5) with down and event time 0 and no meta state.
        activity.findViewById(R.id.voice_mail_speak_btn).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
    }

    /** Holds the speak button for about the given time; the microphone writes what it hears. */
    private void record(long millis, byte[] heard) throws Exception {
        touch(MotionEvent.ACTION_DOWN);
        // The phone's clock keeps pace with the finger until the long press starts the recorder.
        Robo.waitFor(() -> {
            // Each poll moves the looper clock 10 ms, so the long-press timeout passes on the fake
            // clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Dialog popup = ShadowDialog.getLatestDialog();
            // The recording popup is the one dialog that has msg_dialog_label.
            return popup != null && popup.isShowing() && popup.findViewById(R.id.msg_dialog_label) != null;
        });
        // The recorder's current file gets the given bytes, which the upload check later compares
        // against.
        Files.write(Paths.get(AudioRecorderManager.getInstance(null).getCurrentFilePath()), heard);
        long end = System.currentTimeMillis() + millis;
        // Real time passes here because the screen judges the length of the recording; 0 ms is too
        // short.
        Robo.waitFor(() -> System.currentTimeMillis() > end);
        touch(MotionEvent.ACTION_UP);
    }

    private JsonArray voicesSeenBy(Store.User user) {
        // A fresh token is issued for the given user, so the result is what that user would see.
        return Kids.get("/message/voices?kid_id=" + kid.kid_id + "&access_token="
                + HostedKidsWatchApp.backend.store.issueToken(user)).getAsJsonArray("voices");
    }

    @Test
    public void aHeldRecordingIsUploadedAndSentWhileAShortOneIsRefused() throws Exception {
        kid = Kids.current("noah", "Lea", IMEI);
        open();
        showsRows(0);
        record(0, new byte[]{1});
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Too short", ((TextView) popup.findViewById(R.id.msg_dialog_label)).getText().toString());
        // The "Too short" popup must close within 1300 ms, and no row may be added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertFalse(popup.isShowing());
        assertEquals(0, adapter().getItemCount());

        byte[] heard = "#!AMR\n<voice>".getBytes("UTF-8");
        record(1200, heard);
        showsRows(1);
        // A sent voice is settled once its status is NORMAL.
        Robo.waitFor(() -> adapter().getItem(0).getStatus() == VoiceMailItem.NORMAL);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, row.findViewById(R.id.voice_mail_out_item).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.voice_mail_send_failed).getVisibility());
        // The backend lists the sent voice first, with the row's id and duration, and its "voice"
        // URL serves the recorded bytes.
        JsonObject sent = voicesSeenBy(Kids.parent).get(0).getAsJsonObject();
        assertEquals(adapter().getItem(0).getVoiceId(), sent.get("voice_id").getAsString());
        assertEquals(adapter().getItem(0).getDuration(), sent.get("duration").getAsInt());
        try (java.io.InputStream in = new java.net.URL(sent.get("voice").getAsString()).openStream()) {
            assertArrayEquals(heard, in.readAllBytes());
        }
    }

    @Test
    public void aLongPressLetGoBeforeTheRecorderIsReadyLeavesNoPopup() {
        kid = Kids.current("wes", "Eva", IMEI);
        open();
        // The file path before recording, so a change in it shows that the recorder has started.
        String idle = AudioRecorderManager.getInstance(null).getCurrentFilePath();
        touch(MotionEvent.ACTION_DOWN);
        // One task at a time until the long press starts the recorder; its ready message is still queued.
        Robo.waitFor(() -> {
            // Single tasks stop the looper right after the recorder starts, before its ready
            // message runs.
            shadowOf(Looper.getMainLooper()).runOneTask();
            return !idle.equals(AudioRecorderManager.getInstance(null).getCurrentFilePath());
        });
        // Letting go before that message runs must leave no popup showing after 1300 ms.
        touch(MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertFalse(popup != null && popup.isShowing());
    }

    private void tap(int position) {
        list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.voice_mail_receive_item_voice_layout).performClick();
    }

    @Test
    public void aVoiceNotOnThePhoneIsDownloadedPlayedAndMarkedRead() throws Exception {
        kid = Kids.current("olga", "Ben", IMEI);
        byte[] voice = "#!AMR\n<kid>".getBytes("UTF-8");
        watchSends("w1", 2, HostedKidsWatchApp.backend.store.addFile("audio/amr", voice)[0]);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The shadows of created players are collected; MediaInfo(2000, 0) gives every source 2000
        // ms of play and no preparation delay.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        open();
        showsRows(1);
        View dot = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.voice_mail_read_status);
        // The dot marks an unread voice.
        assertEquals(View.VISIBLE, dot.getVisibility());

        tap(0);
        Robo.waitFor(AudioPlayerManager::isPlaying);
        String path = adapter().getItem(0).getVoiceMailFile();
        // The voice was not on the phone, so playing it must first download the backend's bytes
        // into the row's file.
        assertArrayEquals(voice, Files.readAllBytes(Paths.get(path)));
        assertEquals(DataSource.toDataSource(path), players.get(0).getDataSource());
        // Playing marks it read both on screen and in the backend.
        Robo.waitFor(() -> dot.getVisibility() == View.GONE);
        assertFalse(voicesSeenBy(Kids.parent).get(0).getAsJsonObject().get("unread").getAsBoolean());
        // After the 2000 ms duration, playback has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(AudioPlayerManager.isPlaying());
        assertEquals(VoiceMailItem.NORMAL, adapter().getItem(0).getStatus());
    }

    @Test
    public void aVoiceWhoseFileCannotBeFetchedIsNotLeftDownloading() {
        kid = Kids.current("pia", "Max", IMEI);
        // This voice is added without a file to fetch, so a tap must end in DOWLOAD_ERROR rather
        // than stay downloading.
        watchSends("w1", 2);
        open();
        showsRows(1);
        tap(0);
        assertEquals(VoiceMailItem.DOWLOAD_ERROR, adapter().getItem(0).getStatus());
    }

    private void confirm(int button) {
        activity.findViewById(button).performClick();
        // The latest dialog is the delete confirmation the button opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_dlg_ok_btn).performClick();
    }

    @Test
    public void oneCheckedVoiceOrAllAreDeletedAfterConfirming() {
        kid = Kids.current("rosa", "Kim", IMEI);
        watchSends("w1", 1);
        watchSends("w2", 2);
        watchSends("w3", 3);
        open();
        showsRows(3);
        // A long press on the second row starts delete mode with that row checked.
        list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.voice_mail_receive_item_voice_layout).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.voice_mail_delete_layout).getVisibility());
        confirm(R.id.voice_mail_delete);
        showsRows(2);
        // w2 is gone, so w3 moved to position 1.
        assertEquals("w3", adapter().getItem(1).getVoiceId());
        assertEquals(2, voicesSeenBy(Kids.parent).size());

        confirm(R.id.voice_mail_delete_all);
        showsRows(0);
        assertEquals(0, voicesSeenBy(Kids.parent).size());
    }

    @Test
    public void deletingWithNoneCheckedSendsNothingAndARefusedDeleteSaysSo() {
        kid = Kids.current("sam", "Ida", IMEI);
        watchSends("w1", 1);
        watchSends("w2", 2);
        open();
        showsRows(2);
        View bubble = list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.voice_mail_receive_item_voice_layout);
        bubble.performLongClick();
        // The click after the long press unchecks the row, so none is checked and the backend
        // keeps both voices.
        bubble.performClick();
        confirm(R.id.voice_mail_delete);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, voicesSeenBy(Kids.parent).size());

        // Checks the row again.
        bubble.performClick();
        // With the kid's contacts cleared, the backend is expected to refuse the delete.
        kid.contacts.clear();
        confirm(R.id.voice_mail_delete);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog closes when the refused delete returns, and both rows stay.
        Robo.waitFor(() -> !progress.isShowing());
        assertEquals("The voice messages could not be deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(2, adapter().getItemCount());
    }

    private void menu(int row) {
        activity.findViewById(R.id.toolbar_setting).performClick();
        // Each menu row sits in the toolbar's popup window.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(row).performClick();
    }

    @Test
    public void broadcastAndSpeakerChoicesAreKeptForTheKidAndUsedForTheNextSendAndPlay() throws Exception {
        kid = Kids.current("tara", "Ola", IMEI);
        Store.User other = HostedKidsWatchApp.backend.store.addUser("uma", "password1", null, null);
        Store.Contact contact = new Store.Contact();
        contact.user_id = other.user_id;
        kid.contacts.add(contact);
        watchSends("w1", 2, HostedKidsWatchApp.backend.store.addFile("audio/amr", new byte[]{1})[0]);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        open();
        showsRows(1);
        // Sends to every contact, so the added contact "uma" must also see the new voice.
        menu(R.id.for_every_layout);
        // Speaker off puts audio into call mode, which the screen's destroy resets to normal.
        menu(R.id.turn_off_speaker_layout);
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        screen.pause().stop().destroy();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        // Reopening restores call mode, showing that the choice was kept for the kid.
        open();
        showsRows(1);
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        record(1200, new byte[]{2});
        showsRows(2);
        Robo.waitFor(() -> adapter().getItem(1).getStatus() == VoiceMailItem.NORMAL);
        // uma sees two voices: the watch's w1 and the new recording.
        assertEquals(2, voicesSeenBy(other).size());
        tap(0);
        Robo.waitFor(AudioPlayerManager::isPlaying);
        // With the speaker off, playback uses the voice call stream.
        assertEquals(AudioManager.STREAM_VOICE_CALL, players.get(0).getTheAudioStreamType());
    }

    @Test
    public void aVoiceTheKidSentJustBeforeOursComesWithTheNextPoll() throws Exception {
        kid = Kids.current("vera", "Ron", IMEI);
        open();
        showsRows(0);
        // w1 arrives after the first load, so the recording's send does not bring it; only the
        // next poll does.
        watchSends("w1", 3);
        record(1200, new byte[]{3});
        showsRows(1);
        Robo.waitFor(() -> adapter().getItem(0).getStatus() == VoiceMailItem.NORMAL);
        // 30 s of looper time reaches the next poll, which adds w1 after our own voice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        showsRows(2);
        assertEquals("w1", adapter().getItem(1).getVoiceId());
    }

    @Test
    public void theKidsVoicesShowNewestLastWithOlderOnesOnPullAndNewOnesWithThePoll() {
        kid = Kids.current("mia", "Tom", IMEI);
        // Twelve voices come with durations of 1 to 12 s, and the first page shows the newest ten.
        for (int i = 1; i <= 12; i++) {
            watchSends("w" + i, i);
        }
        open();
        showsRows(10);
        // The newest voice shows last: w12 at position 9 with "12 s".
        assertEquals("12 s", duration(9));

        // A pull loads the two older voices in front, so w1 moves to position 0.
        activity.onRefresh();
        showsRows(12);
        assertEquals("w1", adapter().getItem(0).getVoiceId());

        // Scrolling to the end lets the row the poll adds be laid out.
        list.scrollToPosition(11);
        watchSends("w13", 13);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        showsRows(13);
        assertEquals("13 s", duration(12));
    }
}
