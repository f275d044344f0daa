/*
 * Last step of password recovery. It collects the new password twice and requires 8 to 16 letters
 * or digits with both entries equal. It then sends changePassword with the access token that
 * ForgotInputInfoFragment stored in RetrievePasswordActivity. Progress is shown in the activity
 * during the request and hidden on success, error and failure alike. Success ends in the
 * activity's finished dialog.
 */
package com.cyrero.kidswatch.ui.User;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.common.RegexTextWatcher;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.HttpResponseCallback;
import com.cyrero.kidswatch.httpservice.RequestBody.ChangePasswordRequestBody;
import com.cyrero.kidswatch.httpservice.ResponseBody.BaseResponse;

import retrofit.client.Response;

public class ForgotInputNewFragment extends Fragment {

    private EditText mPassword;
    private EditText mConfirm;
    private TextView mFinished;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgot_input_new, container, false);

        mPassword = (EditText) view.findViewById(R.id.forgot_input_new_password);
        // Both watchers get a pattern of 0 to 16 letters or digits, so partial input passes while
        // the button check enforces the minimum of 8.
        mPassword.addTextChangedListener(new RegexTextWatcher("[a-zA-Z0-9]{0,16}", mPassword));
        mConfirm = (EditText) view.findViewById(R.id.forgot_input_new_confirm);
        mConfirm.addTextChangedListener(new RegexTextWatcher("[a-zA-Z0-9]{0,16}", mConfirm));

        mFinished = (TextView) view.findViewById(R.id.forgot_input_new_finished);
        mFinished.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String password = mPassword.getText().toString();
                String confirm = mConfirm.getText().toString();
                // "abc12345" has eight characters and passes. "abc1234" is too short, and any
                // symbol fails.
                if(!password.matches("[a-zA-Z0-9]{8,16}")) {
                    CommonUtil.showMessage(getContext(),
                            getString(R.string.password_length));
                    return;
                }
                // Equality is checked only after the password itself is valid, so a short password
                // always gets the length message first.
                if(!password.equals(confirm)) {
                    CommonUtil.showMessage(getContext(), getString(R.string.password_not_same));
                    return;
                }
                setNewPassword(password);
            }
        });

        return view;
    }

    private void setNewPassword(String password) {
        final RetrievePasswordActivity activity = ((RetrievePasswordActivity) getActivity());
        activity.showProgress();

        // This is the token set in the phone path of ForgotInputInfoFragment when its reset
        // request succeeded.
        String access_token = ((RetrievePasswordActivity) getActivity()).getAccessToken();
        HttpClient.get().changePassword(new ChangePasswordRequestBody("", password, access_token),
                new HttpResponseCallback<BaseResponse>(getContext(), "RetrievePassword") {
                    @Override
                    public void DoAfterSuccess(BaseResponse baseResponse) {
                        activity.hideProgress();
                        activity.popUpFinishedDialog(getString(R.string.change_password),
                                getString(R.string.change_new_password));
                    }

                    @Override
                    public void handleErrorResponseMessage(int errorCode, Response response) {
                        // The default handling runs first, then the progress indicator is hidden
                        // so an error never leaves it showing.
                        super.handleErrorResponseMessage(errorCode, response);
                        activity.hideProgress();
                    }

                    @Override
                    public void DoAfterFailure() {
                        activity.hideProgress();
                    }
                });
    }
}
