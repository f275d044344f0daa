/*
 * Builds the account step of registration: account name, password, confirmation and an agreement
 * checkbox whose terms link posts MSG_SHOW_PRIVACY on the app bus. Each field is checked when it
 * loses focus, and leaving the account field also asks the server whether the name is taken. The
 * hosting activity calls onNext, which rechecks everything and returns true only once the current
 * name equals mCheckedName, the last name the server reported as unregistered. Otherwise onNext
 * starts that check and returns false; a free name then posts MSG_TO_LINK_ACCOUNT so the activity
 * advances without another tap.
 */
package com.cyrero.kidswatch.ui.User;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.common.RegexTextWatcher;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.HttpResponseCallback;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetUserInfoResponse;
import com.cyrero.kidswatch.ui.Dialog.RefreshDialog;

import retrofit.client.Response;

public class RegisterActivityFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {

    private View mView;
    private EditText mAccount;
    private TextView mAccountDesc;
    private ImageView mAccountOk;
    private ImageView mAccountFailed;
    private EditText mPassword;
    private TextView mPasswordDesc;
    private ImageView mPasswordShow;
    private ImageView mPasswordHide;
    private EditText mConfirm;
    private TextView mConfirmDesc;
    private ImageView mConfirmShow;
    private ImageView mConfirmHide;
    private CheckBox mAgreeCheck;
    private TextView mAgreeText;
    private LinearLayout mAgreeLayout;
    /**
     * Last account name the server answered with error code 6 for; onNext compares against it, so
     * a name changed after a successful check is checked again.
     */
    private String mCheckedName = "";

    /**
     * The getters read the current field text directly, so they only work after onCreateView has
     * bound the fields.
     */
    public String getAccount() { return mAccount.getText().toString(); }

    public String getPassword() { return mPassword.getText().toString(); }

    public String getConfirm(){ return mConfirm.getText().toString(); }

    public RegisterActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        mView = view;
        mAccount = (EditText) view.findViewById(R.id.register_account_et);
        // The pattern given to the watcher starts at length 0, whereas onFocusChange and onNext
        // require 4 to 60 characters; in Java \w already covers letters, digits and underscore, so
        // the class adds only dot, hyphen and @.
        mAccount.addTextChangedListener(new RegexTextWatcher("[a-zA-Z0-9\\w\\.\\-_@]{0,60}", mAccount));
        mAccount.setOnFocusChangeListener(this);
        mAccountDesc = (TextView) view.findViewById(R.id.register_account_hint_tv);
        mAccountOk = (ImageView) view.findViewById(R.id.register_account_ok_bt);
        mAccountFailed = (ImageView) view.findViewById(R.id.register_account_fail_bt);

        mPassword = (EditText) view.findViewById(R.id.register_password_et);
        // Password and confirm fields get the same letters-and-digits pattern with at most 16
        // characters; the 8-character minimum is checked on focus loss and in onNext.
        mPassword.addTextChangedListener(new RegexTextWatcher("[a-zA-Z0-9]{0,16}", mPassword));
        mPassword.setOnFocusChangeListener(this);
        mPasswordDesc = (TextView) view.findViewById(R.id.register_password_hint_tv);
        mPasswordShow = (ImageView) view.findViewById(R.id.register_password_show_btn);
        mPasswordShow.setOnClickListener(this);
        mPasswordHide = (ImageView) view.findViewById(R.id.register_password_hide_btn);
        mPasswordHide.setOnClickListener(this);

        mConfirm = (EditText) view.findViewById(R.id.register_confirm_et);
        mConfirm.addTextChangedListener(new RegexTextWatcher("[a-zA-Z0-9]{0,16}", mConfirm));
        mConfirm.setOnFocusChangeListener(this);
        mConfirmDesc = (TextView) view.findViewById(R.id.register_confirm_hint_tv);
        mConfirmShow = (ImageView) view.findViewById(R.id.register_confirm_show_btn);
        mConfirmShow.setOnClickListener(this);
        mConfirmHide = (ImageView) view.findViewById(R.id.register_confirm_hide_btn);
        mConfirmHide.setOnClickListener(this);

        mAgreeCheck = (CheckBox) view.findViewById(R.id.register_account_agree_check);
        mAgreeText = (TextView) view.findViewById(R.id.register_account_agree_text);
        String text1 = getString(R.string.i_have_read);
        String text2 = getString(R.string.user_terms_privacy_policy);
        // len marks the end of the plain part, and the link span starts at len+1 to skip the
        // joining space. For example, if text1 has 12 characters the grey span covers 0 to 12 and
        // the link covers 13 to 13 plus the length of text2.
        int len = text1.length();
        SpannableStringBuilder builder  = new SpannableStringBuilder(text1 + " " + text2);
        ForegroundColorSpan forgroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.grey));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(getContext(),R.color.grey));
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
                KidsWatchApp.getInstance().getEventBus().post(new RegisterBusEvent(RegisterBusEvent.MSG_SHOW_PRIVACY));
            }
        };
        builder.setSpan(forgroundColorSpan, 0, len, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.setSpan(clickableSpan, len+1, len+1 + text2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        mAgreeText.setText(builder);
        // LinkMovementMethod lets taps on the clickable span reach its onClick, which posts the
        // privacy event to RegisterActivity.
        mAgreeText.setMovementMethod(LinkMovementMethod.getInstance());
        // Tapping the sentence toggles the checkbox, so the text acts as the checkbox's label.
        mAgreeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAgreeCheck.setChecked(!mAgreeCheck.isChecked());
            }
        });

        mAgreeLayout = (LinearLayout) view.findViewById(R.id.register_account_agree_layout);

        return view;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Validation runs only when a field loses focus.
        if (hasFocus){
            return;
        }

        switch (v.getId()){
            case R.id.register_account_et:
                String account = mAccount.getText().toString();
                // Accepts 4 to 60 word characters, dots, hyphens or @: "ab.c" passes, while "abc"
                // or a name with a space fails and shows the red hint without contacting the
                // server.
                if (!account.matches("[a-zA-Z0-9\\w\\.\\-_@]{4,60}")){
                    mAccountOk.setVisibility(View.GONE);
                    mAccountFailed.setVisibility(View.VISIBLE);
                    mAccountDesc.setText(R.string.register_account_hint);
                    mAccountDesc.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                    return;
                } else {
                    mAccountOk.setVisibility(View.VISIBLE);
                    mAccountFailed.setVisibility(View.GONE);
                    mAccountDesc.setTextColor(ContextCompat.getColor(getContext(), R.color.grey));
                }

                // A name that passes the pattern is checked against the server without the
                // progress dialog, so a later onNext can skip the round trip when the result is
                // already stored in mCheckedName.
                checkAccountExist(account, false);
                break;

            case R.id.register_password_et:
                // Both branches show the same hint, and only the colour tells whether the password
                // is 8 to 16 letters or digits; for example, "abcd1234" passes and "abc_1234"
                // fails.
                if (mPassword.getText().toString().matches("[a-zA-Z0-9]{8,16}")){
                    mPasswordDesc.setTextColor(ContextCompat.getColor(getContext(), R.color.grey));
                    mPasswordDesc.setText(R.string.register_password_hint);
                } else {
                    mPasswordDesc.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                    mPasswordDesc.setText(R.string.register_password_hint);
                }
                break;

            case R.id.register_confirm_et:
                // The confirmation is only compared with the password, not checked against the
                // pattern itself.
                if (mPassword.getText().toString().equals(mConfirm.getText().toString())){
                    mConfirmDesc.setTextColor(ContextCompat.getColor(getContext(), R.color.grey));
                    mConfirmDesc.setText(R.string.register_confirm_hint);
                } else{
                    mConfirmDesc.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                    mConfirmDesc.setText(R.string.password_not_same);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Each field has a show and a hide button, of which one is visible at a time, and a tap
        // swaps them. The show buttons set the masked password variation and the hide buttons the
        // visible one.
        switch (v.getId()){
            case R.id.register_password_show_btn:
                mPasswordShow.setVisibility(View.GONE);
                mPasswordHide.setVisibility(View.VISIBLE);
                mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;

            case R.id.register_password_hide_btn:
                mPasswordShow.setVisibility(View.VISIBLE);
                mPasswordHide.setVisibility(View.GONE);
                mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                break;

            case R.id.register_confirm_show_btn:
                mConfirmShow.setVisibility(View.GONE);
                mConfirmHide.setVisibility(View.VISIBLE);
                mConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;

            case R.id.register_confirm_hide_btn:
                mConfirmShow.setVisibility(View.VISIBLE);
                mConfirmHide.setVisibility(View.GONE);
                mConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                break;

            default:
                break;
        }
    }

    /**
     * Checks run in order and stop at the first failure, marking that field red: agreement,
     * account pattern, password pattern, then confirmation match. An account that passes them is
     * accepted only if it equals mCheckedName; otherwise a server check with the dialog is
     * started, false is returned, and the advance comes later through the bus event.
     */
    public boolean onNext(){
        if (!mAgreeCheck.isChecked()){
            CommonUtil.showMessage(getContext(), getString(R.string.must_select_agree));
            return false;
        }

        String account = mAccount.getText().toString();
        if (!account.matches("[a-zA-Z0-9\\w\\.\\-_@]{4,60}")){
            mAccountOk.setVisibility(View.GONE);
            mAccountFailed.setVisibility(View.VISIBLE);
            mAccountDesc.setText(R.string.register_account_hint);
            mAccountDesc.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
            return false;
        }
        String passwd = mPassword.getText().toString();
        if (!passwd.matches("[a-zA-Z0-9]{8,16}")){
            mPasswordDesc.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
            mPasswordDesc.setText(R.string.register_password_hint);
            return false;
        }
        if (!passwd.equals(mConfirm.getText().toString())){
            mConfirmDesc.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
            mConfirmDesc.setText(R.string.password_not_same);
            return false;
        }

        if (!account.equals(mCheckedName)){
            checkAccountExist(account, true);
            return false;
        } else {
            // Focus is cleared and the keyboard hidden before the activity replaces this fragment
            // with the link step.
            clearState();
            return true;
        }
    }

    private void hideSoftInput(){
        InputMethodManager inputManager  = (InputMethodManager)getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of the root view kept from onCreateView, so the view must already
        // exist.
        inputManager.hideSoftInputFromWindow(mView.getWindowToken(), 0);
    }

    private void clearState(){
        mAccount.clearFocus();
        mPassword.clearFocus();
        mConfirm.clearFocus();
        hideSoftInput();
    }

    /**
     * Looks the account up with getUserInfo: a successful answer means the name exists and marks
     * it as used, while error code 6 marks it free and stores it in mCheckedName. blNext is true
     * only when called from onNext, and only then is the progress dialog shown.
     */
    private void checkAccountExist(final String account, final boolean blNext){
        final RefreshDialog refreshDlg = new RefreshDialog(getContext());
        if (blNext){
            refreshDlg.show();
        }
        // The account goes in the second argument, and the other two are left empty.
        HttpClient.get().getUserInfo("", account,"",
                new HttpResponseCallback<GetUserInfoResponse>(getContext(), RegisterActivityFragment.class.getSimpleName())
                {
                    @Override
                    public void DoAfterSuccess(GetUserInfoResponse registerOrLoginResponse) {
                        // A found user means the name is taken, so mCheckedName is left unchanged
                        // and onNext will not advance with this name.
                        mAccountOk.setVisibility(View.GONE);
                        mAccountFailed.setVisibility(View.VISIBLE);
                        mAccountDesc.setText(R.string.account_used);
                        mAccountDesc.setTextColor(ContextCompat.getColor(RegisterActivityFragment.this.getContext(), R.color.red));
                        if (blNext){
                            refreshDlg.hide();
                        }
                    }

                    @Override
                    public void handleErrorResponseMessage(int errCode, Response reponse)
                    {
                        // 6: user name not registered yet
                        if (errCode == 6){
                            mAccountOk.setVisibility(View.VISIBLE);
                            mAccountFailed.setVisibility(View.GONE);
                            mAccountDesc.setText(R.string.register_account_hint);
                            mAccountDesc.setTextColor(ContextCompat.getColor(RegisterActivityFragment.this.getContext(), R.color.grey));
                            mCheckedName = account;
                        } else {
                            // Other error codes go to the base handler and leave the name
                            // unconfirmed.
                            super.handleErrorResponseMessage(errCode, reponse);
                        }
                        // Only checks started from onNext hide the dialog, and only those that
                        // found the name free post the advance event.
                        if (blNext){
                            clearState();
                            refreshDlg.hide();
                            if (errCode == 6) KidsWatchApp.getInstance().getEventBus().post(new RegisterBusEvent(RegisterBusEvent.MSG_TO_LINK_ACCOUNT));
                        }
                    }

                    @Override
                    public void DoAfterFailure() {
                        // On failure the name stays unconfirmed, and only the dialog opened by
                        // onNext is closed.
                        if (blNext){
                            refreshDlg.hide();
                        }
                    }
                });
    }

    @Override
    public void onResume(){
        super.onResume();
    }
}
