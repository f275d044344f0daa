/*
 * Runs a five-page account deletion wizard inside one activity: one Next button moves
 * `currentPage` forward and swaps fragments into one container. Page 2 collects the email and
 * password and posts a verify-user request, and the returned sid is kept. Page 3 collects the
 * emailed code. On page 5 the delete request goes out with the code, email and sid; on success the
 * activity returns `confirmCode` as its result code and finishes. Callers start it through either
 * `startActivityForResult` overload, which pass the session values as extras that `initIntent`
 * reads back. A blocking loading dialog covers each network call, and the resend link on the code
 * page calls back into `sendEmail`.
 */
package com.example.commondataprivacy.deleteAccount;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.commondataprivacy.R;
import com.example.commondataprivacy.http.DeleteUserRequest;
import com.example.commondataprivacy.http.DeleteUserResponse;
import com.example.commondataprivacy.http.HttpResponse;
import com.example.commondataprivacy.http.HttpUtil;
import com.example.commondataprivacy.http.VerifyUserRequest;
import com.example.commondataprivacy.http.VerifyUserResponse;

import retrofit2.Response;

/**
 * A delete account activity that walks the user through the deletion steps
 * */

public class DeleteAccountActivity extends AppCompatActivity implements DeleteAccountFragment3.ResendEmailListener
{
    /**intent key*/
    public static final String CLENT_ID = "client_id";
    public static final String URL = "url";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String USER_ID = "userId";
    public static final String USER_NAME = "user_name";
    public static final String THIRD_USER_ID = "thirdUserId";
    public static final String EMAIL = "email";
    public static final String PASSWORD = "password";
    public static final String THIRD_LOGIN = "third_login";
    public static final String SID = "sid";
    public static final String REQUEST_CODE = "request_code";
    public static final String CONFIRM_CODE = "confirm_code";
    public static final String EMAIL_MATCH = "^\\w[\\w\\.\\-_]*\\w@\\w[\\w\\.\\-_]*\\w\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";

    /**delete account fragment*/
    private static final int DELETE_ACCOUNT_PAGE1 = 0x1;
    private static final int DELETE_ACCOUNT_PAGE2 = 0x2;
    private static final int DELETE_ACCOUNT_PAGE3 = 0x3;
    /**
     * Pages 1 to 5 are consecutive numbers, so `deleteAccountClick` can step from one page to the
     * next with `currentPage++`.
     */
    public static final int DELETE_ACCOUNT_PAGE4 = 0x4;
    public static final int DELETE_ACCOUNT_PAGE5 = 0x5;
    private static final String TAG = "DeleteAccountActivity";

    private TextView mNextTv;
    private TextView mCancelTv;
    private DeleteAccountFragment2 fragment2;
    private DeleteAccountFragment3 fragment3;
    private DeleteAccountFragment4 fragment4;
    private DeleteAccountFragment5 fragment5;
    /**
     * Page the Next button acts on. It is moved forward before the matching goto call runs. It is
     * set back to 3 when the code check fails or the server rejects the deletion.
     */
    private int currentPage = DELETE_ACCOUNT_PAGE1;
    private String email;
    private String password;
    private int clientId;
    private String userId;
    private String accessToken;
    private String url;
    private boolean isThirdLogin;
    private String userName;
    private String thirdUserId;
    /**
     * Code read from page 3 when leaving it; kept here so `deleteAccount` can still send it after
     * that fragment has been replaced.
     */
    private String verifyCode;
    private int requestCode;
    private int confirmCode;
    /**
     * Session id returned by a successful verify-user call; `deleteAccount` sends it, so deletion
     * depends on the verify step having succeeded first.
     */
    private String sid;
    /**
     * Loading dialog; `disMissDialog` sets it back to null, so each `showDialog` after a dismissal
     * builds a new one.
     */
    private AlertDialog dialog;

    /**
     * Starts the wizard from an activity. `requestCode` is stored as an extra and also used as the
     * request code. `confirmCode` is the value the wizard passes to `setResult` after a successful
     * deletion.
     */
    public static void startActivityForResult(Activity activity,
                                              String url,
                                              String userName,
                                              String token,
                                              String userID,
                                              int clientId,
                                              String thirdId,
                                              boolean isThirdLogin,
                                              int requestCode,
                                              int confirmCode)
    {
        Intent intent = new Intent(activity,DeleteAccountActivity.class);
        intent.putExtra(USER_NAME,userName);
        intent.putExtra(THIRD_LOGIN,isThirdLogin);
        intent.putExtra(URL,url);
        intent.putExtra(ACCESS_TOKEN,token);
        intent.putExtra(USER_ID,userID);
        intent.putExtra(THIRD_USER_ID,thirdId);
        intent.putExtra(CLENT_ID,clientId);
        intent.putExtra(REQUEST_CODE,requestCode);
        intent.putExtra(CONFIRM_CODE,confirmCode);
        activity.startActivityForResult(intent,requestCode);
    }

    /**
     * Same extras as the Activity overload, but the result is delivered to the given fragment.
     */
    public static void startActivityForResult(Fragment fragment,
                                              String url,
                                              String userName,
                                              String token,
                                              String userID,
                                              int clientId,
                                              String thirdId,
                                              boolean isThirdLogin,
                                              int requestCode,
                                              int confirmCode)
    {
        Intent intent = new Intent(fragment.getContext(),DeleteAccountActivity.class);
        intent.putExtra(USER_NAME,userName);
        intent.putExtra(THIRD_LOGIN,isThirdLogin);
        intent.putExtra(URL,url);
        intent.putExtra(ACCESS_TOKEN,token);
        intent.putExtra(USER_ID,userID);
        intent.putExtra(THIRD_USER_ID,thirdId);
        intent.putExtra(CLENT_ID,clientId);
        intent.putExtra(REQUEST_CODE,requestCode);
        intent.putExtra(CONFIRM_CODE,confirmCode);
        fragment.startActivityForResult(intent,requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);
        initView();
    }

    private void initView()
    {
        initIntent();
        initTitle();
        initFragment();
        // The Next label is rewritten by `gotoFragment2` and the later page methods, so each page
        // shows its own button text.
        mNextTv = findViewById(R.id.next_tv);
        mCancelTv = findViewById(R.id.cancle_tv);

    }

    private void initIntent()
    {
        Intent intent = getIntent();
        userName = intent.getStringExtra(USER_NAME);
        isThirdLogin = intent.getBooleanExtra(THIRD_LOGIN,false);
        userId = intent.getStringExtra(USER_ID);
        url = intent.getStringExtra(URL);
        userName = intent.getStringExtra(USER_NAME);
        accessToken = intent.getStringExtra(ACCESS_TOKEN);
        thirdUserId = intent.getStringExtra(THIRD_USER_ID);
        // Missing numeric extras fall back to 0, and missing string extras stay null.
        clientId = intent.getIntExtra(CLENT_ID,0);
        requestCode = intent.getIntExtra(REQUEST_CODE,0);
        confirmCode = intent.getIntExtra(CONFIRM_CODE,0);
    }

    private void initTitle()
    {
        Toolbar toolbar = findViewById(R.id.delete_account_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        ImageView imageView = findViewById(R.id.toolbar_back_button);
        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    private void initFragment()
    {
        gotoFragment1();
    }

    private void goToFragment(Fragment fragment)
    {
        FragmentManager fragmentmanager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentmanager.beginTransaction();
        // `replace` removes whichever page is showing. The earlier fragment then reports
        // `isVisible()` false, which the page methods below check before reading from it.
        transaction.replace(R.id.delete_account_fl, fragment, null);
        transaction.commit();
    }

    /**
     * Next button handler, taking the clicked view. Pages 2 and 5 only start a network call, and
     * their callbacks decide whether the page changes. Pages 1, 3 and 4 advance `currentPage`
     * first.
     */
    public void deleteAccountClick(View v)
    {
        switch (currentPage)
        {
            case DELETE_ACCOUNT_PAGE1:
                currentPage ++;
                gotoFragment2();
                break;
            case DELETE_ACCOUNT_PAGE2:
                sendEmail();
                break;
            case DELETE_ACCOUNT_PAGE3:
                // `currentPage` is incremented before `gotoFragment4` runs, so that method puts it
                // back to 3 when the code is not usable.
                currentPage ++;
                gotoFragment4();
                break;
            case DELETE_ACCOUNT_PAGE4:
                currentPage ++;
                gotoFragment5();
                break;
            case DELETE_ACCOUNT_PAGE5:
                deleteAccount();
                break;
            default:
                break;
        }
    }

    private void gotoFragment1()
    {
        Fragment fragment1 = new DeleteAccountFragment1();
        goToFragment(fragment1);
    }

    private void gotoFragment2()
    {
        fragment2 = new DeleteAccountFragment2();
        Bundle bundle = new Bundle();
        // Tells page 2 whether to hide its password field for third-party logins.
        bundle.putBoolean(THIRD_LOGIN,isThirdLogin);
        fragment2.setArguments(bundle);
        goToFragment(fragment2);
        mNextTv.setText(getResources().getString(R.string.delete_account_next));
    }

    /**
     * When page 3 is already on screen, as after a resend, only its countdown restarts and
     * `currentPage` stays as it is. Otherwise a new page is built, and `isRecount` decides whether
     * its countdown starts.
     */
    private void gotoFragment3(boolean isRecount)
    {
        if (fragment3 != null && fragment3.isVisible())
        {
            fragment3.reCount();
        }
        else
        {
            // Set directly rather than incremented, because this is reached both from page 2 and,
            // after a rejected deletion, from page 5.
            currentPage = DELETE_ACCOUNT_PAGE3;
            fragment3 = new DeleteAccountFragment3();
            Bundle bundle = new Bundle();
            bundle.putBoolean(DeleteAccountFragment3.IS_RECOUNT,isRecount);
            fragment3.setArguments(bundle);
            goToFragment(fragment3);
            mNextTv.setText(getResources().getString(R.string.delete_account_ok));
        }

    }

    private void gotoFragment4()
    {
        // The code is read only while page 3 is on screen; otherwise the value read earlier is
        // kept.
        if (fragment3 != null && fragment3.isVisible())
        {
            verifyCode = fragment3.getVerifyCode();
        }

        // stay on the verification code page when the code is not usable
        if (TextUtils.isEmpty(verifyCode))
        {
            Toast.makeText(this,getResources().getString(R.string.valid_code_empty),Toast.LENGTH_SHORT).show();
            // `deleteAccountClick` already moved `currentPage` to 4, so it is put back to keep
            // Next acting on this page.
            currentPage = DELETE_ACCOUNT_PAGE3;
            return;
        }
        else if (verifyCode.length() < 6)
        {
            // Only the length is checked here: 12345 is rejected and 123456 passes. Longer or
            // non-digit codes go on to the server as typed.
            Toast.makeText(this,getResources().getString(R.string.delete_account_vcode_error),Toast.LENGTH_SHORT).show();
            currentPage = DELETE_ACCOUNT_PAGE3;
            return;
        }

        fragment4 = new DeleteAccountFragment4();
        goToFragment(fragment4);

        mNextTv.setText(getResources().getString(R.string.delete_account_next));
    }

    private void gotoFragment5()
    {
        // The last page is shown only when page 4 is the visible one, but the button label changes
        // either way.
        if (fragment4 != null && fragment4.isVisible())
        {
            fragment5 = new DeleteAccountFragment5();
            goToFragment(fragment5);
        }
        mNextTv.setText(getResources().getString(R.string.delete_account_Done));
    }

    private void sendEmail()
    {
        // retrieve account email and password from fragment2
        if (fragment2 != null && fragment2.isVisible())
        {
            email = fragment2.getEmail();
            password = fragment2.getPassword();
        }
        // A password is required only for normal logins; third-party users enter just an email.
        // The checks run in order, and the first failure stops with its own message.
        if (!isThirdLogin && TextUtils.isEmpty(password))
        {
            Toast.makeText(this,getResources().getString(R.string.password_is_empty),Toast.LENGTH_SHORT).show();
            return;
        }
        else if (TextUtils.isEmpty(email))
        {
            Toast.makeText(this, getResources().getString(R.string.email_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        else if (!email.matches(EMAIL_MATCH))
        {
            Toast.makeText(this,getResources().getString(R.string.delete_account_email_error),Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog is shown only after every local check passes, so an early return never leaves
        // it open.
        showDialog();
        VerifyUserRequest request = new VerifyUserRequest();
        request.setAccess_token(accessToken);
        request.setEmail(email);
        request.setPassword(password);
        request.setUsername(userName);
        // `thirdUserId` is sent in the platform field, whatever value the caller passed for it.
        request.setPlatform(thirdUserId);

        HttpUtil.verifyUser(url, clientId,accessToken,userId,request, new HttpResponse<VerifyUserResponse>()
        {
            @Override
            public void onSuccess(Response<VerifyUserResponse> response)
            {
                disMissDialog();
                if (response != null && response.body() != null)
                {
                    Log.i(TAG, "onResponse: " + response.body().toString());
                    VerifyUserResponse verifyResponse = response.body();
                    // A non-zero `errorId` falls through with the dialog already dismissed and no
                    // message, so the user stays on the current page.
                    if (verifyResponse.getErrorId() == 0)
                    {
                        sid = verifyResponse.getSid();
                        // From page 2 this builds page 3 and starts its countdown; on a resend
                        // from page 3 it only restarts the countdown.
                        gotoFragment3(true);
                    }
                }
                else if (response.code() == 500)
                {
                    // Retrofit leaves `body()` null for error statuses, so a 500 reaches this
                    // branch. Third-party users sent no password, so their message mentions only
                    // the email.
                    if (isThirdLogin)
                    {
                        Toast.makeText(DeleteAccountActivity.this, R.string.delete_account_email_error, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(DeleteAccountActivity.this, R.string.delete_account_pw_error_email_error, Toast.LENGTH_SHORT).show();
                    }
                }
                else    // net work error
                {
                    Toast.makeText(DeleteAccountActivity.this,R.string.delete_account_net_error,Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailed(Throwable t)
            {
                disMissDialog();
                Log.i(TAG, "onFailure: " + t.getMessage());
                Toast.makeText(DeleteAccountActivity.this,R.string.delete_account_net_error,Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Final step: sends the code, the fixed confirm value, the email and the sid from the verify
     * step. Success returns the caller's `confirmCode`. A 500 is treated as a wrong code and
     * returns to page 3 without starting the countdown, so resend can be used at once.
     */
    private void deleteAccount()
    {
        showDialog();
        DeleteUserRequest request = new DeleteUserRequest();
        request.setAccess_token(accessToken);
        request.setCode(verifyCode);
        request.setConfirm("confirm");
        request.setEmail(email);
        request.setSid(sid);
        HttpUtil.deleteUser(url, clientId, accessToken,userId,request, new HttpResponse<DeleteUserResponse>()
        {
            @Override
            public void onSuccess(Response<DeleteUserResponse> response)
            {
                disMissDialog();
                 if (response != null && response.body() != null)
                 {
                    DeleteUserResponse verifyResponse = response.body();
                    if (verifyResponse.getErrorId() == 0)
                    {
                        Log.i(TAG, "onResponse: " + response.body().toString());
                        gotoLoginActivity();
                    }
                 }
                 else if (response.code() == 500)
                {
                    Toast.makeText(DeleteAccountActivity.this,R.string.delete_account_vcode_error,Toast.LENGTH_SHORT).show();
                    gotoFragment3(false);
                }
                else    // net work error
                {
                    Toast.makeText(DeleteAccountActivity.this,R.string.delete_account_net_error,Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailed(Throwable t)
            {
                disMissDialog();
                Toast.makeText(DeleteAccountActivity.this,R.string.delete_account_net_error,Toast.LENGTH_SHORT).show();
                Log.i(TAG, "onFailure: " + t.getMessage());
            }
        });
    }

    private void gotoLoginActivity()
    {
        // This result code is how the caller sees a completed deletion; leaving through back or
        // cancel keeps the default cancelled result.
        setResult(confirmCode);
        finish();
    }

    public void deleteAccountCancel(View v)
    {
        finish();
    }

    /**
     * The dialog can't be cancelled by back or an outside touch, so only `disMissDialog` in the
     * network callbacks closes it.
     */
    private void showDialog()
    {
        if (dialog == null)
        {
            View view = LayoutInflater.from(this).inflate(R.layout.loading_rl, null);
            ImageView mImageView = view.findViewById(R.id.loading_iv);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.load_animation);
            mImageView.startAnimation(animation);
            dialog = new AlertDialog.Builder(this, R.style.loading_dialog).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
            dialog.setContentView(view);
        }
        else
        {
            dialog.show();
        }
    }

    private void disMissDialog()
    {
        if (dialog != null)
        {
            dialog.dismiss();
        }

        // Cleared so the next `showDialog` inflates a fresh view and restarts its animation.
        dialog = null;
    }

    /**
     * Called by the resend link on page 3. Page 2 is no longer visible, so `sendEmail` reuses the
     * email and password saved when page 2 was left.
     */
    @Override
    public void resend()
    {
        sendEmail();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
}
