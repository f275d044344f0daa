/*
 * Tests AddNewKidActivity, the flow that adds or joins a kid through the watch, identity, kid info
 * and finishing fragments, using the helpers imported from Kids to start activities, find
 * fragments, click, read text and wait for toasts. addFlow, confirm, next, type and identity are
 * static helpers that each wrap one step. The tests cover binding a new watch by IMEI and code,
 * joining an existing kid by scanning an invite QR code, refusing an invite older than an hour,
 * and a second flow after an abandoned first one. Each test checks the outcome in the hosted
 * backend's store.
 */
package com.cyrero.kidswatch.ui.KidInfo;

import static com.cyrero.kidswatch.ui.KidInfo.Kids.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.cyrero.kidswatch.HostedKidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.Robo;
import com.cyrero.kidswatch.dataservice.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class AddKidTest {

    static AddNewKidActivity addFlow() {
        // Starts with extras request "add" and admin true; the flow is usable once its first step,
        // AddWatchFragment, exists.
        Intent add = new Intent(RuntimeEnvironment.getApplication(), AddNewKidActivity.class)
                .putExtra("request", "add").putExtra("admin", true);
        AddNewKidActivity flow = start(AddNewKidActivity.class, add);
        Robo.waitFor(() -> fragment(flow, AddWatchFragment.class) != null);
        return flow;
    }

    /** Types into the step's one field and confirms; the step then shows the given text. */
    static void confirm(AddNewKidActivity flow, String typed, int shows) {
        // The watch step uses one input field for both the IMEI and the code; input_imei_desc
        // shows which it now asks for, so the expected text marks the step reached.
        View step = fragment(flow, AddWatchFragment.class);
        ((EditText) step.findViewById(R.id.input_phone_number_et)).setText(typed);
        click(step, R.id.confirm_button);
        String expected = flow.getString(shows);
        Robo.waitFor(() -> expected.equals(text(step, R.id.input_imei_desc)));
    }

    static void next(AddNewKidActivity flow, Class<?> nextStep) {
        // next_step lives in the activity's window, not in the fragment.
        click(flow.getWindow().getDecorView(), R.id.next_step);
        Robo.waitFor(() -> fragment(flow, nextStep) != null);
    }

    static void type(View step, int id, String text) {
        ((EditText) step.findViewById(id)).setText(text);
    }

    /** Picks an identity in the identity dialog, by its place in the list. */
    static void identity(View step, int index) {
        click(step, R.id.identity_tv);
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.identity_list);
        // Waits until the dialog's list has a row at index before tapping it.
        Robo.waitFor(() -> rows.getChildCount() > index);
        rows.getChildAt(index).findViewById(R.id.identity_item_name).performClick();
        Robo.waitFor(() -> true);
    }

    @Test
    public void aNewWatchIsBoundByItsCodeAndTheKidAdded() {
        Store.User anna = HostedKidsWatchApp.signIn("anna");
        Store.User bert = HostedKidsWatchApp.backend.store.addUser("bert", "password1", "", "5550111");
        // This IMEI is already bound to another user's kid, so typing it is refused with
        // imei_has_bind.
        HostedKidsWatchApp.addKid(bert, "Dora", "860000000000061");
        // Registers both watches with the codes typed for them later; the second one's is 4321.
        watch("860000000000061", "1111", null);
        watch("860000000000062", "4321", null);
        KidListActivity list = kidList(0);
        // The add button is in a dialog that appears once DataManager is initialized.
        Robo.waitFor(() -> DataManager.getInstance().isInitialized() && ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.add).performClick();
        // The intent the list started is used to start the flow.
        AddNewKidActivity flow = start(AddNewKidActivity.class, shadowOf(list).getNextStartedActivity());

        View watch = fragment(flow, AddWatchFragment.class);
        type(watch, R.id.input_phone_number_et, "860000000000061");
        click(watch, R.id.confirm_button);
        waitForToast(R.string.imei_has_bind);
        // A free IMEI moves the step on to the code prompt; the matching code then confirms it.
        confirm(flow, "860000000000062", R.string.input_help_for_g_signal);
        confirm(flow, "4321", R.string.random_code_correct);
        next(flow, AddIdentityFragment.class);
        // The default identity is kept and saved as relationship "1".
        type(fragment(flow, AddIdentityFragment.class), R.id.input_phone_number_et, "5550123");
        next(flow, AddKidInfoFragment.class);
        View info = fragment(flow, AddKidInfoFragment.class);
        type(info, R.id.input_name, "Finn");
        type(info, R.id.input_watch_number, "5550177");
        click(info, R.id.kid_gender_selector);
        ShadowDialog.getLatestDialog().findViewById(R.id.male_selector).performClick();
        next(flow, AddKidFinishingStepFragment.class);
        click(flow.getWindow().getDecorView(), R.id.finish);

        waitForToast(R.string.add_kid_succeed);
        assertTrue(flow.isFinishing());
        Store.Kid finn = null;
        // The new kid is found by the IMEI it was bound with.
        for (Store.Kid kid : HostedKidsWatchApp.backend.store.kids.values()) {
            finn = "860000000000062".equals(kid.watch_imei) ? kid : finn;
        }
        assertEquals("Finn", finn.nickname);
        assertEquals("Male", finn.gender);
        assertEquals("5550177", finn.watch_number);
        // The signed-in user who added the kid becomes its admin.
        assertEquals(anna.user_id, finn.admin);
        assertEquals("5550123", finn.contacts.get(0).phone);
        assertEquals("1", finn.contacts.get(0).relationship);
        assertEquals("1", finn.config.get("ring").getAsString());
    }

    @Test
    public void anotherUserScansTheInviteAndJoinsTheKid() {
        Store.User anna = HostedKidsWatchApp.signIn("anna");
        Store.Kid dora = HostedKidsWatchApp.addKid(anna, "Dora", "860000000000071");
        dora.watch_number = "5550199";
        // QRCodeActivity draws the kid's invite; its bitmap is fed to the scanner below.
        QRCodeActivity invite = start(QRCodeActivity.class, new Intent(RuntimeEnvironment.getApplication(), QRCodeActivity.class)
                .putExtra("kidId", dora.kid_id).putExtra("kidName", "Dora"));
        Bitmap code = ((BitmapDrawable) ((ImageView) invite.findViewById(R.id.qr_code_image)).getDrawable()).getBitmap();

        Store.User bert = HostedKidsWatchApp.signIn("bert");
        bert.phone = "5550222";
        AddNewKidActivity flow = addFlow();
        // The scan button starts the capture activity; its intent is started by hand here.
        click(fragment(flow, AddWatchFragment.class), R.id.scan_qr_btn);
        Intent scan = shadowOf(flow).getNextStartedActivity();
        PortraitCaptureActivity camera = start(PortraitCaptureActivity.class, scan);
        // onPreviewFrame returns true when the frame's code is read.
        assertTrue(camera.onPreviewFrame(frame(code), code.getWidth(), code.getHeight()));
        // The capture's result code and intent go back to the flow, as the system would deliver
        // them.
        shadowOf(flow).receiveResult(scan, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        // A valid invite skips the watch steps and goes straight to the identity step.
        Robo.waitFor(() -> fragment(flow, AddIdentityFragment.class) != null);

        View identity = fragment(flow, AddIdentityFragment.class);
        type(identity, R.id.input_phone_number_et, "5550222");
        click(flow.getWindow().getDecorView(), R.id.next_step);
        waitForToast(R.string.relationship_exist); // Dora has a mother
        // Index 1 is father, saved as relationship "2".
        identity(identity, 1);
        assertEquals(flow.getString(R.string.father), text(identity, R.id.identity_tv));
        next(flow, AddKidInfoFragment.class);
        // Joining keeps the kid's existing name in the info step.
        assertEquals("Dora", text(fragment(flow, AddKidInfoFragment.class), R.id.input_name));
        next(flow, AddKidFinishingStepFragment.class);
        click(flow.getWindow().getDecorView(), R.id.finish);

        waitForToast(R.string.add_kid_succeed);
        Store.Contact joined = HostedKidsWatchApp.backend.store.contactOf(dora, bert.user_id);
        assertEquals("2", joined.relationship);
        assertEquals("5550222", joined.phone);
    }

    @Test
    public void anInviteOlderThanAnHourIsRefused() throws Exception {
        Store.User anna = HostedKidsWatchApp.signIn("anna");
        Store.Kid dora = HostedKidsWatchApp.addKid(anna, "Dora", "860000000000081");
        HostedKidsWatchApp.signIn("bert");
        AddNewKidActivity flow = addFlow();
        click(fragment(flow, AddWatchFragment.class), R.id.scan_qr_btn);
        Intent scan = shadowOf(flow).getNextStartedActivity();
        // The invite's time is 3601 s before now, one second past the hour.
        String old = QRCodeActivity.makeInviteCode(dora.kid_id, System.currentTimeMillis() / 1000 - 3601);
        // The raw code is delivered directly as the capture result, without the camera.
        shadowOf(flow).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("QRCodeRaw", old));
        waitForToast(R.string.bar_code_expired);
        // After the refusal the waiting indicator is hidden.
        assertEquals(View.GONE, fragment(flow, AddWatchFragment.class).findViewById(R.id.add_watch_waiting).getVisibility());

        // With no watch bound, next is refused with watch_imei_empty, and the kid keeps its one
        // contact.
        click(flow.getWindow().getDecorView(), R.id.next_step);
        waitForToast(R.string.watch_imei_empty);
        assertEquals(1, dora.contacts.size());
    }

    @Test
    public void aLaterAddFlowStartsAfreshAndShowsWhatItHolds() throws Exception {
        Store.User bert = HostedKidsWatchApp.backend.store.addUser("bert", "password1", "", "5550111");
        Store.Kid dora = HostedKidsWatchApp.addKid(bert, "Dora", "860000000000091");
        HostedKidsWatchApp.signIn("anna");
        watch("860000000000092", "1", null);

        // anna scans Dora's invite, tries identity photos and gives up
        AddNewKidActivity first = addFlow();
        click(fragment(first, AddWatchFragment.class), R.id.scan_qr_btn);
        shadowOf(first).receiveResult(shadowOf(first).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("QRCodeRaw", QRCodeActivity.makeInviteCode(dora.kid_id, System.currentTimeMillis() / 1000)));
        Robo.waitFor(() -> fragment(first, AddIdentityFragment.class) != null);
        View identity = fragment(first, AddIdentityFragment.class);
        View bottom = first.findViewById(R.id.add_new_kid_bottom_container);
        // Picking a picture opens the crop view and hides the bottom buttons.
        pickPicture(first, identity, R.id.identity_image);
        assertEquals(View.GONE, bottom.getVisibility());
        first.onBackPressed(); // leaves the crop
        assertEquals(View.GONE, identity.findViewById(R.id.crop_view).getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.toolbar_text).getVisibility());
        // With portrait storage off, saving the crop shows no waiting progress; with it on, the
        // upload completes and one file reaches the store.
        portraitStorage(false);
        pickPicture(first, identity, R.id.identity_image);
        click(first.getWindow().getDecorView(), R.id.toolbar_text);
        assertEquals(View.GONE, first.findViewById(R.id.add_kid_waiting_progress).getVisibility());
        portraitStorage(true);
        pickPicture(first, identity, R.id.identity_image);
        click(first.getWindow().getDecorView(), R.id.toolbar_text);
        Robo.waitFor(() -> first.findViewById(R.id.add_kid_waiting_progress).getVisibility() == View.GONE);
        assertEquals(1, HostedKidsWatchApp.backend.store.files.size());
        // The first flow ends here without adding anything.
        first.finish();

        // a new watch: the identity picture follows the identity, Dora's numbers don't count
        AddNewKidActivity flow = addFlow();
        confirm(flow, "860000000000092", R.string.input_help_for_g_signal);
        confirm(flow, "1", R.string.random_code_correct);
        next(flow, AddIdentityFragment.class);
        // Index 1 picks father, and the picture follows as identity_father.
        identity(fragment(flow, AddIdentityFragment.class), 1);
        ImageView picture = fragment(flow, AddIdentityFragment.class).findViewById(R.id.identity_image);
        assertEquals(R.drawable.identity_father, shadowOf(picture.getDrawable()).getCreatedFromResId());
        type(fragment(flow, AddIdentityFragment.class), R.id.input_phone_number_et, "5550111");
        // back to the watch and on again: the step shows the identity and phone that will be sent
        click(flow.getWindow().getDecorView(), R.id.go_back);
        Robo.waitFor(() -> fragment(flow, AddWatchFragment.class) != null);
        confirm(flow, "860000000000092", R.string.input_help_for_g_signal);
        confirm(flow, "1", R.string.random_code_correct);
        next(flow, AddIdentityFragment.class);
        assertEquals(flow.getString(R.string.father), text(fragment(flow, AddIdentityFragment.class), R.id.identity_tv));
        assertEquals("5550111", text(fragment(flow, AddIdentityFragment.class), R.id.input_phone_number_et));
        next(flow, AddKidInfoFragment.class);
    }
}
