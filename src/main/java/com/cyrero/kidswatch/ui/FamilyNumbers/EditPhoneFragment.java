/*
 * Lets the user enter a new phone number and confirm it with the account password. The number is
 * filtered as typed, reset to the country calling code shortly after the view is built, and
 * checked against a pattern on confirm; the password is then sent to the server together with the
 * access token. On success the number is passed back to the hosting FamilyActivity, and each of
 * the three request callbacks dismisses the refresh dialog opened by showProgressDlg.
 */
package com.cyrero.kidswatch.ui.FamilyNumbers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.common.RegexTextWatcher;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.HttpResponseCallback;
import com.cyrero.kidswatch.httpservice.RequestBody.CheckPasswordRequestBody;
import com.cyrero.kidswatch.httpservice.ResponseBody.BaseResponse;
import com.cyrero.kidswatch.ui.Dialog.RefreshDialog;

import retrofit.client.Response;

public class EditPhoneFragment extends Fragment {

    private String mCountryZipCode;
    private EditText mPhoneNumber;
    private EditText mPassword;
    private TextView mConfirm;
    private RefreshDialog mRefreshDlg;

    /**
     * Runs on the looper of the thread that creates the fragment; its only message, posted in
     * onCreateView, prefills the number with the country code and empties the password.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mPhoneNumber.setText(mCountryZipCode);
            mPassword.setText("");
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_edit_phone, container, false);

        mCountryZipCode = KidsWatchApp.getInstance().GetCountryZipCode();

        mPhoneNumber = (EditText) fragment.findViewById(R.id.phone_et);
        // The watcher gets a pattern of up to 20 characters drawn from digits, space, comma, N,
        // parentheses, slash, dot, dash, star, hash and plus.
        mPhoneNumber.addTextChangedListener(new RegexTextWatcher("[0-9 ,N()/\\.\\-*#+]{0,20}",mPhoneNumber));
        mPhoneNumber.addTextChangedListener(new TextWatcher() {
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

        mPassword = (EditText) fragment.findViewById(R.id.password_et);
        mConfirm = (TextView) fragment.findViewById(R.id.confirm_button);
        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmPassword();
            }
        });
        mPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideSoftInput();
                }
            }
        });

        // The reset runs 100 ms later, so anything placed in the two fields before then, such as
        // restored text, is replaced.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(), 100);

        return fragment;
    }

    private void confirmPassword() {
        String phone = mPhoneNumber.getText().toString();

        // Empty input passes; otherwise an optional leading plus must be followed by 1 to 19
        // allowed characters, with no plus anywhere else. For example "+86 138" passes, "12+3"
        // fails, and a 20-digit number without a plus fails on length.
        if (!phone.matches("^\\+?[0-9 ,N()/\\.\\-*#]{1,19}") && !phone.isEmpty()) {
            CommonUtil.showMessage(getContext(),getString(R.string.phone_invalid));
            return;
        }

        String password = mPassword.getText().toString();
        // Only an empty password is rejected here; whether it is correct is left to the server.
        if (password.length() <= 0) {
            String message = getContext().getString(R.string.password_is_empty);
            CommonUtil.showLongMessage(getContext(), message);
            return;
        }

        showProgressDlg();
        CheckPasswordRequestBody checkPasswordRequestBody = new CheckPasswordRequestBody(password, KidsWatchApp.getInstance().getAccessToken());

        HttpClient.get().checkPassword(checkPasswordRequestBody, new HttpResponseCallback<BaseResponse>(getContext(), EditPhoneFragment.class.getSimpleName()) {
            @Override
            public void DoAfterSuccess(BaseResponse returnData) {
                // The number is read again at the moment of success, so any edits made while the
                // request ran are what gets passed back to FamilyActivity.
                hideProgressDlg();
                ((FamilyActivity)getActivity()).backToEditFragment(mPhoneNumber.getText().toString());
            }

            @Override
            public void handleErrorResponseMessage(int statusCode, Response response) {
                // Error id 5 on the field "password" is shown as a wrong-password message; every
                // other error goes to the base handler.
                if((mBaseResponse.getErrorId() == 5) && (mBaseResponse.getErrorField().equals("password"))) {
                    CommonUtil.showLongMessage(getContext(), getString(R.string.password_error));
                } else {
                    super.handleErrorResponseMessage(statusCode, response);
                }
                hideProgressDlg();
            }

            @Override
            public void DoAfterFailure() {
                hideProgressDlg();
            }
        });
    }
    private void showProgressDlg(){
        if( mRefreshDlg == null )
        {
            mRefreshDlg = new RefreshDialog(getContext());
        }
        mRefreshDlg.show();
    }
    /**
     * Dropping the reference means the next showProgressDlg builds a fresh dialog.
     */
    private void hideProgressDlg(){
        if( mRefreshDlg != null ){
            mRefreshDlg.hide();
            mRefreshDlg = null;
        }
    }
    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPhoneNumber.getWindowToken(), 0);
    }
}
