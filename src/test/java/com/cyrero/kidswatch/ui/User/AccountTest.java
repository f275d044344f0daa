/*
 * Robolectric tests of the account life cycle against the hosted backend: registering with privacy
 * consent and an email link, a taken or refused name, recovering a forgotten password by email or
 * by phone code, and deleting the account. Screens are opened and driven through the Screens
 * helpers. Each activity is built on its own, so results are handed back by hand with
 * receiveResult, as the task stack would otherwise do. The backend's mailbox keeps the codes and
 * passwords it sends, keyed by address or phone number, and the tests read them back to type them
 * in.
 */
package com.cyrero.kidswatch.ui.User;

import static com.cyrero.kidswatch.ui.User.Screens.click;
import static com.cyrero.kidswatch.ui.User.Screens.follow;
import static com.cyrero.kidswatch.ui.User.Screens.logIn;
import static com.cyrero.kidswatch.ui.User.Screens.open;
import static com.cyrero.kidswatch.ui.User.Screens.reactivateQuestion;
import static com.cyrero.kidswatch.ui.User.Screens.type;
import static com.cyrero.kidswatch.ui.User.Screens.uploadTokenAndOpenKidList;
import static com.cyrero.kidswatch.ui.User.Screens.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyrero.kidswatch.HostedKidsWatchApp;
import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.Robo;
import com.cyrero.kidswatch.ui.Settings.SettingsActivity;
import com.example.commondataprivacy.dataPrivacy.DataPrivacyActivity;
import com.example.commondataprivacy.deleteAccount.DeleteAccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private final KidsWatchApp app = (KidsWatchApp) RuntimeEnvironment.getApplication();
    /**
     * The store the test server answers from, so users added here are seen by the app's requests
     * and the tests can assert on what the server saved.
     */
    private final Store store = HostedKidsWatchApp.backend.store;

    /**
     * Fills the first registration step with a name, a matching password pair and the agreement
     * box ticked, then presses next. What happens next depends on the backend's answer, so callers
     * do their own waiting.
     */
    private RegisterActivity registerStepOne(String name) {
        RegisterActivity register = open(RegisterActivity.class, new Intent(app, RegisterActivity.class));
        type(register, R.id.register_account_et, name);
        type(register, R.id.register_password_et, "password1");
        type(register, R.id.register_confirm_et, "password1");
        ((CheckBox) register.findViewById(R.id.register_account_agree_check)).setChecked(true);
        click(register, R.id.register_next_btn);
        return register;
    }

    @Test
    public void registeringAgreesToPrivacyChecksTheNameLinksAnEmailAndLogsIn() {
        LoginActivity login = open(LoginActivity.class, new Intent());
        click(login, R.id.login_register_btn);
        // The register button first starts the privacy consent page for a result, before any
        // registration screen.
        ShadowActivity.IntentForResult consent = shadowOf(login).getNextStartedActivityForResult();
        DataPrivacyActivity privacy = open(DataPrivacyActivity.class, consent.intent);
        // Agreeing before the linked text is opened leaves the page open. The clickable span at
        // the start of the second paragraph must be tapped before agree finishes the page.
        click(privacy, R.id.agree_tv);
        assertFalse(privacy.isFinishing());
        TextView box = privacy.findViewById(R.id.data_privacy_two_tv);
        ((Spanned) box.getText()).getSpans(0, 5, ClickableSpan.class)[0].onClick(box);
        click(privacy, R.id.agree_tv);
        assertTrue(privacy.isFinishing());
        // Handing the consent result to login makes it start RegisterActivity for a result, which
        // is checked next.
        shadowOf(login).receiveResult(consent.intent, shadowOf(privacy).getResultCode(), null);

        ShadowActivity.IntentForResult registration = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(RegisterActivity.class.getName(), registration.intent.getComponent().getClassName());
        RegisterActivity register = registerStepOne("newuser");
        // The email-link step appears in the same activity once the name is accepted.
        Robo.waitFor(() -> register.findViewById(R.id.link_input_email) != null);
        type(register, R.id.link_input_email, "new@example.com");
        click(register, R.id.link_input_email_send_code);
        Robo.waitFor(() -> store.mailbox.containsKey("new@example.com"));
        String code = store.mailbox.get("new@example.com");
        // A code with an extra digit is refused with invalid_code; the correct code then finishes
        // the activity and the store links the email to the new user.
        type(register, R.id.link_input_email_code, code + "0");
        click(register, R.id.register_next_btn);
        waitForToast(app.getString(R.string.invalid_code));
        type(register, R.id.link_input_email_code, code);
        click(register, R.id.register_next_btn);
        Robo.waitFor(register::isFinishing);
        assertEquals("new@example.com", store.userByName("newuser").email);

        // Returning the registration result to login makes the new user the default account.
        shadowOf(login).receiveResult(registration.intent, shadowOf(register).getResultCode(), null);
        assertEquals("newuser", app.getDefaultAccount().name);
        uploadTokenAndOpenKidList(login);
    }

    @Test
    public void registrationStaysOnTheFirstStepWhenTheNameIsTakenOrTheCheckIsRefused() {
        // The name is taken before registration, so step one shows account_used in its hint and
        // the email step never appears.
        store.addUser("anna", "password1", "", "");
        RegisterActivity taken = registerStepOne("anna");
        Robo.waitFor(() -> app.getString(R.string.account_used).equals(
                ((TextView) taken.findViewById(R.id.register_account_hint_tv)).getText().toString()));
        assertNull(taken.findViewById(R.id.link_input_email));

        // Every GET /user/info now fails with UNAUTHORIZED. Step one must then show server_error
        // formatted with that status and stay on the first step.
        HostedKidsWatchApp.backend.route("GET", "/user/info", request -> {
            throw new BackendServer.ApiError(BackendServer.UNAUTHORIZED, "access_token");
        });
        RegisterActivity refused = registerStepOne("bert");
        waitForToast(app.getString(R.string.server_error, BackendServer.UNAUTHORIZED));
        assertNull(refused.findViewById(R.id.link_input_email));
    }

    private Dialog finishedDialog() {
        // Waits for a latest dialog that has an ok button, so any earlier dialog without one is
        // not taken.
        Robo.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.ok_button) != null);
        return ShadowDialog.getLatestDialog();
    }

    private void backAtTheLoginScreen(RetrievePasswordActivity retrieve) {
        // The ok button must start LoginActivity with FLAG_ACTIVITY_CLEAR_TOP set, so the screens
        // above the login are cleared.
        finishedDialog().findViewById(R.id.ok_button).performClick();
        Intent login = shadowOf(retrieve).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertNotEquals(0, login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void aPasswordForgottenIsMailedAndTheNextLoginAsksToChangeIt() {
        Store.User anna = store.addUser("anna", "password1", "anna@example.com", "");
        LoginActivity start = open(LoginActivity.class, new Intent());
        click(start, R.id.login_problem_btn);
        RetrievePasswordActivity retrieve = follow(start, RetrievePasswordActivity.class);
        click(retrieve, R.id.forgot_select_email);
        type(retrieve, R.id.forgot_input_info_email_account, "anna");
        type(retrieve, R.id.forgot_input_info_email_email, "bert@example.com");
        click(retrieve, R.id.forgot_input_info_email_send);
        // An address that does not belong to the account is refused with username_email_not_match.
        waitForToast(app.getString(R.string.username_email_not_match));

        type(retrieve, R.id.forgot_input_info_email_email, "anna@example.com");
        click(retrieve, R.id.forgot_input_info_email_send);
        backAtTheLoginScreen(retrieve);
        // The mailed text is the new password itself: the stored password equals the mailbox
        // entry, and logging in with it asks the user to change it.
        assertEquals(store.mailbox.get("anna@example.com"), anna.password);

        logIn("anna", anna.password);
        waitForToast(app.getString(R.string.reset_password_notice));
    }

    @Test
    public void aPasswordForgottenIsSetAgainWithACodeSentToThePhone() {
        Store.User anna = store.addUser("anna", "password1", "", "5550100");
        // A screen closed while its code is sent starts no countdown there.
        ActivityController<RetrievePasswordActivity> left = Robolectric.buildActivity(RetrievePasswordActivity.class, new Intent()).setup();
        click(left.get(), R.id.forgot_select_phone);
        type(left.get(), R.id.forgot_input_info_phone_account, "anna");
        type(left.get(), R.id.forgot_input_info_phone_phone, "5550100");
        left.get().findViewById(R.id.forgot_input_info_phone_send_code).performClick();
        // The activity is destroyed right after the send. Removing the mailbox entry both waits
        // for the send to reach the backend and clears it, so the later containsKey wait only sees
        // the second screen's code.
        left.pause().stop().destroy();
        Robo.waitFor(() -> store.mailbox.remove("5550100") != null);

        RetrievePasswordActivity retrieve = open(RetrievePasswordActivity.class, new Intent());
        click(retrieve, R.id.forgot_select_phone);
        type(retrieve, R.id.forgot_input_info_phone_account, "anna");
        type(retrieve, R.id.forgot_input_info_phone_phone, "5550199");
        click(retrieve, R.id.forgot_input_info_phone_send_code);
        // A phone number that does not belong to the account is refused with
        // username_phone_not_match.
        waitForToast(app.getString(R.string.username_phone_not_match));

        type(retrieve, R.id.forgot_input_info_phone_phone, "5550100");
        click(retrieve, R.id.forgot_input_info_phone_send_code);
        Robo.waitFor(() -> store.mailbox.containsKey("5550100"));
        type(retrieve, R.id.forgot_input_info_phone_code, store.mailbox.get("5550100"));
        // A correct code leads to the new-password step inside the same activity.
        click(retrieve, R.id.forgot_input_info_phone_next);
        Robo.waitFor(() -> retrieve.findViewById(R.id.forgot_input_new_password) != null);
        type(retrieve, R.id.forgot_input_new_password, "newpass123");
        type(retrieve, R.id.forgot_input_new_confirm, "newpass123");
        click(retrieve, R.id.forgot_input_new_finished);
        backAtTheLoginScreen(retrieve);
        assertEquals("newpass123", anna.password);
    }

    @Test
    public void deletingTheAccountNeedsPasswordAndMailedCodeAndALaterLoginIsAnsweredWithAnExpiry() {
        Store.User anna = HostedKidsWatchApp.signIn("anna");
        SettingsActivity settings = open(SettingsActivity.class, new Intent());
        click(settings, R.id.account_container);
        Robo.waitFor(() -> "anna".equals(((TextView) settings.findViewById(R.id.user_info_account)).getText().toString()));
        // The delete row starts DeleteAccountActivity for a result, which is handed back to
        // settings at the end.
        click(settings, R.id.rl_delete_account);
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        DeleteAccountActivity delete = open(DeleteAccountActivity.class, started.intent);
        // The first next leaves the intro page. A wrong password for the typed account is then
        // refused with the combined password-or-email error.
        click(delete, R.id.next_tv);
        type(delete, R.id.delete_account_account_edit, "anna@example.com");
        type(delete, R.id.delete_account_secret_edit, "password2");
        click(delete, R.id.next_tv);
        waitForToast(app.getString(R.string.delete_account_pw_error_email_error));

        type(delete, R.id.delete_account_secret_edit, "password1");
        click(delete, R.id.next_tv);
        // The right password makes the backend mail a code to the account's address.
        Robo.waitFor(() -> store.mailbox.containsKey("anna@example.com"));
        String code = store.mailbox.get("anna@example.com");
        // Tries a wrong code with a digit prepended, then the right one; each try presses next
        // three times and waits for either the page finishing or the vcode error toast. Only the
        // right code may finish the page, and the toast reset at the top of each try keeps the
        // first error from ending the second wait.
        for (String typed : new String[]{"1" + code, code}) {
            ShadowToast.reset();
            Robo.waitFor(() -> delete.findViewById(R.id.delete_account_verification_code_edit) != null);
            type(delete, R.id.delete_account_verification_code_edit, typed);
            click(delete, R.id.next_tv);
            click(delete, R.id.next_tv);
            click(delete, R.id.next_tv);
            Robo.waitFor(() -> delete.isFinishing() || app.getString(R.string.delete_account_vcode_error).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(typed.equals(code), delete.isFinishing());
        }
        // The user stays in the store, marked with a nonzero expiry time.
        assertNotEquals(0, anna.account_expired_time);

        // Returning the delete result to settings leaves no default account. A later login with
        // the old password is answered through reactivateQuestion, after which no account is
        // signed in.
        shadowOf(settings).receiveResult(started.intent, shadowOf(delete).getResultCode(), null);
        assertNull(app.getDefaultAccount());
        logIn("anna", "password1");
        reactivateQuestion();
        assertNull(app.getDefaultAccount());
    }
}
