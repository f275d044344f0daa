/*
 * Tests FamilyActivity, the family numbers screen, against the hosted test backend: row 0 shows
 * the watch's emergency number and each later position n shows slot "Number n", filled or free.
 * open seeds the store with the kid's admin, a second account, a contact with only a phone number,
 * and watch JSON whose features and config drive the emergency row, then starts the activity and
 * waits for row 3. Tests act through clicks, dialogs, toasts and synthetic touch events, and check
 * both the rows and the store's Kid object, which they also change directly between steps. Editors
 * open as fragments on the back stack, so a count of 0 means no editor is open.
 */
package com.cyrero.kidswatch.ui.FamilyNumbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cyrero.kidswatch.HostedKidsWatchApp;
import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.Robo;
import com.cyrero.kidswatch.dataservice.WatchSettingManager;
import com.cyrero.kidswatch.ui.KidInfo.QRCodeActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.Store;

/**
 * A screen 800dp tall lays out enough rows at once for row(4) and the other positions used here to
 * have view holders.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class FamilyNumbersTest {

    private final KidsWatchApp app = (KidsWatchApp) RuntimeEnvironment.getApplication();
    private Store.User anna, bob;
    private Store.Kid kid;
    private ActivityController<FamilyActivity> controller;
    private FamilyActivity activity;
    private RecyclerView list;

    @Before
    public void resetManager() throws Exception {
        // FamilyNumbersManager keeps a static sFamilyNumMan instance; nulling it keeps cached
        // numbers from one test out of the next.
        java.lang.reflect.Field manager = FamilyNumbersManager.class.getDeclaredField("sFamilyNumMan");
        manager.setAccessible(true);
        manager.set(null, null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** Anna's kid: anna (admin), bob (an account, father), carol's number (grandpa), free slots. */
    private void open(boolean asAdmin, String watch) {
        Store store = HostedKidsWatchApp.backend.store;
        // With asAdmin the signed-in user creates the kid and is its admin; otherwise the
        // signed-in user is the second account, and the admin is created in the store with phone
        // 5550100, which the member test tries to reuse.
        if (asAdmin) {
            anna = HostedKidsWatchApp.signIn("anna");
            bob = store.addUser("bob", "password1", "", "");
        } else {
            bob = HostedKidsWatchApp.signIn("bob");
            anna = store.addUser("anna", "password1", "", "5550100");
        }
        // The admin shows as row 1 ("Number 1 Mother" in the first test), so the two contacts
        // added next become rows 2 and 3.
        kid = HostedKidsWatchApp.addKid(anna, "Mia", "imei1");
        kid.contacts.add(contact(bob.user_id, "bob", "5550101", "2"));
        kid.contacts.add(contact("", "", "5550102", "3"));
        // This JSON is read as the watch's features and config; "{}" gives no emergency editing.
        store.setWatch("imei1", JsonParser.parseString(watch).getAsJsonObject());
        HostedKidsWatchApp.makeCurrent(kid);
        controller = Robolectric.buildActivity(FamilyActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.family_numbers_list);
        // Row 3, the last seeded contact, has a holder only once the list has loaded.
        Robo.waitFor(() -> row(3) != null);
    }

    private static Store.Contact contact(String userId, String name, String phone, String relationship) {
        Store.Contact c = new Store.Contact();
        c.user_id = userId;
        c.username = name;
        c.phone = phone;
        c.relationship = relationship;
        return c;
    }

    /**
     * Returns null for a position without a view holder, such as one not yet loaded or off screen;
     * the row(3) != null wait relies on this.
     */
    private View row(int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /**
     * The row must be laid out; otherwise row returns null and this throws NullPointerException.
     */
    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private boolean shown(int position, int id) {
        return row(position).findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listShowsAdminMembersFreeSlotsAndEmergencyNumberCachedFor30Seconds() {
        open(true, "{\"config\":{\"emergency_number\":\"112\"}}");
        Robo.waitFor(() -> text(0, R.id.emergency_item_number).equals("112"));
        // The adapter holds 12 items: the emergency row plus eleven slots, whether filled or free.
        assertEquals(12, list.getAdapter().getItemCount());
        assertEquals("Number 1 Mother", text(1, R.id.family_numbers_identity_tv));
        assertEquals("anna", text(1, R.id.family_member_name_tv));
        assertEquals("Administrator", text(1, R.id.family_member_action_tv));
        assertEquals("bob", text(2, R.id.family_member_name_tv));
        assertEquals("5550102", text(3, R.id.family_member_number_tv));
        // A contact without an account shows the action icon.
        assertTrue(shown(3, R.id.iv_action_invite));
        // A free slot's label has nothing after the number.
        assertEquals("Number 4 ", text(4, R.id.family_numbers_identity_tv));
        assertTrue(shown(4, R.id.iv_editable));

        // Changes the store behind the screen; a pause and resume 100 ms later still shows the old
        // number because the list is cached, and only onRefresh reloads it.
        kid.contacts.get(2).phone = "5550109";
        controller.pause().resume();
        idle(100);
        assertEquals("5550102", text(3, R.id.family_member_number_tv));
        ((FamilyActivityFragment) activity.getSupportFragmentManager().findFragmentById(R.id.family_number_fragment)).onRefresh();
        Robo.waitFor(() -> text(3, R.id.family_member_number_tv).equals("5550109"));
    }

    @Test
    public void adminFillsAFreeSlotWithAnUnusedRelationship() {
        open(true, "{}");
        edit(4);
        // A free slot cannot be handed the admin role, so the transfer button is hidden.
        assertFalse(shown(R.id.family_edit_transfer_btn));
        // Identity index i is saved as relationship i+1: index 1 is relationship "2", already held
        // by the second account, so the save is refused; index 3 below saves as "4".
        identity(1);
        // Typed with a space; the store gets "5550104", so the space is removed before saving.
        phone().setText("555 0104");
        save();
        Robo.waitFor(() -> "This relationship is already in the list".equals(ShadowToast.getTextOfLatestToast()));
        identity(3);
        save();
        Robo.waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("5550104", kid.contacts.get(3).phone);
        assertEquals("4", kid.contacts.get(3).relationship);
        Robo.waitFor(() -> text(4, R.id.family_numbers_identity_tv).equals("Number 4 Grandma"));
        assertEquals("5550104", text(4, R.id.family_member_number_tv));
        // A successful save also closes the editor.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void memberEditsOnlyTheirOwnRowAndARefusedNumberIsNotKept() {
        open(false, "{\"features\":[\"edit_emergency\"]}");
        // For a member, tapping the admin's row or the emergency row opens no editor, even though
        // the watch allows emergency editing.
        row(1).performClick();
        row(0).performClick();
        idle(200);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        edit(2);
        // 5550100 is the admin's account phone, so this number is refused.
        phone().setText("5550100");
        save();
        Robo.waitFor(() -> "This phone number is already used".equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.toolbar_back).performClick();
        idle(200);
        edit(2);
        // Reopening shows the stored number: the refused text was not kept.
        assertEquals("5550101", phone().getText().toString());
        phone().setText("5550109");
        save();
        Robo.waitFor(() -> "5550109".equals(kid.contacts.get(1).phone));
        // Saving a member's own number leaves its relationship as it was.
        assertEquals("2", kid.contacts.get(1).relationship);
    }

    @Test
    public void adminDeletesFromTheListAndFromTheEditor() {
        open(true, "{}");
        // On a number-only row the action icon deletes the contact once the dialog is confirmed,
        // and the slot becomes free.
        row(3).findViewById(R.id.iv_action_invite).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_dlg_ok_btn).performClick();
        Robo.waitFor(() -> kid.contacts.size() == 2);
        Robo.waitFor(() -> text(3, R.id.family_member_number_tv).isEmpty());

        edit(2);
        activity.findViewById(R.id.family_edit_delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_dlg_ok_btn).performClick();
        Robo.waitFor(() -> kid.contacts.size() == 1);
        // A successful delete from the editor also closes it.
        Robo.waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertEquals("", text(2, R.id.family_member_name_tv));
    }

    @Test
    public void transferAdminPutsTheMemberFirstAndARefusalKeepsTheEditor() {
        open(true, "{}");
        edit(2);
        // With the store already naming the second account as admin, the transfer is refused with
        // a toast and the editor stays open, leaving one back stack entry.
        kid.admin = bob.user_id;
        activity.findViewById(R.id.family_edit_transfer_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_dlg_ok_btn).performClick();
        Robo.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        idle(200);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        // With the admin restored, the same transfer succeeds and closes the editor.
        kid.admin = anna.user_id;
        activity.findViewById(R.id.family_edit_transfer_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_dlg_ok_btn).performClick();
        Robo.waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertEquals(bob.user_id, kid.admin);
        // The new admin also moves to the first contact place, and the rows follow: new admin in
        // row 1, old admin in row 2.
        assertEquals("bob", kid.contacts.get(0).username);
        Robo.waitFor(() -> text(1, R.id.family_member_name_tv).equals("bob"));
        assertEquals("Administrator", text(1, R.id.family_member_action_tv));
        assertEquals("anna", text(2, R.id.family_member_name_tv));
        // The signed-in user is no longer admin, and the number-only row shows no action icon.
        assertFalse(shown(3, R.id.iv_action_invite));
    }

    @Test
    public void dragSwapsTwoNeighbours() {
        open(true, "{}");
        // Dragging row 2 one row down swaps it with row 3, in the store as well as on screen.
        drag(2, 1);
        Robo.waitFor(() -> "bob".equals(kid.contacts.get(2).username));
        assertEquals("5550102", kid.contacts.get(1).phone);
        Robo.waitFor(() -> text(3, R.id.family_member_name_tv).equals("bob"));
        assertEquals("5550102", text(2, R.id.family_member_number_tv));
    }

    @Test
    public void dragAcrossRowsMovesAndADropBackSendsNothing() {
        open(true, "{}");
        // Moves one row down and back again, then lets go on the start row; next comes a long
        // press released in place, and neither changes the order.
        drag(2, 1, 0);
        drag(3);

        // Moves down past the number-only row into the free slot at row 4; the store then has the
        // second account at index 3 and an empty phone at index 2, the place it left.
        drag(2, 1, 2);
        Robo.waitFor(() -> kid.contacts.size() > 3 && "bob".equals(kid.contacts.get(3).username));
        assertEquals("5550102", kid.contacts.get(1).phone);
        assertEquals("", kid.contacts.get(2).phone);
        Robo.waitFor(() -> text(4, R.id.family_member_name_tv).equals("bob"));
        assertEquals("5550102", text(2, R.id.family_member_number_tv));
        for (int position : new int[]{1, 2, 4}) {
            assertFalse(shown(position, R.id.iv_editable));
        }
    }

    @Test
    public void adminSavesTheEmergencyNumber() {
        open(true, "{\"features\":[\"edit_emergency\"],\"config\":{\"emergency_number\":\"112\"}}");
        Robo.waitFor(() -> text(0, R.id.emergency_item_number).equals("112"));
        row(0).performClick();
        idle(200);
        EditText number = activity.findViewById(R.id.emergency_edit_value);
        assertEquals("112", number.getText().toString());
        // Two digits is below the minimum, so the save is refused at once, without waiting on the
        // backend.
        number.setText("12");
        save();
        assertEquals("The emergency number has 3 to 12 digits, or is empty", ShadowToast.getTextOfLatestToast());
        number.setText("911");
        save();
        Robo.waitFor(() -> text(0, R.id.emergency_item_number).equals("911"));
        // The saved number is kept in the kid's config.
        assertEquals("911", kid.config.get("emergency_number").getAsString());
        assertEquals("The emergency number is saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emergencyEditFollowsTheWatchFeaturesAndAFailedSaveKeepsTheOldNumber() {
        open(true, "{\"features\":[\"edit_emergency\",\"emergency_3_digits\"],\"config\":{\"emergency_number\":\"112\"}}");
        Robo.waitFor(() -> text(0, R.id.emergency_item_number).equals("112"));
        assertTrue(shown(0, R.id.iv_editable));
        row(0).performClick();
        idle(200);
        EditText number = activity.findViewById(R.id.emergency_edit_value);
        // With emergency_3_digits the field keeps only three of the five digits typed.
        number.setText("91234");
        assertEquals("912", number.getText().toString());
        // With the kid gone from the store the save fails, and the manager's config keeps the old
        // number.
        HostedKidsWatchApp.backend.store.kids.remove(kid.kid_id);
        save();
        Robo.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("112", WatchSettingManager.getInstance().getWatchConfig().getEmergencyNumber());

        HostedKidsWatchApp.backend.store.kids.put(kid.kid_id, kid);
        activity.findViewById(R.id.toolbar_back).performClick();
        // Watch JSON without features: after the reload the emergency row loses its edit icon and
        // a tap opens no editor.
        HostedKidsWatchApp.backend.store.setWatch("imei1", new JsonObject());
        controller.pause().resume();
        Robo.waitFor(() -> !WatchSettingManager.getInstance().getWatchConfig().getEditEmergencyPermission());
        idle(100);
        assertFalse(shown(0, R.id.iv_editable));
        row(0).performClick();
        idle(200);
        // null because no emergency editor was created.
        assertNull(activity.findViewById(R.id.emergency_edit_value));
    }

    @Test
    public void inviteFromAFreeSlotOpensTheKidsQrCode() {
        open(true, "{}");
        // A free slot's action icon starts QRCodeActivity for this kid.
        row(4).findViewById(R.id.iv_action_invite).performClick();
        Intent invite = shadowOf(activity).getNextStartedActivity();
        assertEquals(QRCodeActivity.class.getName(), invite.getComponent().getClassName());
        assertEquals(kid.kid_id, invite.getStringExtra("kidId"));
        assertEquals("Mia", invite.getStringExtra("kidName"));
    }

    private void idle(long ms) {
        // Advances the main looper's clock by ms, running the tasks and animations due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps a member row and waits for the editor to show it. */
    private void edit(int position) {
        row(position).performClick();
        idle(200);
    }

    /** Picks the identity at this index of the editor's identity list. */
    private void identity(int index) {
        // Opens the identity dialog, gives it 100 ms of looper time to show, then taps the item's
        // name.
        activity.findViewById(R.id.family_edit_identity_tv).performClick();
        idle(100);
        RecyclerView identities = ShadowDialog.getLatestDialog().findViewById(R.id.identity_list);
        identities.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.identity_item_name).performClick();
    }

    private EditText phone() {
        return activity.findViewById(R.id.family_edit_number_value_et);
    }

    private void save() {
        // The toolbar text serves as the editors' save button.
        activity.findViewById(R.id.toolbar_text).performClick();
    }

    /** Long-presses a row, drags it to each given offset in rows in turn, and lets it go. */
    private void drag(int position, int... offsets) {
        // The row is pressed at its centre and held for 1 s of looper time so the long press
        // starts the drag. Each target overshoots a row centre by a fifth of a row in the
        // direction of travel: with height 100 and offsets 1, 0 the targets are y+120, then y−20.
        // The release point is y plus height times the last offset, without overshoot; with no
        // offsets it is y itself.
        View start = row(position);
        float x = start.getWidth() / 2f, y = start.getTop() + start.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        idle(1000);
        touch(down, MotionEvent.ACTION_MOVE, x, y);
        int at = 0;
        for (int offset : offsets) {
            float to = y + start.getHeight() * (offset + 0.2f * Math.signum(offset - at));
            touch(down, MotionEvent.ACTION_MOVE, x, to);
            idle(100);
            at = offset;
        }
        touch(down, MotionEvent.ACTION_UP, x, y + start.getHeight() * at);
        idle(1000);
    }

    private void touch(long down, int action, float x, float y) {
        // Every event carries the same down time, so the list sees one gesture; recycle returns
        // the event to the pool after dispatch.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }
}
