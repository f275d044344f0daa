/*
 * Tests InformationActivity's list of watch messages, served by the hosted test backend.
 * watchTells builds informs i1 to iN, each a minute later than the one before, and open stores
 * them as the watch's report for IMEI and starts the activity. Tests read the list through its
 * view holders and the backend through onServer, which calls its inform endpoints with a freshly
 * issued token for Kids.parent. They cover paging, newest-first order, marking as read, and
 * deleting with the backend up and down.
 */
package com.cyrero.kidswatch.ui.Information;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cyrero.kidswatch.HostedKidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.Robo;
import com.cyrero.kidswatch.ui.VoiceMail.Kids;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class InformationTest {

    private static final String IMEI = "860000000000802";
    private final JsonArray fromWatch = new JsonArray();
    private Store.Kid kid;
    private InformationActivity activity;
    private RecyclerView list;

    private void watchTells(int count) {
        for (int i = 1; i <= count; i++) {
            JsonObject inform = new JsonObject();
            inform.addProperty("inform_id", "i" + i);
            inform.addProperty("type", "fence");
            inform.addProperty("title", "Title " + i);
            inform.addProperty("text", "Text " + i);
            // The time grows by 60 s per index, so the highest index is the newest and is listed
            // first.
            inform.addProperty("time", 1700000000L + i * 60);
            fromWatch.add(inform);
        }
    }

    private void open() {
        JsonObject report = new JsonObject();
        report.add("informs", fromWatch);
        HostedKidsWatchApp.backend.store.setWatch(IMEI, report);
        activity = Robolectric.buildActivity(InformationActivity.class).setup().get();
        list = activity.findViewById(R.id.information_list);
    }

    private void showsRows(int count) {
        // Once the count matches, 100 ms of looper time lets the new rows be laid out before row()
        // reads them.
        Robo.waitFor(() -> list.getAdapter().getItemCount() == count);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private View row(int position) {
        // Throws NullPointerException for a position that is not laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private JsonObject onServer(String path) {
        // A new token is issued for Kids.parent on every call.
        return Kids.get(path + "?kid_id=" + kid.kid_id + "&access_token="
                + HostedKidsWatchApp.backend.store.issueToken(Kids.parent));
    }

    @Test
    public void aDeleteThatCannotReachTheServerCanBeTriedAgain() {
        kid = Kids.current("xena", "Ugo", IMEI);
        watchTells(2);
        open();
        showsRows(2);
        // With the backend stopped, every request below fails.
        HostedKidsWatchApp.backend.stop();
        row(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View delete = activity.findViewById(R.id.toolbar_delete);
        delete.performClick();
        // Waiting for the button to be enabled shows the failed delete left it usable for another
        // try.
        Robo.waitFor(delete::isEnabled);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // A long press shows each row's own delete control.
        row(1).performLongClick();
        row(1).findViewById(R.id.information_item_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_dlg_ok_btn).performClick();
        // After the failed delete the control is hidden again and both messages remain.
        Robo.waitFor(() -> row(1).findViewById(R.id.information_item_delete).getVisibility() == View.GONE);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void theKidsMessagesAreListedPageByPageOpenedAsReadAndDeleted() {
        kid = Kids.current("wil", "Zoe", IMEI);
        watchTells(12);
        open();
        // The first page holds 10 of the 12 informs.
        showsRows(10);
        assertEquals("Title 12", text(row(0), R.id.information_item_title));

        // Scrolling to the last loaded row loads the next page, the remaining 2.
        list.smoothScrollToPosition(9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        showsRows(12);

        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // An unread row shows the status mark.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.information_item_status).getVisibility());
        row(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Text 12", text(activity.getWindow().getDecorView(), R.id.fragment_information_message));
        assertEquals("Title 12", text(activity.getWindow().getDecorView(), R.id.toolbar_title));
        // Opening a message marks it read on the backend: unread falls from 12 to 11.
        Robo.waitFor(() -> onServer("/inform/unread").get("unread").getAsInt() == 11);

        // Deleting from the message view returns to the list titled "Messages" with 11 rows, and
        // the backend's newest inform is now i11.
        activity.findViewById(R.id.toolbar_delete).performClick();
        showsRows(11);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Messages", text(activity.getWindow().getDecorView(), R.id.toolbar_title));
        assertEquals("i11", onServer("/inform/list").getAsJsonArray("informs").get(0).getAsJsonObject().get("inform_id").getAsString());
        assertEquals("Title 11", text(row(0), R.id.information_item_title));
    }
}
