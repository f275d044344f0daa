/*
 * Checks the watch settings pages that WatchPowerModeActivity shows: power mode and mute time.
 * open starts the activity with the page's label as an extra, then waits for two fragments on the
 * back stack before any view is read. Each change is saved through MapKit.saved with the expected
 * success message and then read back from the kid's config. The config keeps times in seconds, and
 * minutes turns them into minutes of the day.
 */
package com.cyrero.kidswatch.ui.map;

import static com.cyrero.kidswatch.ui.map.MapKit.kid;
import static com.cyrero.kidswatch.ui.map.MapKit.row;
import static com.cyrero.kidswatch.ui.map.MapKit.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyrero.kidswatch.HostedKidsWatchApp;
import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.Robo;
import com.cyrero.kidswatch.ui.map.MuteTime.MuteTimeListItemViewHolder;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class WatchSettingsTest {

    /** The settings page with this label, as the map opens it, once the watch's config is in. */
    private static WatchPowerModeActivity open(int label) {
        Intent intent = new Intent(KidsWatchApp.getInstance(), WatchPowerModeActivity.class)
                .putExtra("Setting Fragment", KidsWatchApp.getInstance().getString(label));
        WatchPowerModeActivity screen = Robolectric.buildActivity(WatchPowerModeActivity.class, intent).setup().get();
        // Tests read the page's views only after this point, so a change in how many fragments the
        // page pushes must be matched here.
        Robo.waitFor(() -> screen.getSupportFragmentManager().getBackStackEntryCount() == 2);
        return screen;
    }

    /** Taps a time field and picks a time in the picker it opens. */
    private static void pick(View field, int hour, int minute) {
        field.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's time is set directly and confirmed with its positive button, which reports
        // the time to the field as a user's choice would.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Minutes after midnight UTC of a time the config keeps in seconds. */
    private static long minutes(JsonArray times, int index) {
        // For example, 27000 % 86400 / 60 = 450 minutes, which is 07:30. The remainder drops whole
        // days, so a full timestamp still reads as a time of day.
        return times.get(index).getAsLong() % 86400 / 60;
    }

    @Test
    public void powerModeSavesTheIntervalLocationModeAndSleepTimes() {
        Store.Kid dora = kid("Dora", "860000000000101", "{}");
        HostedKidsWatchApp.makeCurrent(dora);
        WatchPowerModeActivity screen = open(R.string.save_power);
        screen.findViewById(R.id.save_power_fifteen_minutes_rb).performClick();
        screen.findViewById(R.id.save_power_accurate_tv).performClick();
        saved(R.string.setwatchconfig_succeed, () -> screen.findViewById(R.id.toolbar_text).performClick());
        // 900 seconds is the fifteen-minute interval picked above.
        assertEquals(900, dora.config.get("period").getAsInt());
        assertEquals("accurate", dora.config.get("loc_mode").getAsString());
        // No sleep time was set or picked: none is sent.
        assertEquals(0, dora.config.getAsJsonArray("sleep_time").size());

        // Sleep times are picked only after the hibernation switch is turned on.
        screen.findViewById(R.id.save_power_hibernation_switch_tv).performClick();
        pick(screen.findViewById(R.id.save_power_start_time_et), 22, 30);
        pick(screen.findViewById(R.id.save_power_end_time_et), 6, 45);
        saved(R.string.setwatchconfig_succeed, () -> screen.findViewById(R.id.toolbar_text).performClick());
        assertTrue(dora.config.get("sleep").getAsBoolean());
        // 22:30 is 1350 minutes and 06:45 is 405. The start is element 0 and the end is element 1.
        assertEquals(22 * 60 + 30, minutes(dora.config.getAsJsonArray("sleep_time"), 0));
        assertEquals(6 * 60 + 45, minutes(dora.config.getAsJsonArray("sleep_time"), 1));
    }

    @Test
    public void muteTimeSwitchesAndPeriodsAreSavedInTheWatchConfig() {
        // Three periods are set already: 07:30-08:00 on, 12:00-13:00 off, 14:00-15:00 on.
        Store.Kid dora = kid("Dora", "860000000000101", "{\"config\":{\"mute_time\":"
                + "[[1,27000,28800],[0,43200,46800],[1,50400,54000]]}}");
        HostedKidsWatchApp.makeCurrent(dora);
        WatchPowerModeActivity screen = open(R.string.mute_time);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.mute_time_list);
        MuteTimeListItemViewHolder first = (MuteTimeListItemViewHolder) row(list, 0);
        assertEquals("07:30", first.mMuteTimeStarttime.getText().toString());
        assertEquals("08:00", first.mMuteTimeEndtime.getText().toString());

        // Each switch saves on its own click, with no separate save step.
        saved(R.string.setwatchconfig_succeed, () -> screen.findViewById(R.id.set_watch_mute_on_off).performClick());
        assertTrue(dora.config.get("mute").getAsBoolean());
        saved(R.string.setwatchconfig_succeed, () -> screen.findViewById(R.id.set_watch_vibrate_on_off).performClick());
        assertTrue(dora.config.get("vibrate").getAsBoolean());

        screen.findViewById(R.id.add_mute_time).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        pick(add.findViewById(R.id.add_mute_time_item_starttime), 18, 0);
        pick(add.findViewById(R.id.add_mute_time_item_endtime), 19, 30);
        add.findViewById(R.id.add_mute_time_item_on_off).performClick();
        saved(R.string.setwatchconfig_succeed, () -> add.findViewById(R.id.add_mute_time_ok).performClick());
        // The new period is appended as the fourth entry, at index 3, with flag 1 from the toggle.
        JsonArray added = dora.config.getAsJsonArray("mute_time").get(3).getAsJsonArray();
        assertEquals(1, added.get(0).getAsInt());
        assertEquals(18 * 60, minutes(added, 1));
        assertEquals(19 * 60 + 30, minutes(added, 2));
        screen.findViewById(R.id.add_mute_time).performClick();
        // With four periods stored, the add button refuses a fifth, and the toast names the limit
        // of 4.
        assertEquals(screen.getString(R.string.max_mute_time, 4), ShadowToast.getTextOfLatestToast());

        // Changing a row's time saves at once. 12:15 is 735 minutes and replaces row 1's 12:00
        // start.
        saved(R.string.setwatchconfig_succeed, () -> pick(((MuteTimeListItemViewHolder) row(list, 1)).mMuteTimeStarttime, 12, 15));
        assertEquals(12 * 60 + 15, minutes(dora.config.getAsJsonArray("mute_time").get(1).getAsJsonArray(), 1));
        // Tapping row 1's status flips its flag from 0 to 1.
        saved(R.string.setwatchconfig_succeed, () -> ((MuteTimeListItemViewHolder) row(list, 1)).mMuteTimeStatus.performClick());
        assertEquals(1, dora.config.getAsJsonArray("mute_time").get(1).getAsJsonArray().get(0).getAsInt());

        ((MuteTimeListItemViewHolder) row(list, 0)).mMuteTimeDelete.performClick();
        // Deleting goes through the confirm dialog. Afterwards three periods remain, and the
        // former row 1 moves to index 0.
        saved(R.string.delete_mute_time_succeed, () -> ShadowDialog.getLatestDialog().findViewById(R.id.delete_dlg_ok_btn).performClick());
        assertEquals(3, dora.config.getAsJsonArray("mute_time").size());
        assertEquals(12 * 60 + 15, minutes(dora.config.getAsJsonArray("mute_time").get(0).getAsJsonArray(), 1));

        // A toggle switched on in a dialog closed without saving does not carry over to the next one.
        screen.findViewById(R.id.add_mute_time).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.add_mute_time_item_on_off).performClick();
        ShadowDialog.getLatestDialog().cancel();
        screen.findViewById(R.id.add_mute_time).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        pick(again.findViewById(R.id.add_mute_time_item_starttime), 20, 0);
        pick(again.findViewById(R.id.add_mute_time_item_endtime), 21, 0);
        saved(R.string.setwatchconfig_succeed, () -> again.findViewById(R.id.add_mute_time_ok).performClick());
        // The list is back to four after the delete, so this period sits at index 3, and its flag
        // stays 0.
        assertEquals(0, dora.config.getAsJsonArray("mute_time").get(3).getAsJsonArray().get(0).getAsInt());
    }
}
