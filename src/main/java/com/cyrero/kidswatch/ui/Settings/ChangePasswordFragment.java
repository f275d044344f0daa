/*
 * Changes the account password from three fields: the current, new and confirmation passwords.
 * ChangePassword checks, in order, that the new and confirmation match, that all three are filled,
 * and that the new one is 8 to 16 characters. It shows a message for the first rule broken and
 * sends the request only when all pass. After success the activity's back handling leaves this
 * screen.
 */
package com.cyrero.kidswatch.ui.Settings;

import android.os.Bundle;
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
import com.cyrero.kidswatch.httpservice.RequestBody.ChangePasswordRequestBody;
import com.cyrero.kidswatch.httpservice.ResponseBody.BaseResponse;

public class ChangePasswordFragment extends Fragment implements View.OnClickListener
{

    TextView ChangePassword;
    EditText NewPassword;
    EditText ConfirmPassword;
    EditText OriginPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);
        OriginPassword = (EditText)view.findViewById(R.id.origin_pwd_et);
        // Each field's watcher gets a pattern of up to 16 letters or digits; the minimum length is
        // checked only on submit.
        OriginPassword.addTextChangedListener(new RegexTextWatcher("[a-zA-Z0-9]{0,16}", OriginPassword));
        NewPassword = (EditText)view.findViewById(R.id.new_pwd_et);
        NewPassword.addTextChangedListener(new RegexTextWatcher("[a-zA-Z0-9]{0,16}", NewPassword));
        ConfirmPassword = (EditText)view.findViewById(R.id.confirm_pwd_et);
        ConfirmPassword.addTextChangedListener(new RegexTextWatcher("[a-zA-Z0-9]{0,16}", ConfirmPassword));
        ChangePassword = (TextView)view.findViewById(R.id.btn_change_pwd);
        ChangePassword.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        switch (id)
        {
            case R.id.btn_change_pwd:
            {
               ChangePassword();
            }
            break;
        }
    }

    private void ChangePassword()
    {
        String originPwd = OriginPassword.getText().toString();
        String newPwd = NewPassword.getText().toString();
        String confirmPwd = ConfirmPassword.getText().toString();
        // A mismatch is checked before emptiness, so two empty new fields count as equal and reach
        // the empty check: new "" and confirm "" show password_is_empty.
        if( !newPwd.equals(confirmPwd) )
        {
            CommonUtil.showMessage(getContext(), getString(R.string.password_not_same));
        }
        else
        {
            if(!originPwd.isEmpty() && !newPwd.isEmpty() && !confirmPwd.isEmpty() )
            {
                // Only the new password's length is checked, since the confirmation equals it and
                // the current one is sent as typed. For example, "abc12" has 5 characters and
                // shows password_length without a request.
                if( newPwd.length() > 16 || newPwd.length() < 8 )
                {
                    CommonUtil.showMessage(getContext(), getString(R.string.password_length));
                    return;
                }
                // The access token is read from the app instance at submit time.
                ChangePasswordRequestBody request = new ChangePasswordRequestBody(originPwd, newPwd, KidsWatchApp.getInstance().getAccessToken());
                HttpClient.get().changePassword(request, new HttpResponseCallback<BaseResponse>(getContext(), ChangePasswordFragment.class.getSimpleName())
                {
                    @Override
                    public void DoAfterSuccess(BaseResponse baseResponse)
                    {
                        // The reply is asynchronous; if the fragment was detached in the meantime,
                        // getString and getActivity cannot be used, so nothing is shown.
                        if (!ChangePasswordFragment.this.isAdded())
                        {
                            return;
                        }
                        CommonUtil.showMessage(getContext(), getString(R.string.change_password_succeed));
                        // Runs the activity's back handling to return from this screen to the one
                        // that pushed it.
                        getActivity().onBackPressed();
                    }

                    @Override
                    public void DoAfterFailure()
                    {
                        if (ChangePasswordFragment.this.isAdded())
                            CommonUtil.showMessage(getContext(), getString(R.string.change_password_failed));
                    }
                });
            }
            else
            {
                CommonUtil.showMessage(getContext(), getString(R.string.password_is_empty));
            }
        }
    }

}
