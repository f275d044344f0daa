package com.cyrero.kidswatch.ui.KidInfo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cyrero.kidswatch.HostedKidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.Robo;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import backend.Store;

/** What the kids tests share: the user's grants, starting screens, reading rows and toasts. */
class Kids {

    /** A small picture file, as a camera or the server keeps it. */
    static final byte[] PNG = png();

    private static byte[] png() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** A watch the service knows, with its binding code and where it is. */
    static void watch(String imei, String vcode, String place) {
        JsonObject report = new JsonObject();
        report.addProperty("vcode", vcode);
        if (place != null) {
            report.add("location", new JsonParser().parse("[52.5, 13.4]"));
            report.addProperty("location_desc", place);
        }
        HostedKidsWatchApp.backend.store.setWatch(imei, report);
    }

    /** A user of the backend (not signed in on the device) who is a contact of the kid. */
    static Store.User member(Store.Kid kid, String name, String relationship, String phone) {
        Store.User user = HostedKidsWatchApp.backend.store.addUser(name, "password1", name + "@example.com", phone);
        Store.Contact contact = new Store.Contact();
        contact.user_id = user.user_id;
        contact.username = name;
        contact.phone = phone;
        contact.relationship = relationship;
        kid.contacts.add(contact);
        return user;
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        grant();
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Robo.waitFor(() -> true);
        return activity;
    }

    /** The kid list once it shows the given number of rows. */
    static KidListActivity kidList(int rows) {
        KidListActivity list = start(KidListActivity.class, new Intent(RuntimeEnvironment.getApplication(), KidListActivity.class));
        Robo.waitFor(() -> list(list).getAdapter().getItemCount() == rows && list(list).getChildCount() == rows);
        return list;
    }

    /** The kid's profile as a tap on its portrait in the list opens it. */
    static AddNewKidActivity profile(KidListActivity list, int index) {
        click(row(list, index), R.id.individual_image);
        Robo.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        AddNewKidActivity profile = start(AddNewKidActivity.class, shadowOf(list).getNextStartedActivity());
        Robo.waitFor(() -> fragment(profile, AddKidInfoFragment.class) != null);
        return profile;
    }

    /** The view of the add flow's step that is shown (steps are tagged with their class name). */
    static View fragment(AddNewKidActivity activity, Class<?> step) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(step.getSimpleName());
        return f == null || !f.isResumed() ? null : f.getView();
    }

    /** The plain luminance frame a camera would hand the scanner for this picture. */
    static byte[] frame(Bitmap picture) {
        int w = picture.getWidth(), h = picture.getHeight();
        int[] pixels = new int[w * h];
        picture.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] frame = new byte[w * h];
        for (int i = 0; i < pixels.length; i++) {
            frame[i] = (byte) ((pixels[i] & 0xff) > 127 ? 255 : 0);
        }
        return frame;
    }

    /** Picks a picture from the gallery for the portrait view of a step, as the user does. */
    static void pickPicture(AddNewKidActivity activity, View step, int portrait) {
        try {
            File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.png");
            Files.write(picture.toPath(), PNG);
            click(step, portrait);
            click(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.open_gallery);
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A full device: the portrait folder can't be written (a file stands in its place), or again can. */
    static void portraitStorage(boolean usable) throws IOException {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("portrait");
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        dir.delete();
        if (usable) {
            dir.mkdirs();
        } else {
            dir.createNewFile();
        }
    }

    static RecyclerView list(Activity a) {
        return a.findViewById(R.id.kids_list);
    }

    static View row(Activity a, int index) {
        return list(a).getChildAt(index);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        Robo.waitFor(() -> true);
    }

    static void waitForToast(int stringId) {
        String expected = RuntimeEnvironment.getApplication().getString(stringId);
        Robo.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }
}
