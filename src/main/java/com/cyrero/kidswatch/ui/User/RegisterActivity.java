/*
 * Runs a two-step account registration: the layout's account fragment collects name and password,
 * then a link fragment for email or phone is swapped into the container with a back-stack entry.
 * The Next button asks the current fragment's onNext to validate. An accepted account step
 * advances at once, while a name not yet checked makes the fragment post MSG_TO_LINK_ACCOUNT
 * later, which receiveEvent turns into the same advance. mCurrentStep and mInputType drive the
 * title, button labels, step dots and request body. Valid link input sends the registration
 * request, and only its success finishes with RESULT_OK; back presses pop the link fragment or
 * cancel.
 */
package com.cyrero.kidswatch.ui.User;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.common.DataUti;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.HttpResponseCallback;
import com.cyrero.kidswatch.httpservice.MoveTimeHttpUtils;
import com.cyrero.kidswatch.httpservice.RequestBody.RegisterRequestBody;
import com.cyrero.kidswatch.httpservice.ResponseBody.RegisterOrLoginResponse;
import com.cyrero.kidswatch.ui.Dialog.RefreshDialog;
import com.cyrero.kidswatch.ui.Settings.PrivacyPolicyWebActivity;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import retrofit.client.Response;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {

    private Toolbar mToolbar;
    private TextView mTitle;
    private TextView mBackBtn;
    private TextView mNextBtn;
    /**
     * Step indicator dots in order; index i is lit when mCurrentStep is i+1, so the two entries
     * match the two step constants.
     */
    private ArrayList<ImageView> mSteps = new ArrayList<>(2);

    private RelativeLayout mBtnContainer;
    private RegisterActivityFragment mAccountFragment;
    private LinkAccountInputFragment mInputFragment;

    /**
     * Step numbers start at 1 because updateSteps subtracts one to find the dot index.
     */
    private static final int STEP_ACCOUNT = 1;
    private static final int STEP_LINK_INPUT = 2;

    private int mCurrentStep = STEP_ACCOUNT;
    /**
     * Set from the event id in receiveEvent, so MSG_TO_LINK_EMAIL and MSG_TO_LINK_PHONE must keep
     * the values 0 and 1 that transactionNextFragment and registerUser test.
     */
    private int mInputType = 0;	//0: email; 1: phone

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        mToolbar = (Toolbar) findViewById(R.id.register_toolbar);
        setSupportActionBar(mToolbar);
        // The support action bar may be null, so its title and up arrow are only turned off when
        // it exists; the toolbar_title view shows the step name instead.
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        mTitle = (TextView) findViewById(R.id.toolbar_title);
        mTitle.setText(R.string.account);
        mSteps.add((ImageView) findViewById(R.id.register_step_one));
        mSteps.add((ImageView) findViewById(R.id.register_step_two));
        // The layout has three indicator dots; the third is hidden because this flow has only two
        // steps, and it is never added to mSteps.
        findViewById(R.id.register_step_three).setVisibility(View.GONE);
        updateSteps();

        mBackBtn = (TextView) findViewById(R.id.register_back_btn);
        mBackBtn.setText(R.string.cancel);
        mBackBtn.setOnClickListener(this);

        mNextBtn = (TextView) findViewById(R.id.register_next_btn);
        mNextBtn.setOnClickListener(this);
        mBtnContainer = (RelativeLayout) findViewById(R.id.register_button_container);

        // The account step is a fragment declared in the layout and looked up by id rather than
        // created here; registerUser reads the name and password from it.
        mAccountFragment = (RegisterActivityFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);

    }

    @Override
    protected void onResume(){
        super.onResume();
        // The bus is registered only while resumed, so receiveEvent gets events posted between
        // onResume and onPause; an event posted while paused, such as an account check finishing,
        // does not reach this activity.
        KidsWatchApp.getInstance().getEventBus().register(this);
    }

    @Override
    protected void onPause(){
        super.onPause();
        KidsWatchApp.getInstance().getEventBus().unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items inflated leaves an empty options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.register_back_btn:
                onBackPressed();
                break;

            case R.id.register_next_btn:
                // On the account step a false onNext stops here; it returns false both for invalid
                // fields and while the name is still being checked, and in the latter case the
                // later MSG_TO_LINK_ACCOUNT event advances instead.
                if (mCurrentStep == STEP_ACCOUNT && !mAccountFragment.onNext()){
                    break;
                }
                // On the link step valid input starts the asynchronous registration;
                // transactionNextFragment below then does nothing because it only handles
                // STEP_ACCOUNT, so the activity stays open until the request's callback finishes
                // it.
                if (mCurrentStep == STEP_LINK_INPUT){
                    if (mInputFragment.onNext() == true){
                        registerUser();
                    }
                }
                transactionNextFragment();
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super pops the link fragment off the back stack when one is present; the switch then
        // rolls the step state back to match what is now shown.
        super.onBackPressed();	//pop fragment first
        switch (mCurrentStep){
            case STEP_ACCOUNT:
                setResult(RESULT_CANCELED);
                finish();
                break;

            // Returning to the account step resets mInputType to email and restores the first
            // step's title and button labels.
            case STEP_LINK_INPUT:
                mCurrentStep = STEP_ACCOUNT;
                mInputType = 0;
                mTitle.setText(R.string.account);
                mBackBtn.setVisibility(View.VISIBLE);
                mNextBtn.setVisibility(View.VISIBLE);
                mBackBtn.setText(R.string.cancel);
                mNextBtn.setText(R.string.next);
                break;

            default:
                break;
        }

        updateSteps();
    }

    /**
     * Moves from the account step to the link step; on any other step it does nothing, so a
     * repeated Next or event cannot stack a second link fragment.
     */
    private void transactionNextFragment(){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

        switch (mCurrentStep){
            case STEP_ACCOUNT:
                // The link fragment is created once and reused across back and forward; its input
                // type is set again each time because the choice between email and phone can
                // change.
                if (mInputFragment == null){
                    mInputFragment = new LinkAccountInputFragment();
                }
                mInputFragment.setInputType(mInputType);

                // The transaction is added to the back stack, so a back press pops it with the pop
                // animations set above and onBackPressed resets the step.
                transaction.replace(R.id.register_fragment_container, mInputFragment);

                mCurrentStep = STEP_LINK_INPUT;
                // The title follows mInputType: 0 gives the email title, 1 the phone title, and
                // any other value leaves the account title.
                if(mInputType == 0) {
                    mTitle.setText(getString(R.string.link_with_email));
                } else if(mInputType == 1){
                    mTitle.setText(getString(R.string.link_with_phone));
                }
                mBackBtn.setText(R.string.back);
                mBackBtn.setVisibility(View.VISIBLE);
                mNextBtn.setVisibility(View.VISIBLE);
                mNextBtn.setText(R.string.finished);
                updateSteps();

                transaction.addToBackStack(null);
                transaction.commit();
                break;

            default:
                break;
        }
    }

    /**
     * Redraws every dot as a rounded bitmap from DataUti, dark grey for the current step and plain
     * grey for the rest; for example, at STEP_LINK_INPUT (2) index 1 is dark and index 0 grey.
     */
    public void updateSteps(){
        for (int i=0; i<mSteps.size(); i++){
            if (i == mCurrentStep-1){
                mSteps.get(i).setImageBitmap(DataUti.getRoundedCornerBitmapDot(ContextCompat.getColor(this, R.color.grey_700), 15));
            } else {
                mSteps.get(i).setImageBitmap(DataUti.getRoundedCornerBitmapDot(ContextCompat.getColor(this, R.color.grey), 15));
            }
        }
    }

    @Subscribe
    public void receiveEvent(RegisterBusEvent event){
        // Email and phone events store their id as mInputType before advancing, so the title and
        // request body follow the chosen channel; MSG_TO_LINK_ACCOUNT advances with the current
        // type, and MSG_SHOW_PRIVACY opens the policy page without changing the step.
        switch (event.mMsgId){
            case RegisterBusEvent.MSG_TO_LINK_EMAIL:
                mInputType = RegisterBusEvent.MSG_TO_LINK_EMAIL;
                transactionNextFragment();
                break;

            case RegisterBusEvent.MSG_TO_LINK_PHONE:
                mInputType = RegisterBusEvent.MSG_TO_LINK_PHONE;
                transactionNextFragment();
                break;

            case RegisterBusEvent.MSG_TO_LINK_ACCOUNT:
                transactionNextFragment();
                break;

            case RegisterBusEvent.MSG_SHOW_PRIVACY:
                Intent intent = new Intent(RegisterActivity.this, PrivacyPolicyWebActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    /**
     * Sends the registration built from both fragments while a RefreshDialog is shown; each of the
     * three callbacks below hides it.
     */
    public void registerUser(){
        Log.v("RegisterActivity", "Register user");

        final RefreshDialog dlg = new RefreshDialog(RegisterActivity.this);
        dlg.show();

        // account is final because the success callback stores it with the returned user id and
        // token.
        final String account = mAccountFragment.getAccount();
        String passwd = mAccountFragment.getPassword();
        String email = mInputFragment.getEmail();
        String emailVCode = mInputFragment.getEmailValidCode();
        String phoneNum = mInputFragment.getPhoneNumber();
        String phoneVCode = mInputFragment.getPhoneValidCode();

        // Only the chosen channel is sent: with mInputType 0 the phone field is empty and the
        // email code is used, otherwise the email field is empty and the phone code is used.
        final RegisterRequestBody requestBody = (mInputType == 0)
                ? new RegisterRequestBody(account, passwd, email, "", emailVCode) : new RegisterRequestBody(account, passwd, "", phoneNum, phoneVCode);

        HttpClient.get().registerUser(requestBody, new HttpResponseCallback<RegisterOrLoginResponse>(RegisterActivity.this, RegisterActivity.class.getSimpleName())
        {
            @Override
            public void DoAfterSuccess(RegisterOrLoginResponse statusCodeResponse) {
                // The account is saved locally with the server's user id and access token before
                // setUserLanguage runs and the activity returns RESULT_OK to its caller.
                CommonUtil.addAccount(RegisterActivity.this, account,
                        statusCodeResponse.getUserId(), statusCodeResponse.getAccess_token(), null);
                CommonUtil.showMessage(RegisterActivity.this, RegisterActivity.this.getString(R.string.registration_succeed));
                MoveTimeHttpUtils.setUserLanguage();
                dlg.hide();
                RegisterActivity.this.setResult(RESULT_OK);
                RegisterActivity.this.finish();
            }

            @Override
            public void handleErrorResponseMessage(int errorCode, Response reponse) {
                dlg.hide();
                // Known field errors get a specific message: code 4 on the vcode field, and code 7
                // on the email, phone or username field; anything else falls through to the base
                // callback's handling.
                if ((errorCode == 4)
                        && (mBaseResponse.getErrorField().equals("vcode"))) {
                    CommonUtil.showMessage(RegisterActivity.this, RegisterActivity.this.getString(R.string.invalid_code));
                } else if ((errorCode == 7)
                        && (mBaseResponse.getErrorField().equals("email"))) {
                    CommonUtil.showMessage(RegisterActivity.this, RegisterActivity.this.getString(R.string.email_used));
                } else if ((errorCode == 7)
                        && (mBaseResponse.getErrorField().equals("phone"))) {
                    CommonUtil.showMessage(RegisterActivity.this, RegisterActivity.this.getString(R.string.phone_number_already_exist));
                } else if ((errorCode == 7)
                        && (mBaseResponse.getErrorField().equals("username"))) {
                    CommonUtil.showMessage(RegisterActivity.this, RegisterActivity.this.getString(R.string.account_used));
                } else {
                    super.handleErrorResponseMessage(errorCode, reponse);
                }
            }

            @Override
            public void DoAfterFailure()
            {
                dlg.hide();
            }
        });

    }
}
