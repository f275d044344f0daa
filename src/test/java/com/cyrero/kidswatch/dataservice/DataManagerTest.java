/*
 * Tests DataManager against the backend that HostedKidsWatchApp starts. A refresh the server
 * refuses must not leave later refreshes stuck. A kid row's local portrait and phone must outlive
 * clearing and reloading the kids. Removing a kid listed before the current one must leave the
 * current kid id unchanged.
 */
package com.cyrero.kidswatch.dataservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.cyrero.kidswatch.HostedKidsWatchApp;
import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.Robo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    private final DataManager data = DataManager.getInstance();

    @Test
    public void aRefusedRefreshDoesNotBlockTheNextOne() {
        HostedKidsWatchApp.addKid(HostedKidsWatchApp.signIn("ella"), "Finn", "860000000000003");
        String token = KidsWatchApp.getInstance().getAccessToken();
        // This refresh goes out with a token other than the one signIn issued, so the backend is
        // expected to refuse it; the real token is put back right after.
        KidsWatchApp.getInstance().setAccessToken("expired");
        data.updateKidData(false);
        KidsWatchApp.getInstance().setAccessToken(token);
        // Each poll asks again, since the refused request may still be in flight; the test passes
        // only once some retry completes and DataManager reports initialized.
        Robo.waitFor(() -> {
            data.updateKidData(false);
            return data.isInitialized();
        });
        assertEquals("Finn", data.getKidsData().get(0).nickname);
    }

    @Test
    public void theLocalPortraitAndPhoneOfAKidRowSurviveARefresh() {
        Store.User user = HostedKidsWatchApp.signIn("gina");
        Store.Kid kid = HostedKidsWatchApp.addKid(user, "Hugo", "860000000000004");
        data.updateKidData(false);
        Robo.waitFor(data::isInitialized);
        ContentValues portrait = new ContentValues();
        portrait.put("local_profile", "/files/hugo.png");
        KidsWatchApp app = KidsWatchApp.getInstance();
        app.getContentResolver().update(KidWatchDataContract.KidEntry.CONTENT_URI, portrait,
                "kid.server_id = ? AND user_id = ? ", new String[]{kid.kid_id, user.user_id});
        data.addLocalPortrait(kid.kid_id, "/files/hugo.png");

        // Clearing and refreshing rebuilds the kid rows from the server's answer; the asserts
        // check that the portrait set locally and the admin's phone from addKid come through that
        // rebuild.
        data.clearKidsData(true);
        data.updateKidData(false);
        Robo.waitFor(data::isInitialized);
        Cursor row = app.getContentResolver().query(
                KidWatchDataContract.KidEntry.buildKidWithKidAndUserIdFromServer(user.user_id, kid.kid_id), null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("/files/hugo.png", row.getString(row.getColumnIndex("local_profile")));
        assertEquals(user.phone, row.getString(row.getColumnIndex("phone")));
        row.close();
    }

    @Test
    public void removingAKidBeforeTheCurrentOneKeepsTheCurrentKid() {
        Store.User user = HostedKidsWatchApp.signIn("ivan");
        Store.Kid first = HostedKidsWatchApp.addKid(user, "Anna", "860000000000005");
        Store.Kid current = HostedKidsWatchApp.addKid(user, "Bert", "860000000000006");
        HostedKidsWatchApp.addKid(user, "Cleo", "860000000000007");
        HostedKidsWatchApp.makeCurrent(current);
        assertEquals(current.kid_id, data.getCurrentKidId());

        // The kid added before the current one is removed; rmData must report success and the
        // current kid id must still be the same kid's.
        assertTrue(data.rmData(KidsWatchApp.getInstance(), first.kid_id));
        assertEquals(current.kid_id, data.getCurrentKidId());
    }
}
