package com.cyrero.kidswatch.ui.User;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.gcm.GcmRegisterService;
import com.cyrero.kidswatch.sync.BaseBusEvent;
import com.cyrero.kidswatch.type.Constants;
import com.cyrero.kidswatch.ui.KidInfo.KidListActivity;

/**
 * Sign-in screen, hosting LoginFragment. After a login it uploads the push token
 * (GcmRegisterService), reports the outcome on the event bus, and opens the kid list.
 */
public class LoginActivity extends AppCompatActivity {

    private LoginFragment mLoginFragment;
    private boolean mWaitingForRegistration = false;

    /**
     * GcmRegisterService announces its end with a local broadcast; the "sentTokenToServer"
     * preference it sets just before tells whether a token was sent.
     */
    private final BroadcastReceiver mRegistrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopWaitingForRegistration();
            boolean sent = PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("sentTokenToServer", false);
            KidsWatchApp.getInstance().getEventBus().post(new BaseBusEvent(null,
                    sent ? Constants.GCM_REGISTRATION_SUCCEED : Constants.GCM_REGISTRATION_FAILURE));
            startActivity(new Intent(LoginActivity.this, KidListActivity.class));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mLoginFragment = (LoginFragment) getSupportFragmentManager().findFragmentById(R.id.login_fragment);
    }

    /**
     * Called by LoginFragment once the account is stored. resetPassword is the server's flag for a
     * login with a password it sent out, which the user is asked to change.
     */
    public void loginSuccess(boolean resetPassword) {
        if (resetPassword) {
            CommonUtil.showLongMessage(this, getString(R.string.reset_password_notice));
        }
        if (!mWaitingForRegistration) {
            mWaitingForRegistration = true;
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationReceiver,
                    new IntentFilter("registrationComplete"));
        }
        startService(new Intent(this, GcmRegisterService.class));
    }

    private void stopWaitingForRegistration() {
        if (mWaitingForRegistration) {
            mWaitingForRegistration = false;
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationReceiver);
        }
    }

    /**
     * Results of requests the fragment started reach it through super (their request codes carry
     * the fragment's index in the upper 16 bits). The others, such as the Twitter button's, which
     * it starts from this activity, are handed on to the fragment here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode >> 16) == 0 && mLoginFragment != null) {
            mLoginFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        stopWaitingForRegistration();
        super.onDestroy();
    }
}
