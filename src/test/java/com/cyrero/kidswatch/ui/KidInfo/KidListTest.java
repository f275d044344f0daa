/*
 * Drives the kid list screen end to end against the hosted backend's in-memory store. Each test
 * seeds the store with a signed-in user, kids, contacts and watch reports, and opens the list
 * through kidList, which waits until both the adapter and the RecyclerView hold the expected
 * number of rows. The test then taps, long-presses or refreshes rows. It checks the intents the
 * list starts, the row views, the kid data that DataManager holds and what is left in the store.
 * The row, text, click and waiting helpers come from the static import of Kids.
 */
package com.cyrero.kidswatch.ui.KidInfo;

import static com.cyrero.kidswatch.ui.KidInfo.Kids.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;

import com.cyrero.kidswatch.HostedKidsWatchApp;
import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.Robo;
import com.cyrero.kidswatch.common.DataUti;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.ui.User.LoginActivity;
import com.cyrero.kidswatch.ui.map.MapActivity;
import com.cyrero.kidswatch.ui.update.UpdateActivity;
import com.cyrero.kidswatch.ui.update.UpdateDeviceBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class KidListTest {

    @Test
    public void theListShowsTheKidsRefreshesOnPullAndLogsOut() {
        Store.User anna = HostedKidsWatchApp.signIn("anna");
        Store.Kid dora = HostedKidsWatchApp.addKid(anna, "Dora", "860000000000011");
        // addFile returns an array; its first element becomes Dora's profile, so the portrait is a
        // file the backend can serve.
        dora.profile = HostedKidsWatchApp.backend.store.addFile("image/png", PNG)[0];
        // Registers Dora's watch under the same IMEI as the kid, so the list can show the watch's
        // location description as the row's address.
        watch("860000000000011", "1234", "Main Street 1");
        KidListActivity list = kidList(1);
        assertEquals("Dora", text(row(list, 0), R.id.individual_name));
        assertEquals("Main Street 1", text(row(list, 0), R.id.individual_current_address));
        // the portrait is fetched and kept on the device
        String url = HostedKidsWatchApp.backend.store.fileUrl(dora.profile);
        // Passes only once DataManager's first kid carries the store's URL for the portrait and
        // the file under that URL exists on the device.
        Robo.waitFor(() -> url.equals(DataManager.getInstance().getKidsData().get(0).profile_url)
                && DataUti.getKidPortraitFile(url).exists());

        // Emil is added to the store only after the list is shown, so he can appear only through
        // the refresh below.
        HostedKidsWatchApp.addKid(anna, "Emil", "860000000000012");
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipe_refresh_kid_info);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // Emil has no watch report, so the test checks only his name, not an address.
        Robo.waitFor(() -> list(list).getChildCount() == 2);
        assertEquals("Emil", text(row(list, 1), R.id.individual_name));
        // a kid without a portrait gets the default picture once it is loaded
        ImageView emilsPortrait = row(list, 1).findViewById(R.id.individual_image);
        // Emil has no profile file, so a drawable can only come from the default picture.
        Robo.waitFor(() -> emilsPortrait.getDrawable() != null);
        // The spinner colours are read through reflection from the layout's private progress
        // object; the first one must be the app's primary colour.
        int[] colours = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(swipe, "mProgress"), "getColorSchemeColors");
        assertEquals(ContextCompat.getColor(list, R.color.primary), colours[0]);

        // Logout is looked up in the activity window, not in a row.
        click(list.getWindow().getDecorView(), R.id.logout_system);
        Intent login = shadowOf(list).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // An empty token map means the sign-out reached the backend, not just the local screen.
        Robo.waitFor(() -> HostedKidsWatchApp.backend.store.tokens.isEmpty());
    }

    @Test
    public void aTapOpensTheKidsMapOrItsForcedUpdateForItsAdminOnly() {
        Store.User anna = HostedKidsWatchApp.signIn("anna");
        Store.Kid dora = HostedKidsWatchApp.addKid(anna, "Dora", "860000000000021");
        Store.Kid emil = HostedKidsWatchApp.addKid(anna, "Emil", "860000000000022");
        // Bert becomes Emil's admin, so anna is only a contact of Emil, while Dora keeps her.
        emil.admin = member(emil, "bert", "2", "5550111").user_id;
        watch("860000000000021", "1", "Park");
        watch("860000000000022", "1", "School");
        KidListActivity list = kidList(2);
        // Waits for the second kid's location so that a tap on Emil's row has its data loaded.
        Robo.waitFor(() -> DataManager.getInstance().getKidsData().get(1).location != null);

        // both watches need new firmware (what the version check reports); only Dora's admin is anna
        KidsWatchApp.insertNeedUpdateDataList(new UpdateDeviceBean(dora.kid_id, "0"));
        // Both kids are marked with version "0", so only the admin check can route the two taps
        // differently.
        KidsWatchApp.insertNeedUpdateDataList(new UpdateDeviceBean(emil.kid_id, "0"));
        row(list, 0).findViewById(R.id.individual_info_container).performClick();
        Intent update = shadowOf(list).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        // The UpdateActivity intent carries the parcelable UpdateDeviceBean under
        // "NEED_FORCE_UPDATE", and it is Dora's.
        assertEquals(dora.kid_id, ((UpdateDeviceBean) update.getParcelableExtra("NEED_FORCE_UPDATE")).kid_id);

        row(list, 1).findViewById(R.id.individual_info_container).performClick();
        // Emil also needs an update, but anna is not his admin, so the tap opens the map and makes
        // Emil the current kid.
        assertEquals(MapActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals(emil.kid_id, DataManager.getInstance().getCurrentKidId());
    }

    @Test
    public void anAdminDeletesAKidAfterConfirmingAndTheRowGoes() {
        Store.User anna = HostedKidsWatchApp.signIn("anna");
        Store.Kid dora = HostedKidsWatchApp.addKid(anna, "Dora", "860000000000031");
        // Only Emil gets a watch report; Dora has none, so she can still be deleted.
        HostedKidsWatchApp.addKid(anna, "Emil", "860000000000032");
        watch("860000000000032", "1", "School");
        KidListActivity list = kidList(2);

        deleteRow(list, 0);
        Robo.waitFor(() -> list(list).getChildCount() == 1);
        // Checks the store as well as the rows: the kid is deleted on the backend, not just
        // hidden.
        assertFalse(HostedKidsWatchApp.backend.store.kids.containsKey(dora.kid_id));
        assertEquals("Emil", text(row(list, 0), R.id.individual_name));
        // the next tap opens the kid again
        Robo.waitFor(() -> DataManager.getInstance().getKidsData().get(0).location != null);
        row(list, 0).findViewById(R.id.individual_info_container).performClick();
        assertEquals(MapActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteModeMarksOneRowAndOnlyTheAdminMayDelete() {
        Store.User anna = HostedKidsWatchApp.signIn("anna");
        Store.Kid dora = HostedKidsWatchApp.addKid(anna, "Dora", "860000000000041");
        Store.Kid emil = HostedKidsWatchApp.addKid(anna, "Emil", "860000000000042");
        emil.admin = member(emil, "bert", "2", "5550111").user_id;
        KidListActivity list = kidList(2);

        // a tap on another row leaves delete mode: no row keeps its delete control
        row(list, 0).findViewById(R.id.individual_info_container).performLongClick();
        Robo.waitFor(() -> true);
        // The long press turns on delete mode, which shows the first row's delete control.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.delete_individual_kid_container).getVisibility());
        row(list, 1).findViewById(R.id.individual_info_container).performClick();
        // Advancing the main looper by 100 ms lets any delayed hiding of the control run before
        // visibility is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.delete_individual_kid_container).getVisibility());
        // The tap that ends delete mode starts no activity, so it does not open Emil's map.
        assertNull(shadowOf(list).getNextStartedActivity());

        deleteRow(list, 1);
        // Bert, not anna, is Emil's admin, so the delete is refused with a toast; the store and
        // both rows stay as they were.
        waitForToast(R.string.can_not_delete_kid);
        assertTrue(HostedKidsWatchApp.backend.store.kids.containsKey(emil.kid_id));
        assertEquals(2, list(list).getChildCount());
    }

    @Test
    public void theConfirmDeletesTheMarkedKidEvenIfTheListChangedMeanwhile() {
        Store.User anna = HostedKidsWatchApp.signIn("anna");
        Store.Kid dora = HostedKidsWatchApp.addKid(anna, "Dora", "860000000000051");
        Store.Kid emil = HostedKidsWatchApp.addKid(anna, "Emil", "860000000000052");
        KidListActivity list = kidList(2);
        row(list, 0).findViewById(R.id.individual_info_container).performLongClick();
        Robo.waitFor(() -> true);
        // Marks Dora, the first row, and opens the confirm dialog for her.
        click(row(list, 0), R.id.delete_individual_kid_container);
        Dialog confirm = ShadowDialog.getLatestDialog();

        // Dora is deleted on another phone and the list is refreshed while the dialog is open
        HostedKidsWatchApp.backend.store.kids.remove(dora.kid_id);
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipe_refresh_kid_info);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // Waits until the refresh has dropped Dora from both the adapter and the views, so index 0
        // is now Emil.
        Robo.waitFor(() -> list(list).getAdapter().getItemCount() == 1 && list(list).getChildCount() == 1);
        confirm.findViewById(R.id.delete).performClick();
        View progress = list.findViewById(R.id.kid_list_waiting_progress);
        Robo.waitFor(() -> progress.getVisibility() == View.GONE);
        // After the confirm, Emil still exists, so the dialog acted on the kid marked earlier, not
        // on whichever row now sits at index 0.
        assertTrue(HostedKidsWatchApp.backend.store.kids.containsKey(emil.kid_id));
    }

    /**
     * Uses the same index for the long press and for the delete control, then confirms through the
     * latest dialog.
     */
    private static void deleteRow(KidListActivity list, int index) {
        row(list, index).findViewById(R.id.individual_info_container).performLongClick();
        Robo.waitFor(() -> true);
        click(row(list, index), R.id.delete_individual_kid_container);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.delete).performClick();
    }
}
