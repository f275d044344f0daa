/*
 * Tests the kid profile, which AddNewKidActivity shows when a kid's portrait is tapped in the
 * list. Before each test, anna signs in, Dora is added with a watch number, and the profile is
 * opened. Edits go through AddKidInfoFragment's view and its dialogs. Saving is a click on the
 * toolbar text; with a newly picked picture, the first click crops and uploads it and a second
 * click sends the profile. The tests check the store's Dora record, the activity's own fields,
 * toasts and the state of the progress view and the Save control.
 */
package com.cyrero.kidswatch.ui.KidInfo;

import static com.cyrero.kidswatch.ui.KidInfo.Kids.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.cyrero.kidswatch.HostedKidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.Robo;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class KidProfileTest {

    private Store.Kid dora;
    private AddNewKidActivity profile;

    @Before
    public void anAdminOpensAKidsProfile() {
        Store.User anna = HostedKidsWatchApp.signIn("anna");
        dora = HostedKidsWatchApp.addKid(anna, "Dora", "860000000000051");
        // Dora gets a watch number before the list is opened, so the profile is loaded with it.
        dora.watch_number = "5550199";
        profile = profile(kidList(1), 0);
    }

    /**
     * Looked up again on every call, because fragment returns null unless the info step is
     * resumed.
     */
    private View form() {
        return fragment(profile, AddKidInfoFragment.class);
    }

    /**
     * The toolbar text acts as the Save control.
     */
    private void save() {
        click(profile.getWindow().getDecorView(), R.id.toolbar_text);
    }

    @Test
    public void theAdminChangesNameHeightAndBirthdayAndSaves() {
        assertEquals("Dora", text(form(), R.id.input_name));
        ((EditText) form().findViewById(R.id.input_name)).setText("Dorothea");
        click(form(), R.id.kid_height_selector);
        Dialog height = ShadowDialog.getLatestDialog();
        ((EditText) height.findViewById(R.id.select_height)).setText("120");
        // The OK button is looked up under the dialog's content view.
        click(height.findViewById(android.R.id.content), R.id.height_ok);
        click(form(), R.id.kid_birth_selector);
        DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
        birthday.updateDate(2015, Calendar.MAY, 1);
        // The date is set on the picker before its positive button confirms it.
        birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        save();

        waitForToast(R.string.update_kid_succeed);
        // A successful save closes the profile.
        assertTrue(profile.isFinishing());
        assertEquals("Dorothea", dora.nickname);
        assertEquals(120, dora.height);
        Calendar saved = Calendar.getInstance();
        // The birthday is stored in seconds, so it is multiplied by 1000 before it goes into the
        // Calendar; only the year and month are compared.
        saved.setTimeInMillis(dora.birthday * 1000);
        assertEquals(2015, saved.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, saved.get(Calendar.MONTH));
    }

    @Test
    public void theHeightUnitIsKeptAndAFailedSaveCanBeTriedAgain() {
        click(form(), R.id.kid_height_selector);
        Dialog height = ShadowDialog.getLatestDialog();
        ((Spinner) height.findViewById(R.id.unit_selector)).setSelection(1);
        Robo.waitFor(() -> true);
        ((EditText) height.findViewById(R.id.select_height)).setText("50");
        click(height.findViewById(android.R.id.content), R.id.height_ok);
        // Entering 50 in the second unit leaves 127 in kidHeight, so the height is converted
        // before it is kept.
        assertEquals(127, profile.kidHeight);
        click(form(), R.id.kid_height_selector);
        Robo.waitFor(() -> true);
        // Reopening the height dialog shows the second unit still selected.
        assertEquals(1, ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.unit_selector)).getSelectedItemPosition());
        ShadowDialog.getLatestDialog().dismiss();

        // the kid went away meanwhile: its settings can't be read, and Save comes back
        HostedKidsWatchApp.backend.store.kids.clear();
        save();
        View save = profile.findViewById(R.id.toolbar_text);
        // After the failed save, Save is enabled again and the waiting progress is hidden, so the
        // user can try again.
        Robo.waitFor(() -> save.isEnabled() && profile.findViewById(R.id.add_kid_waiting_progress).getVisibility() == View.GONE);
    }

    @Test
    public void aPickedPictureIsCroppedUploadedAndSavedAsThePortrait() {
        pickPicture(profile, form(), R.id.add_kid_kid_portrait);
        // A picked picture first shows the crop view.
        assertEquals(View.VISIBLE, form().findViewById(R.id.crop_view).getVisibility());

        save(); // crops
        // The first save crops and uploads, and kidPortraitId holds the id of the uploaded file.
        Robo.waitFor(() -> HostedKidsWatchApp.backend.store.files.containsKey(profile.kidPortraitId));
        assertEquals(View.GONE, form().findViewById(R.id.crop_view).getVisibility());
        save(); // sends
        waitForToast(R.string.update_kid_succeed);
        // The second save stores the uploaded file as Dora's portrait.
        assertEquals(profile.kidPortraitId, dora.profile);
    }

    @Test
    public void aPictureThatCanNotBeKeptLeavesTheProfileUsable() throws Exception {
        // Replaces the portrait folder with a plain file, so writing the cropped picture fails.
        portraitStorage(false);
        pickPicture(profile, form(), R.id.add_kid_kid_portrait);
        save();
        assertEquals(View.GONE, form().findViewById(R.id.crop_view).getVisibility());
        assertTrue(profile.findViewById(R.id.toolbar_text).isEnabled());
        assertEquals(View.GONE, profile.findViewById(R.id.add_kid_waiting_progress).getVisibility());
        // After the failure, the crop view is closed, Save is usable, the progress is hidden and
        // nothing is uploaded.
        assertTrue(HostedKidsWatchApp.backend.store.files.isEmpty());
    }

    @Test
    public void anAdminShowsTheKidsInviteCode() throws Exception {
        click(form(), R.id.qr_code_button);
        Intent show = shadowOf(profile).getNextStartedActivity();
        // Starts the QR screen from the same intent that the button started.
        QRCodeActivity qr = start(QRCodeActivity.class, show);
        assertEquals("Dora", text(qr.getWindow().getDecorView(), R.id.qr_code_kid_name));
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qr_code_image)).getDrawable()).getBitmap();
        // frame turns the bitmap into black and white luminance bytes, so ZXing can decode the
        // code with no camera.
        Result read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                frame(code), code.getWidth(), code.getHeight(), 0, 0, code.getWidth(), code.getHeight(), false))));
        // The code's text is Base64 of UTF-8 JSON.
        JSONObject invite = new JSONObject(new String(Base64.decode(read.getText(), Base64.DEFAULT), "UTF-8"));
        assertEquals(dora.kid_id, invite.getString("kid_id"));
        // The invite's time is in seconds and must be within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - invite.getLong("time")) < 60);
    }
}
