/*
 * Lets the user change the account email: a verification code is requested for the typed address,
 * then the address, code and current password are sent together. Both actions first check the
 * address against the same email pattern. Submitting also needs an 8–16 character alphanumeric
 * password and a non-empty code before any request is made. The send-code button is disabled while
 * a request is pending; after a code is sent, a CountDownTimer keeps it disabled and shows the
 * seconds left. After a successful change, the new address is posted on the app event bus for
 * AccountFragment and the screen is left.
 */
package com.cyrero.kidswatch.ui.Settings;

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
import com.cyrero.kidswatch.httpservice.RequestBody.ChangeEmailRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.SendEmailValidCodeRequestBody;
import com.cyrero.kidswatch.httpservice.ResponseBody.BaseResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.SendValidCodeResponse;
import com.cyrero.kidswatch.sync.BaseBusEvent;
import com.cyrero.kidswatch.type.Constants;

import retrofit.client.Response;

public class ChangeEmailFragment extends Fragment implements View.OnClickListener
{
    private TextView EditEmail;
    private TextView SendCode;
    private EditText InputEmail;
    private EditText InputPwd;
    private EditText VCode;
    /**
     * Created by SetTimer on first use and reused for later sends; onDestroyView cancels it and
     * clears it.
     */
    private CountDownTimer timer;

    public ChangeEmailFragment()
    {
        timer = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_change_email, container, false);
        InputEmail = (EditText) view.findViewById(R.id.email_et);
        // The watcher gets a pattern of letters, digits, dot, @, hyphen and underscore; the full
        // address format is checked only on click.
        InputEmail.addTextChangedListener(new RegexTextWatcher("[a-zA-Z0-9\\.@\\-_]*", InputEmail));
        EditEmail = (TextView) view.findViewById(R.id.edit_email);
        EditEmail.setOnClickListener(this);
        SendCode = (TextView)view.findViewById(R.id.send_code);
        SendCode.setOnClickListener(this);
        VCode = (EditText)view.findViewById(R.id.input_code);
        InputPwd = (EditText)view.findViewById(R.id.input_pwd);
        // The pattern allows at most 16 letters or digits; the 8-character minimum is checked in
        // onClick.
        InputPwd.addTextChangedListener(new RegexTextWatcher("[a-zA-Z0-9]{0,16}", InputPwd));
        return view;
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        switch (id)
        {
            case R.id.edit_email:
            {
                final String email = InputEmail.getText().toString();
                String code = VCode.getText().toString();
                final String password = InputPwd.getText().toString();
                if( !email.matches("^\\w[\\w\\.\\-_]*\\w@\\w[\\w\\.\\-_]*\\w\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$"))
                {
                    CommonUtil.showMessage(getActivity().getApplicationContext(), getString(R.string.email_invalid));
                }
                else
                {
                    // Exactly 8 to 16 letters or digits: "abcd1234" passes, "abc1234" (7
                    // characters) fails. This branch returns early; the other checks fall through
                    // to the break.
                    if (!password.matches("[a-zA-Z0-9]{8,16}"))
                    {
                        CommonUtil.showMessage(getActivity().getApplicationContext(), getString(R.string.password_length));
                        return;
                    }
                    if( code.isEmpty() )
                    {
                        CommonUtil.showMessage(getActivity().getApplicationContext(), getString(R.string.vcode_empty));
                    }
                    else
                    {
                        // The access token is read from the app instance at click time, not cached
                        // by the fragment.
                        ChangeEmailRequestBody request = new ChangeEmailRequestBody(email, code, KidsWatchApp.getInstance().getAccessToken(), password);
                        HttpClient.get().changeEmail(request, new HttpResponseCallback<BaseResponse>(getActivity(), ChangeEmailFragment.class.getSimpleName())
                        {

                            @Override
                            public void DoAfterSuccess(BaseResponse baseResponse)
                            {
                                // Replies arrive asynchronously; if the fragment was detached in
                                // the meantime, getString and getActivity cannot be used, so the
                                // callback does nothing.
                                if(!ChangeEmailFragment.this.isAdded())
                                    return;
                                // Posted before leaving the screen so AccountFragment can update
                                // its email label; the type string must match the one
                                // AccountFragment.receiveEvent compares.
                                KidsWatchApp.getInstance().getEventBus().post(new BaseBusEvent(email, "ACCOUNT_CHANGE_EMAIL"));
                                CommonUtil.showMessage(getContext(), getString(R.string.change_email_succeed));
                                getActivity().onBackPressed();
                            }

                            @Override
                            public void DoAfterFailure()
                            {
                                if(!ChangeEmailFragment.this.isAdded())
                                    return;
                                CommonUtil.showMessage(getContext(), getString(R.string.change_email_failed));
                            }
                            @Override
                            public void handleErrorResponseMessage(int errorCode, Response response) {
                                // mBaseResponse is the parsed error body held by the callback base
                                // class. Error id 5 on field "password" gets its own long message;
                                // every other error goes to the base handling.
                                if (mBaseResponse.getErrorId() == 5 && mBaseResponse.getErrorField().equals("password"))
                                {
                                    if (ChangeEmailFragment.this.isAdded())
                                        CommonUtil.showLongMessage(getContext(), getString(R.string.password_error));
                                }
                                else
                                    super.handleErrorResponseMessage(errorCode, response);
                            }
                        });
                    }
                }
            }
            break;

            case R.id.send_code: {
                final String email = InputEmail.getText().toString();
                // Disabled before validation so repeated taps cannot send duplicate requests.
                // Every failure path below enables it again; on success, re-enabling is left to
                // the timer's onFinish.
                SendCode.setEnabled(false);
                if( email.matches("^\\w[\\w\\.\\-_]*\\w@\\w[\\w\\.\\-_]*\\w\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$") ) {
                    SendEmailValidCodeRequestBody requestBody = new SendEmailValidCodeRequestBody(email);
                    HttpClient.get().sendEmailValidCode(requestBody, new HttpResponseCallback<SendValidCodeResponse>(getContext(), ChangeEmailFragment.class.getSimpleName())
                    {

                        @Override
                        public void DoAfterSuccess(SendValidCodeResponse baseResponse)
                        {
                            if (ChangeEmailFragment.this.isAdded())
                            {
                                CommonUtil.showMessage(getContext(), getString(R.string.change_email_send_code_notice));
                                // The countdown starts only after the server accepted the send, so
                                // a failed send never locks the button.
                                SetTimer();
                            }
                        }

                        @Override
                        public void DoAfterFailure()
                        {
                            if (ChangeEmailFragment.this.isAdded())
                            {
                                CommonUtil.showMessage(getContext(), getString(R.string.send_code_error));
                                SendCode.setEnabled(true);
                            }
                        }

                        @Override
                        public void handleErrorResponseMessage(int errorCode, Response response)
                        {
                            super.handleErrorResponseMessage(errorCode, response);
                            // Enables the button again after the base class has handled the error
                            // response.
                            SendCode.setEnabled(true);
                        }
                    });
                }
                else
                {
                    CommonUtil.showMessage(getActivity().getApplicationContext(), getString(R.string.email_invalid));
                    SendCode.setEnabled(true);
                }
            }
            break;
        }
    }

    @Override
    public void onDestroyView()
    {
        // Cancelling stops further onTick calls that would write to SendCode after its view is
        // gone; clearing the field makes the next SetTimer build a new timer.
        if( timer != null )
        {
            timer.cancel();
            timer = null;
        }
        super.onDestroyView();
    }

    private void SetTimer()
    {
        try
        {
            if (timer == null)
            {
                // Counts down Constants.SENT_INTERVAL_TIME milliseconds with one tick per second.
                timer = new CountDownTimer(Constants.SENT_INTERVAL_TIME, 1000)
                {
                    @Override
                    public void onTick(long millisUntilFinished)
                    {
                        // Integer division drops the fraction: 59500 ms left shows "(59)".
                        SendCode.setText(getString(R.string.send_valid_code) + "(" + millisUntilFinished / 1000 + ")");
                    }

                    @Override
                    public void onFinish()
                    {
                        SendCode.setText(getString(R.string.send_valid_code));
                        SendCode.setEnabled(true);
                    }
                };
            }
            // On later sends the same timer starts again from the full interval; it is skipped
            // when detached because onTick and onFinish use getString.
            if (isAdded())
                timer.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
