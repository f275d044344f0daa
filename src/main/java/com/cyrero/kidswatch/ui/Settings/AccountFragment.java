/*
 * Shows the signed-in user's email, username and phone on the account settings screen, and sends
 * taps to logout, account deletion or one of three edit screens. The values come from a server
 * fetch made each time the view is built. The fetched email and phone are kept in fields and
 * passed as arguments to the email and phone edit fragments, which replace this one in the
 * settings container and put it on the back stack. While resumed, the fragment listens on the app
 * event bus, so the edit screens can push new email or phone values into its labels.
 */
package com.cyrero.kidswatch.ui.Settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.HttpResponseCallback;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetUserInfoResponse;
import com.cyrero.kidswatch.sync.BaseBusEvent;
import com.example.commondataprivacy.deleteAccount.DeleteAccountActivity;
import com.squareup.otto.Subscribe;

public class AccountFragment extends Fragment implements View.OnClickListener
{

    private static final String TAG = "AccountFragment";
    private TextView mEmail, mAccount, mPhone;
    private TextView mLogout;
    private RelativeLayout rlDeleteAccount;
    private RelativeLayout mEmailContainer, mPasswordContainer, mPhoneContainer;
    /**
     * Set from the user-info response and passed to ChangeEmailFragment or ChangePhoneFragment;
     * stays "Unknown" if the fetch fails or has not returned when a container is tapped.
     */
    private String Email = "Unknown";
    private String Phone = "Unknown";
    /**
     * Passed as both of the last two arguments to DeleteAccountActivity.startActivityForResult;
     * onActivityResult compares the returned result code with it.
     */
    private int REQ_CODE = 0x100;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_setting_account, container, false);
        mLogout = (TextView) view.findViewById(R.id.btn_logout);
        mLogout.setOnClickListener(this);
        mEmail = (TextView) view.findViewById(R.id.user_info_email);
        mAccount = (TextView) view.findViewById(R.id.user_info_account);
        mPhone = (TextView) view.findViewById(R.id.user_info_phone);
        mEmailContainer = (RelativeLayout) view.findViewById(R.id.email_container);
        mEmailContainer.setOnClickListener(this);
        mPasswordContainer = (RelativeLayout) view.findViewById(R.id.password_container);
        mPasswordContainer.setOnClickListener(this);
        mPhoneContainer = (RelativeLayout) view.findViewById(R.id.phone_container);
        mPhoneContainer.setOnClickListener(this);
        // Runs every time the view is created, including when the fragment comes back from the
        // back stack, so the labels are fetched again after an edit screen closes. The request is
        // asynchronous, so the delete row below is wired before any reply arrives.
        HttpClient.get().getUserInfo(KidsWatchApp.getInstance().getCurrentUserID(), null, KidsWatchApp.getInstance().getAccessToken(), new HttpResponseCallback<GetUserInfoResponse>(getContext(), AccountFragment.class.getSimpleName())
        {

            @Override
            public void DoAfterSuccess(GetUserInfoResponse getUserInfoResponse)
            {
                mEmail.setText(getUserInfoResponse.email);
                Email = getUserInfoResponse.email;
                Phone = getUserInfoResponse.phone;
                mAccount.setText(getUserInfoResponse.username);
                mPhone.setText(getUserInfoResponse.phone);

            }

            // On failure the labels keep their layout text, and Email and Phone keep their
            // previous values.
            @Override
            public void DoAfterFailure()
            {

            }

        });

        rlDeleteAccount = (RelativeLayout) view.findViewById(R.id.rl_delete_account);
        rlDeleteAccount.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered only while resumed, so receiveEvent gets only events posted between onResume
        // and onPause; the unregister in onPause pairs with this call.
        KidsWatchApp.getInstance().getEventBus().register(this);
    }

    @Override
    public void onPause()
    {
        KidsWatchApp.getInstance().getEventBus().unregister(this);
        super.onPause();
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        // A transaction is begun for every click, but only the three edit cases set it up and
        // commit it.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        switch(id)
        {
            case R.id.btn_logout:
            {

                CommonUtil.removeDeviceTokenAndLogout(getContext(), TAG, true);
            }
            break;
            case R.id.email_container:
            {
                // Custom animations must be set before replace to apply to this transaction; the
                // pop animations play when the back stack entry is popped.
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                ChangeEmailFragment changeEmailFragment = new ChangeEmailFragment();
                Bundle bundle = new Bundle();
                bundle.putString("email", Email);
                changeEmailFragment.setArguments(bundle);
                transaction.replace(R.id.setting_container, changeEmailFragment, null);
                // The back stack entry lets back navigation, including the child's onBackPressed
                // call on success, return to this fragment. The host must be a SettingsActivity or
                // the casts below throw ClassCastException; its level counter goes up once for
                // each screen pushed here.
                transaction.addToBackStack(null);
                transaction.commit();
                ((SettingsActivity)getActivity()).level++;
                ((SettingsActivity)getActivity()).setSettingTitle(getString(R.string.email));
            }
            break;

            case R.id.password_container:
            {
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
                transaction.replace(R.id.setting_container, changePasswordFragment, null);
                transaction.addToBackStack(null);
                transaction.commit();
                ((SettingsActivity)getActivity()).level++;
                ((SettingsActivity)getActivity()).setSettingTitle(getString(R.string.change_password));
            }
            break;

            case R.id.phone_container:
            {
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                ChangePhoneFragment changePhoneFragment = new ChangePhoneFragment();
                Bundle bundle = new Bundle();
                bundle.putString("phone", Phone);
                changePhoneFragment.setArguments(bundle);
                transaction.replace(R.id.setting_container, changePhoneFragment, null);
                transaction.addToBackStack(null);
                transaction.commit();
                ((SettingsActivity)getActivity()).level++;
                ((SettingsActivity)getActivity()).setSettingTitle(getString(R.string.phone));
            }
            break;
            case R.id.rl_delete_account:
            {
                toDeleted();
            }
            break;
        }
    }

    private void toDeleted()
    {
        // Hands the server root, the username label's current text, the access token and the user
        // ID to the deletion screen. The username is whatever the last user-info fetch set, or the
        // layout default.
        DeleteAccountActivity.startActivityForResult(this, HttpClient.ROOT,
                mAccount.getText().toString(),
                KidsWatchApp.getInstance().getAccessToken(), KidsWatchApp.getInstance().getCurrentUserID(),
                2, "", false,
                REQ_CODE, REQ_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Compares the returned result code with REQ_CODE; a match logs the user out the same way
        // the logout button does.
        if (resultCode == REQ_CODE)
            CommonUtil.removeDeviceTokenAndLogout(getContext(), TAG, true);
    }

    @Subscribe
    public void receiveEvent(BaseBusEvent event) {
        // event.info is cast to String, so the poster must send the new value as a String. Only
        // the label changes; the Email and Phone fields keep the fetched values until the next
        // fetch.
        if (event.type.equals("ACCOUNT_CHANGE_EMAIL")) {
            mEmail.setText((String) event.info);
        }
        if (event.type.equals("ACCOUNT_CHANGE_PHONE")) {
            mPhone.setText((String) event.info);

        }
    }

}
