/*
 * Helpers that act as a user on the login screens under Robolectric. open builds an activity and
 * runs it through setup, type fills a field, click presses a view and then runs the main looper,
 * and logIn chains these three. The waiting helpers go on only once a toast or the reactivate
 * dialog is present. uploadTokenAndOpenKidList runs the registration service the login screen
 * queued and checks the handoff to the kid list, so it must follow a completed login.
 */
package com.cyrero.kidswatch.ui.User;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.Robo;
import com.cyrero.kidswatch.gcm.GcmRegisterService;
import com.cyrero.kidswatch.ui.KidInfo.KidListActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What a user does on the screens of this area, in tests. */
final class Screens {

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() drives the activity through create, start, resume and visible, so its views are
        // ready to find.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the activity the given one started last. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // This takes the intent off the queue of started activities; if none was started,
        // getComponent throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Running the main looper lets posted work such as callbacks and toasts happen before the
        // caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static LoginActivity logIn(String name, String password) {
        LoginActivity login = open(LoginActivity.class, new Intent());
        type(login, R.id.input_login_account, name);
        type(login, R.id.input_login_password, password);
        click(login, R.id.login_login_btn);
        return login;
    }

    /** The question a login of a deleted account asks, once it is shown. */
    static AlertDialog reactivateQuestion() {
        // The message text is compared so that any other dialog, such as a progress dialog, does
        // not count as the question.
        Robo.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && RuntimeEnvironment.getApplication().getString(R.string.reactivate_account_message).equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void waitForToast(String text) {
        // Only the latest toast is compared; an earlier toast with this text does not satisfy the
        // wait.
        Robo.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Runs the token upload the login screen started, as the host would; the kid list opens. */
    static void uploadTokenAndOpenKidList(LoginActivity login) {
        Intent upload = shadowOf(login).getNextStartedService();
        // Started services are read in order, and others are skipped; the loop fails with an
        // exception if the registration service was never started.
        while (!GcmRegisterService.class.getName().equals(upload.getComponent().getClassName())) {
            upload = shadowOf(login).getNextStartedService();
        }
        // Robolectric does not run started services itself, so the service is created and given
        // one command, with flags 0 and start id 1.
        Robolectric.buildService(GcmRegisterService.class, upload).create().startCommand(0, 1);
        // The login screen finishes once the kid list is opened.
        Robo.waitFor(login::isFinishing);
        assertEquals(KidListActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
