/*
 * Collects either an e-mail address or a phone number plus a verification code, and asks the
 * server to send that code. mInputType picks which container is visible, and showInputType applies
 * it whenever the views exist. Each send button validates its field, disables itself, and passes
 * itself to a SendCodeCallback. On success that callback starts a countdown that later re-enables
 * the button. Up to two countdowns run at once, in mTimer and mOtherTimer, and onDestroyView
 * cancels both. The getters read the EditTexts directly, so they need onCreateView to have run
 * first.
 */
package com.cyrero.kidswatch.ui.User;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.common.RegexTextWatcher;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.HttpResponseCallback;
import com.cyrero.kidswatch.httpservice.RequestBody.SendCodeToPhoneRequest;
import com.cyrero.kidswatch.httpservice.RequestBody.SendEmailValidCodeRequestBody;
import com.cyrero.kidswatch.httpservice.ResponseBody.SendValidCodeResponse;
import com.cyrero.kidswatch.type.Constants;

import retrofit.client.Response;

/**
 * Second registration step: an e-mail address (input type 0) or a phone number (1) and the code
 * sent to it. onNext only checks the input; the server checks the code when RegisterActivity
 * registers.
 */
public class LinkAccountInputFragment extends Fragment implements View.OnClickListener {

    /**
     * Only 0 is tested anywhere, so any other value behaves as phone input.
     */
    private int mInputType = 0;	//0: email; 1: phone

    private EditText mEmail;
    private EditText mEmailCode;
    private TextView mEmailSendCode;
    private EditText mPhone;
    private EditText mPhoneCode;
    private TextView mPhoneSendCode;
    private View mEmailContainer;
    private View mPhoneContainer;

    /**
     * Countdown started by the most recent successful send.
     */
    private CountDownTimer mTimer;
    /**
     * The countdown before mTimer, kept so both buttons can count down together. For example,
     * after an e-mail send and then a phone send, the e-mail timer moves here and keeps updating
     * its own button. A third success cancels this oldest timer.
     */
    private CountDownTimer mOtherTimer;

    public LinkAccountInputFragment() {
    }

    /**
     * May be called before the view exists; the view shows the type when it is created.
     */
    public void setInputType(int inputType) {
        mInputType = inputType;
        showInputType();
    }

    /**
     * These four getters dereference view fields, so calling them before onCreateView throws a
     * NullPointerException.
     */
    public String getEmail() { return mEmail.getText().toString(); }

    public String getEmailValidCode() { return mEmailCode.getText().toString(); }

    public String getPhoneNumber() { return mPhone.getText().toString(); }

    public String getPhoneValidCode() { return mPhoneCode.getText().toString(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_link_account_input, container, false);

        mEmailContainer = view.findViewById(R.id.link_input_email_container);
        mEmail = (EditText) view.findViewById(R.id.link_input_email);
        mEmail.addTextChangedListener(new RegexTextWatcher(Constants.EMAIL_INPUT_MATCH, mEmail));
        mEmailCode = (EditText) view.findViewById(R.id.link_input_email_code);
        mEmailSendCode = (TextView) view.findViewById(R.id.link_input_email_send_code);
        mEmailSendCode.setOnClickListener(this);

        mPhoneContainer = view.findViewById(R.id.link_input_phone_container);
        mPhone = (EditText) view.findViewById(R.id.link_input_phone);
        // The country code is filled in before the watcher is attached, so setting this text does
        // not pass through the watcher.
        mPhone.setText(KidsWatchApp.getInstance().GetCountryZipCode());
        mPhone.addTextChangedListener(new RegexTextWatcher(Constants.PHONE_INPUT_MATCH, mPhone));
        mPhoneCode = (EditText) view.findViewById(R.id.link_input_phone_code);
        mPhoneSendCode = (TextView) view.findViewById(R.id.link_input_phone_send_code);
        mPhoneSendCode.setOnClickListener(this);

        // Applies a type that setInputType stored before the views existed.
        showInputType();
        return view;
    }

    private void showInputType() {
        // All views are assigned together in onCreateView, so checking this one container covers
        // the rest.
        if (mEmailContainer == null) {
            return;
        }
        mEmailContainer.setVisibility(mInputType == 0 ? View.VISIBLE : View.GONE);
        mPhoneContainer.setVisibility(mInputType == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        // Cancelling the timers stops onTick and onFinish from writing to buttons of a destroyed
        // layout. Setting the fields to null lets a later view start fresh.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mOtherTimer != null) {
            mOtherTimer.cancel();
            mOtherTimer = null;
        }
        super.onDestroyView();
    }

    /**
     * True when the address or number and a code are filled in; otherwise tells what is missing.
     */
    public boolean onNext() {
        if (mInputType == 0) {
            String email = getEmail();
            if (email.isEmpty()) {
                CommonUtil.showMessage(getContext(), getString(R.string.email_empty));
                return false;
            }
            // String.matches tests the whole string, not a substring. The empty check comes first
            // so a blank field gets its own message rather than the invalid one.
            if (!email.matches(Constants.EMAIL_MATCH)) {
                CommonUtil.showMessage(getContext(), getString(R.string.email_invalid));
                return false;
            }
            if (getEmailValidCode().isEmpty()) {
                CommonUtil.showMessage(getContext(), getString(R.string.vcode_empty));
                return false;
            }
        } else {
            String phone = getPhoneNumber();
            if (phone.isEmpty()) {
                CommonUtil.showMessage(getContext(), getString(R.string.phone_number_empty));
                return false;
            }
            // Same order as the e-mail branch: empty, then format, then code.
            if (!phone.matches(Constants.PHONE_MATCH)) {
                CommonUtil.showMessage(getContext(), getString(R.string.phone_invalid));
                return false;
            }
            if (getPhoneValidCode().isEmpty()) {
                CommonUtil.showMessage(getContext(), getString(R.string.vcode_empty));
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.link_input_email_send_code:
                sendCodeToEmail();
                break;
            case R.id.link_input_phone_send_code:
                sendCodeToPhone();
                break;
            default:
                break;
        }
    }

    private void sendCodeToEmail() {
        String email = getEmail();
        if (!email.matches(Constants.EMAIL_MATCH)) {
            CommonUtil.showMessage(getContext(), getString(R.string.email_invalid));
            return;
        }
        // The button is disabled before the request so a second tap cannot send another request
        // while this one is pending. Every callback path either enables it again or leaves it to
        // the countdown.
        mEmailSendCode.setEnabled(false);
        HttpClient.get().sendEmailValidCode(new SendEmailValidCodeRequestBody(email),
                new SendCodeCallback(mEmailSendCode));
    }

    private void sendCodeToPhone() {
        String phone = getPhoneNumber();
        if (!phone.matches(Constants.PHONE_MATCH)) {
            CommonUtil.showMessage(getContext(), getString(R.string.phone_invalid));
            return;
        }
        mPhoneSendCode.setEnabled(false);
        HttpClient.get().sendCodeToPhone(new SendCodeToPhoneRequest(phone),
                new SendCodeCallback(mPhoneSendCode));
    }

    /**
     * The send button stays disabled for the resend interval after a sent code, and is enabled
     * again at once after an error or failure.
     */
    private class SendCodeCallback extends HttpResponseCallback<SendValidCodeResponse> {
        private final TextView mSendButton;

        SendCodeCallback(TextView sendButton) {
            // The callback takes the context as it is when the send is tapped.
            super(getContext(), LinkAccountInputFragment.class.getSimpleName());
            mSendButton = sendButton;
        }

        @Override
        public void DoAfterSuccess(SendValidCodeResponse sendValidCodeResponse) {
            // The response can arrive after the fragment has detached, and getString throws
            // IllegalStateException when the fragment is not attached.
            if (!isAdded()) {
                return;
            }
            CommonUtil.showMessage(getContext(), getString(R.string.link_code_sent));
            if (mOtherTimer != null) {
                mOtherTimer.cancel();
            }
            // The current timer becomes the older one, and the new one below takes its place.
            mOtherTimer = mTimer;
            // Ticks every 1000 ms. The label shows whole seconds because of integer division, so
            // 30999 ms left shows "(30)".
            mTimer = new CountDownTimer(Constants.SENT_INTERVAL_TIME, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    mSendButton.setText(getString(R.string.send_valid_code) + "(" + millisUntilFinished / 1000 + ")");
                }

                @Override
                public void onFinish() {
                    // When the interval ends, the label loses its seconds suffix and the button
                    // can send again.
                    mSendButton.setText(R.string.send_valid_code);
                    mSendButton.setEnabled(true);
                }
            }.start();
        }

        @Override
        public void handleErrorResponseMessage(int errorCode, Response response) {
            // The inherited handling runs first. Enabling the button needs no isAdded check
            // because it touches only the button, not the fragment's resources.
            super.handleErrorResponseMessage(errorCode, response);
            mSendButton.setEnabled(true);
        }

        @Override
        public void DoAfterFailure() {
            // The message needs getString, which needs an attached fragment. Enabling the button
            // happens either way so the user can retry.
            if (isAdded()) {
                CommonUtil.showMessage(getContext(), getString(R.string.sent_failed));
            }
            mSendButton.setEnabled(true);
        }
    }
}
