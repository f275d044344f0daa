/*
 * Lets a signed-in user move the account to a new phone number in two steps. The "send code"
 * button validates the typed number and asks the server to text a verification code. On success, a
 * countdown keeps the button disabled until it ends. The "edit phone" button then checks the
 * number, password and code together and submits the change. On success it posts an
 * ACCOUNT_CHANGE_PHONE bus event carrying the new number. The countdown timer is the one piece of
 * state shared between the click handling and the view lifecycle.
 */
package com.cyrero.kidswatch.ui.Settings;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.cyrero.kidswatch.httpservice.RequestBody.ChangePhoneRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.SendCodeToPhoneRequest;
import com.cyrero.kidswatch.httpservice.ResponseBody.BaseResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.SendValidCodeResponse;
import com.cyrero.kidswatch.sync.BaseBusEvent;
import com.cyrero.kidswatch.type.Constants;

import retrofit.client.Response;

public class ChangePhoneFragment extends Fragment implements View.OnClickListener
{
    EditText InputPhone, InputVCode, InputPassword;
    TextView SendCode, EditPhone;
    /**
     * Country dialling prefix from the app, placed in the phone field as a starting value the user
     * types after.
     */
    String mCountryCode = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_change_phone, container, false);

        mCountryCode = KidsWatchApp.getInstance().GetCountryZipCode();
        InputPhone = (EditText) rootView.findViewById(R.id.phone_et);
        InputPhone.setText(mCountryCode);
        // The pattern handed to this watcher admits up to 20 characters of digits, spaces and the
        // listed punctuation, '+' included. The submit checks below are stricter: at most one '+',
        // only at the start, then 1–19 allowed characters.
        InputPhone.addTextChangedListener(new RegexTextWatcher("[0-9 ,N()/\\.\\-*#+]{0,20}", InputPhone));
        InputPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        InputVCode = (EditText) rootView.findViewById(R.id.input_code);

        InputPassword = (EditText) rootView.findViewById(R.id.input_pwd);
        InputPassword.setTypeface(Typeface.DEFAULT);
        // The pattern here allows 0–16 letters or digits, so a short password can be typed. The
        // 8–16 length rule is only enforced when the change is submitted.
        InputPassword.addTextChangedListener(new RegexTextWatcher("[a-zA-Z0-9]{0,16}", InputPassword));

        SendCode = (TextView) rootView.findViewById(R.id.send_code);
        SendCode.setOnClickListener(this);

        EditPhone = (TextView) rootView.findViewById(R.id.edit_phone);
        EditPhone.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.send_code:

                final String phone = InputPhone.getText().toString();
                // The same pattern is used again for edit_phone. For example, "+86 138-0000"
                // passes, while "12+34" fails because '+' may only lead.
                if (!phone.matches("^\\+?[0-9 ,N()/\\.\\-*#]{1,19}")) {
                    CommonUtil.showMessage(getActivity().getApplicationContext(), getString(R.string.phone_invalid));
                    return;
                }

                // The button is disabled before the request so repeated taps cannot send several
                // codes. It is re-enabled on failure, or by the countdown's onFinish after a
                // success.
                SendCode.setEnabled(false);
                HttpClient.get().sendCodeToPhone(new SendCodeToPhoneRequest(phone,
                                KidsWatchApp.getInstance().getCurrentUserName(),
                                KidsWatchApp.getInstance().getAccessToken()),
                        new HttpResponseCallback<SendValidCodeResponse>(getActivity().getApplicationContext(), ChangePhoneFragment.class.getSimpleName()) {
                            @Override
                            public void DoAfterSuccess(SendValidCodeResponse baseResponse) {
                                // The callback can arrive after the fragment has left its
                                // activity. In that case getActivity() and getString() are not
                                // used, and no countdown is started.
                                if (!isAdded())
                                    return;
                                CommonUtil.showMessage(getActivity().getApplicationContext(), getString(R.string.send_success));

                                SetTimer();
                            }

                            @Override
                            public void DoAfterFailure() {
                                if (isAdded())
                                    CommonUtil.showMessage(getActivity().getApplicationContext(), getString(R.string.unknown_error));
                                SendCode.setEnabled(true);
                            }

                            @Override
                            public void handleErrorResponseMessage(int status, Response response)
                            {
                                // Keeps the base class's error handling and only adds re-enabling
                                // the button so the user can retry.
                                super.handleErrorResponseMessage(status, response);
                                SendCode.setEnabled(true);
                            }

                        });
                break;

            case R.id.edit_phone:

                final String phone2 = InputPhone.getText().toString();
                String password = InputPassword.getText().toString();
                String code = InputVCode.getText().toString();
                // The checks run in a fixed order and stop at the first failure, so only one
                // message is shown. For example, a valid number with password "abc123" (6
                // characters) stops at password_length before the code is examined.
                if (phone2.isEmpty()){
                    CommonUtil.showMessage(getActivity().getApplicationContext(), getString(R.string.phone_number_empty));
                    return;
                }
                else if(!phone2.matches("^\\+?[0-9 ,N()/\\.\\-*#]{1,19}")){
                    CommonUtil.showMessage(getActivity().getApplicationContext(), getString(R.string.phone_invalid));
                    return;
                }
                else if(!password.matches("[a-zA-Z0-9]{8,16}")) {
                    CommonUtil.showMessage(getActivity().getApplicationContext(), getString(R.string.password_length));
                    return;
                }
                else if(code.isEmpty()){
                    CommonUtil.showMessage(getActivity().getApplicationContext(), getString(R.string.vcode_empty));
                    return;
                }

                HttpClient.get().changePhone(new ChangePhoneRequestBody(phone2, password, code,
                        KidsWatchApp.getInstance().getAccessToken()),
                        new HttpResponseCallback<BaseResponse>(getActivity().getApplicationContext(), ChangePhoneFragment.class.getSimpleName()) {
                            @Override
                            public void DoAfterSuccess(BaseResponse baseResponse) {
                                if (isAdded()) {
                                    CommonUtil.showMessage(getActivity().getApplicationContext(), getString(R.string.change_phone_succeed));
                                    getActivity().onBackPressed();
                                }
                                // Posted outside the isAdded() check, so bus subscribers learn the
                                // new number even if this screen was already closed.
                                KidsWatchApp.getInstance().getEventBus().post(new BaseBusEvent(phone2, "ACCOUNT_CHANGE_PHONE"));
                            }

                            @Override
                            public void DoAfterFailure() {
                                if (isAdded())
                                    CommonUtil.showMessage(getActivity().getApplicationContext(), getString(R.string.change_phone_failed));
                            }

                            @Override
                            public void handleErrorResponseMessage(int status, Response response) {
                                // mBaseResponse is inherited from HttpResponseCallback. When the
                                // server blames the "vcode" field, an invalid-code message
                                // replaces the default error handling.
                                if(mBaseResponse.getErrorField().equalsIgnoreCase("vcode")) {
                                    if (isAdded())
                                        CommonUtil.showMessage(ChangePhoneFragment.this.getContext(), getString(com.cyrero.kidswatch.R.string.invalid_code));
                                } else
                                    super.handleErrorResponseMessage(status, response);
                            }
                        });

                break;
        }
    }

    /**
     * Created lazily by SetTimer and reused for later sends while this view exists.
     */
    private CountDownTimer timer = null;
    @Override
    public void onDestroyView() {

        // Cancelling stops ticks from writing to a button whose view is gone. Nulling the field
        // makes the next SetTimer build a fresh timer.
        if(timer != null) {

            timer.cancel();
            timer = null;
        }

        super.onDestroyView();
    }

    /**
     * Starts the resend countdown, ticking once per second for Constants.SENT_INTERVAL_TIME
     * milliseconds. The timer is only started while the fragment is attached.
     */
    private void SetTimer()
    {
        try {
            if (timer == null)
                timer = new CountDownTimer(Constants.SENT_INTERVAL_TIME, 1000) {

                    public void onTick(long millisUntilFinished) {
                        // Integer division truncates, so 59500 ms remaining shows "(59)".
                        SendCode.setText(getString(R.string.send_valid_code) + "(" + millisUntilFinished / 1000 + ")");
                    }

                    public void onFinish() {

                        SendCode.setText(getString(R.string.send_valid_code));
                        SendCode.setEnabled(true);
                    }

                };

            if(isAdded())
                timer.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
