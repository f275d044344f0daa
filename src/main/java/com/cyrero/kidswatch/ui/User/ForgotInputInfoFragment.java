/*
 * First input step of password recovery. It shows either the email form or the phone form, chosen
 * by the selected type stored in RetrievePasswordActivity. On the email path, the address is
 * checked, HttpClient.initDomainByNet runs, and a password request ends in the activity's finished
 * dialog. The phone path has two steps. Send-code checks the account and number, asks for a code
 * and locks its button behind a countdown. Next checks the fields again plus the code, sends the
 * password request, stores the returned access token in the activity and moves on to the
 * new-password fragment. The host must be a RetrievePasswordActivity, because every path casts
 * getActivity() to it.
 */
package com.cyrero.kidswatch.ui.User;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.common.RegexTextWatcher;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.HttpResponseCallback;
import com.cyrero.kidswatch.httpservice.RequestBody.SendCodeToPhoneRequest;
import com.cyrero.kidswatch.httpservice.RequestBody.SendPasswordRequestBody;
import com.cyrero.kidswatch.httpservice.ResponseBody.SendPasswordResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.SendValidCodeResponse;
import com.cyrero.kidswatch.httpservice.SimpleCallback;
import com.cyrero.kidswatch.type.Constants;

import retrofit.client.Response;

public class ForgotInputInfoFragment extends Fragment implements View.OnClickListener {

    private RelativeLayout mEmailContainer;
    private EditText mEmailAccount;
    private EditText mEmail;
    private TextView mSendToEmail;

    private RelativeLayout mPhoneContainer;
    private EditText mPhoneAccount;
    private EditText mPhone;
    private EditText mValidCode;
    private TextView mSendCode;
    private TextView mNextStep;

    /**
     * The countdown started after a code is sent. onPause cancels it and drops it.
     */
    private CountDownTimer mTimer;
    /**
     * The country calling code from the app, used to prefill the phone field.
     */
    private String mCountryCode = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgot_input_info, container, false);

        mEmailContainer = (RelativeLayout) view.findViewById(R.id.forgot_input_info_email_container);
        mEmailAccount = (EditText) view.findViewById(R.id.forgot_input_info_email_account);
        // The watcher's pattern allows letters, digits, underscore, dot, hyphen and @, from 0 to
        // 60 characters. Zero allows an empty field while typing. The send checks later require 4
        // to 60.
        mEmailAccount.addTextChangedListener(new RegexTextWatcher("[a-zA-Z0-9\\w\\.\\-_@]{0,60}", mEmailAccount));

        mEmail = (EditText) view.findViewById(R.id.forgot_input_info_email_email);
        // Same characters as the account pattern but with no length bound. The full address shape
        // is checked only in sendPasswordToEmail.
        mEmail.addTextChangedListener(new RegexTextWatcher("[a-zA-Z0-9\\.@\\-_]*", mEmail));

        mSendToEmail = (TextView) view.findViewById(R.id.forgot_input_info_email_send);
        mSendToEmail.setOnClickListener(this);

        mPhoneContainer = (RelativeLayout) view.findViewById(R.id.forgot_input_info_phone_container);
        mPhoneAccount = (EditText) view.findViewById(R.id.forgot_input_info_phone_account);
        mPhoneAccount.addTextChangedListener(new RegexTextWatcher("[a-zA-Z0-9\\w\\.\\-_@]{0,60}", mPhoneAccount));

        mCountryCode = KidsWatchApp.getInstance().GetCountryZipCode();
        mPhone = (EditText) view.findViewById(R.id.forgot_input_info_phone_phone);
        // Prefills the phone field with the country code so the user only types the rest of the
        // number.
        mPhone.setText(mCountryCode);
        // Allows 0 to 20 characters from digits, space, comma, N, parentheses, slash, dot, hyphen,
        // star, hash and plus. The submit check at send time allows a plus only in first position,
        // followed by 1 to 19 characters.
        mPhone.addTextChangedListener(new RegexTextWatcher("[0-9 ,N()/\\.\\-*#+]{0,20}", mPhone));
        mPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mValidCode = (EditText) view.findViewById(R.id.forgot_input_info_phone_code);

        mSendCode = (TextView) view.findViewById(R.id.forgot_input_info_phone_send_code);
        mSendCode.setOnClickListener(this);
        mNextStep = (TextView) view.findViewById(R.id.forgot_input_info_phone_next);
        mNextStep.setOnClickListener(this);

        // Type 1 means retrieving the password by email
        if (((RetrievePasswordActivity) getActivity()).getSelectedType() == 1) {
            mEmailContainer.setVisibility(View.VISIBLE);
            mSendToEmail.setVisibility(View.VISIBLE);
            mPhoneContainer.setVisibility(View.GONE);
            mNextStep.setVisibility(View.GONE);
        } else {
            mEmailContainer.setVisibility(View.GONE);
            mSendToEmail.setVisibility(View.GONE);
            mPhoneContainer.setVisibility(View.VISIBLE);
            mNextStep.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the send-code button on every resume. onPause may have cancelled a running
        // countdown, and then its onFinish would never re-enable the button.
        mSendCode.setEnabled(true);
        mSendCode.setText(R.string.send_valid_code);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling stops onTick and onFinish from touching the button while the fragment is
        // paused. The field is nulled because a new timer is made on each successful send.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Checks the account and phone fields in order, showing the first failing message. It then
     * asks the server to text a code to the number and, on success, locks the button for
     * Constants.SENT_INTERVAL_TIME.
     */
    private void sendValidCodeToPhone() {
        final String account = mPhoneAccount.getText().toString();
        final String phone = mPhone.getText().toString();

        // The empty case is tested first so it gets its own message instead of the length message.
        if(account.isEmpty()) {
            CommonUtil.showMessage(getContext(), getString(R.string.account_is_empty));
            return;
        }
        // Requires 4 to 60 allowed characters: "abcd" passes, while "abc" or a name containing a
        // space fails.
        if(!account.matches("[a-zA-Z0-9\\w\\.\\-_@]{4,60}")) {
            CommonUtil.showMessage(getContext(), getString(R.string.account_length));
            return;
        }
        if(phone.isEmpty()) {
            CommonUtil.showMessage(getContext(), getString(R.string.phone_number_empty));
            return;
        }
        // An optional leading plus, then 1 to 19 allowed characters. "+8613800000000" passes,
        // while "+" alone or a plus in the middle fails.
        if(!phone.matches("^\\+?[0-9 ,N()/\\.\\-*#]{1,19}")) {
            CommonUtil.showMessage(getContext(), getString(R.string.phone_invalid));
            return;
        }

        // Disabled while the request is in flight to block repeat sends. The error and failure
        // callbacks re-enable it directly, and on success the countdown's onFinish does.
        mSendCode.setEnabled(false);

        HttpClient.get().sendCodeToPhone(new SendCodeToPhoneRequest(phone, account),
                new HttpResponseCallback<SendValidCodeResponse>(getContext(), "RetrievePassword") {
                    @Override
                    public void DoAfterSuccess(SendValidCodeResponse sendValidCodeResponse) {
                        // Left meanwhile: onPause could not cancel this countdown, and onResume
                        // enables the button again.
                        if (!isResumed()) {
                            return;
                        }
                        // Ticks each second. The label shows whole seconds left by integer
                        // division, so 59500 ms left shows 59.
                        mTimer = new CountDownTimer(Constants.SENT_INTERVAL_TIME, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                mSendCode.setText(getString(R.string.send_verification_code) + "(" + millisUntilFinished / 1000 + ")");
                            }

                            @Override
                            public void onFinish() {
                                mSendCode.setText(getString(R.string.send_valid_code));
                                mSendCode.setEnabled(true);
                            }
                        }.start();
                    }

                    @Override
                    public void handleErrorResponseMessage(int errorCode, Response response) {
                        // getString and getContext need an attached fragment. When the fragment is
                        // detached, the error is dropped without a message.
                        if (!isAdded()) {
                            return;
                        }
                        // Codes 5 and 6 get the account-number mismatch message only when the
                        // error field is phone or username. Other fields under these codes show
                        // nothing, but the button is still re-enabled.
                        if (errorCode == 5 || errorCode == 6) {
                            if(mBaseResponse.getErrorField().equals("phone") ||
                                    mBaseResponse.getErrorField().equals("username")) {
                                CommonUtil.showMessage(getContext(),
                                        getString(R.string.username_phone_not_match));
                            }
                        } else {
                            super.handleErrorResponseMessage(errorCode, response);
                        }
                        mSendCode.setEnabled(true);
                    }

                    @Override
                    public void DoAfterFailure() {
                        mSendCode.setEnabled(true);
                    }
                });
    }

    /**
     * Second phone step. It repeats the account and phone checks from sendValidCodeToPhone,
     * requires a non-empty code, then requests the password reset and hands the returned token to
     * the activity.
     */
    private void sendPasswordToPhone() {
        final String account = mPhoneAccount.getText().toString();
        final String phone = mPhone.getText().toString();

        if(account.isEmpty()) {
            CommonUtil.showMessage(getContext(), getString(R.string.account_is_empty));
            return;
        }
        if(!account.matches("[a-zA-Z0-9\\w\\.\\-_@]{4,60}")) {
            CommonUtil.showMessage(getContext(), getString(R.string.account_length));
            return;
        }
        if(phone.isEmpty()) {
            CommonUtil.showMessage(getContext(), getString(R.string.phone_number_empty));
            return;
        }
        if(!phone.matches("^\\+?[0-9 ,N()/\\.\\-*#]{1,19}")) {
            CommonUtil.showMessage(getContext(), getString(R.string.phone_invalid));
            return;
        }

        // The code is only checked for being non-empty here. A wrong code comes back as error code
        // 5 with error field "vcode".
        final String validCode = mValidCode.getText().toString();
        if(validCode.isEmpty()) {
            CommonUtil.showMessage(getContext(), getString(R.string.vcode_empty));
            return;
        }

        // The activity is captured once, so the asynchronous callbacks use this reference instead
        // of calling getActivity() later.
        final RetrievePasswordActivity activity = (RetrievePasswordActivity) getActivity();
        activity.showProgress();

        // initDomainByNet receives the phone number and a callback. The reset request is made only
        // in doNext, so it always runs after that call completes its work.
        HttpClient.initDomainByNet(phone, new SimpleCallback() {
            @Override
            public void doNext() {
                HttpClient.get().sendPassword(new SendPasswordRequestBody(account, phone, validCode),
                        new HttpResponseCallback<SendPasswordResponse>(getContext(), "RetrievePassword") {
                            @Override
                            public void DoAfterSuccess(SendPasswordResponse sendPasswordResponse) {
                                activity.hideProgress();
                                // The token is what ForgotInputNewFragment later reads through
                                // getAccessToken for its changePassword request.
                                activity.setAccessToken(sendPasswordResponse.access_token);
                                activity.transactionNextFragment();
                            }

                            @Override
                            public void DoAfterFailure() {
                                CommonUtil.showMessage(getContext(), getString(R.string.sent_failed));
                                activity.hideProgress();
                            }

                            @Override
                            public void handleErrorResponseMessage(int errorCode, Response response) {
                                // For code 5, the error field picks the message: phone means the
                                // account and number do not match, and vcode means the code is
                                // wrong.
                                if (errorCode == 5) {
                                    if (mBaseResponse.getErrorField().equals("phone")) {
                                        CommonUtil.showMessage(getContext(),
                                                getString(R.string.username_phone_not_match));
                                    } else if(mBaseResponse.getErrorField().equals("vcode")) {
                                        CommonUtil.showMessage(getContext(), getString(R.string.invalid_code));
                                    }
                                } else {
                                    super.handleErrorResponseMessage(errorCode, response);
                                }
                                activity.hideProgress();
                            }
                        });
            }
        });
    }

    /**
     * Email path. Only the address is checked; the account text is sent as it stands. On success
     * it ends in the activity's finished dialog rather than a further fragment.
     */
    private void sendPasswordToEmail() {
        final String account = mEmailAccount.getText().toString();
        final String email = mEmail.getText().toString();

        if(email.isEmpty()) {
            CommonUtil.showMessage(getContext(), getString(R.string.email_empty));
            return;
        }
        if(!email.matches("^\\w[\\w\\.\\-_]*\\w@\\w[\\w\\.\\-_]*\\w\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$")) {
            CommonUtil.showMessage(getContext(), getString(R.string.email_invalid));
            return;
        }

        final RetrievePasswordActivity activity = (RetrievePasswordActivity) getActivity();
        activity.showProgress();

        HttpClient.initDomainByNet(email, new SimpleCallback() {
            @Override
            public void doNext() {
                HttpClient.get().sendPassword(new SendPasswordRequestBody(account, email),
                        new HttpResponseCallback<SendPasswordResponse>(getContext(), "RetrievePassword") {
                            @Override
                            public void DoAfterSuccess(SendPasswordResponse sendPasswordResponse) {
                                activity.hideProgress();
                                // The email path ends here with a dialog, and no access token is
                                // stored.
                                activity.popUpFinishedDialog(getString(R.string.send_password),
                                        getString(R.string.send_password_notice));
                            }

                            @Override
                            public void DoAfterFailure() {
                                activity.hideProgress();
                            }

                            @Override
                            public void handleErrorResponseMessage(int errorCode, Response response) {
                                // Only code 5 with error field email gets the specific mismatch
                                // message. Everything else falls to the default handling.
                                if (errorCode == 5 && mBaseResponse.getErrorField().equals("email")) {
                                    CommonUtil.showMessage(getContext(),
                                            getString(R.string.username_email_not_match));
                                } else {
                                    super.handleErrorResponseMessage(errorCode, response);
                                }
                                activity.hideProgress();
                            }
                        });
            }
        });
    }

    /**
     * Routes clicks by view id: email send, phone send-code and phone next.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.forgot_input_info_email_send:
                sendPasswordToEmail();
                break;
            case R.id.forgot_input_info_phone_send_code:
                sendValidCodeToPhone();
                break;
            case R.id.forgot_input_info_phone_next:
                sendPasswordToPhone();
                break;
            default:
                break;
        }
    }
}
