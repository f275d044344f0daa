/*
 * Signs the user in through one of three routes: an account name and password typed in, Facebook,
 * or Twitter. All three end in loginUser, which checks the credentials, resolves the server domain
 * with HttpClient.initDomainByNet, then sends a LoginRequestBody. A successful login saves the
 * account through CommonUtil.addAccount and passes control to LoginActivity.loginSuccess; an
 * account whose expired time is nonzero is first offered to ReactivateAccountDialog. The shared
 * accoutType field is set before a social login starts, so that onActivityResult passes the result
 * to the Facebook CallbackManager or to the Twitter button. Registration goes through the
 * data-privacy screen first and then opens RegisterActivity.
 */
package com.cyrero.kidswatch.ui.User;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyrero.kidswatch.AppManager;
import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.common.RegexTextWatcher;
import com.cyrero.kidswatch.dataservice.KidWatchDataContract;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.HttpResponseCallback;
import com.cyrero.kidswatch.httpservice.MoveTimeHttpUtils;
import com.cyrero.kidswatch.httpservice.RequestBody.LoginRequestBody;
import com.cyrero.kidswatch.httpservice.ResponseBody.RegisterOrLoginResponse;
import com.cyrero.kidswatch.httpservice.SimpleCallback;
import com.cyrero.kidswatch.sync.BaseBusEvent;
import com.cyrero.kidswatch.type.Constants;
import com.example.commondataprivacy.dataPrivacy.DataPrivacyActivity;
import com.example.commondataprivacy.deleteAccount.ReactivateAccountDialog;
import com.example.commondataprivacy.http.DeleteUserRequest;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.squareup.otto.Subscribe;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

/**
 * 用户登录模块。包括facebook登录
 */
public class LoginFragment extends Fragment implements View.OnClickListener {
    /**
     * Request code used to start RegisterActivity; onActivityResult treats a RESULT_OK carrying
     * this code as a finished registration.
     */
    private static final int REGISTER_OK = 1;
    private EditText mLoginUserInput;
    private EditText mLoginPasswordInput;
    private ImageButton showPassword;
    private ImageButton hidePassword;
    private ImageButton mDownBtn;
    private ImageButton mDeleteBtn;
    /**
     * userID, userName and token are filled by the Facebook route in getUserInfo; loginUser
     * declares its own local userName, so this field is not read there.
     */
    private String userID = "";
    private String userName = "";
    private String token = "";
    private Button register;
    private Button login;
    private CallbackManager callbackManager;
    private TwitterLoginButton twitterLoginButton;
    private UserListDialog mUserDialog;
    /**
     * Holds "facebook", "twitter" or "" and decides which SDK, if any, receives activity results;
     * it is set by onClick and by both social login callbacks.
     */
    private String accoutType = "";
    /**
     * Overlay that stays visible from the moment a login is sent until a failure, a cancelled
     * reactivation or a GCM registration event hides it.
     */
    private RelativeLayout mRegistrationProgressBar;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook SDK is initialised before the callback manager is created and the login
        // callback is registered below.
        FacebookSdk.sdkInitialize(getContext());
        Locale locale = Locale.getDefault();
        Log.i("loginFragment", "onCreate: "+locale.getLanguage()+"--"+locale.getCountry());
        callbackManager = CallbackManager.Factory.create();
        // Facebook results reach this callback only through callbackManager.onActivityResult,
        // which onActivityResult calls only while accoutType is "facebook"; a successful login
        // goes on to fetch the profile in getUserInfo.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        getUserInfo();
                    }

                    @Override
                    public void onCancel() {
                        CommonUtil.showMessage(getContext(),getContext().getString(R.string.cancel));
                    }

                    @Override
                    public void onError(FacebookException error) {
                        CommonUtil.showMessage(getContext(),getContext().getString(R.string.exception));
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        register = (Button) view.findViewById(R.id.login_register_btn);
        register.setOnClickListener(this);
        login = (Button) view.findViewById(R.id.login_login_btn);
        login.setOnClickListener(this);
        mLoginUserInput = (EditText) view.findViewById(R.id.input_login_account);
        // The account pattern allows 0 to 60 characters from letters, digits, underscore (via \w),
        // dot, hyphen and @.
        mLoginUserInput.addTextChangedListener(new RegexTextWatcher("[a-zA-Z0-9\\w\\.\\-_@]{0,60}", mLoginUserInput));
        mLoginPasswordInput = (EditText) view.findViewById(R.id.input_login_password);
        // The password pattern allows up to 16 letters or digits; together with the minimum of 8
        // in loginUser, a typed password must be 8 to 16 characters long.
        mLoginPasswordInput.addTextChangedListener(new RegexTextWatcher("[a-zA-Z0-9]{0,16}", mLoginPasswordInput));
        mLoginPasswordInput.setTypeface(Typeface.DEFAULT);
        Button loginBtn = (Button) view.findViewById(R.id.login_facebook_btn);
        loginBtn.setOnClickListener(this);
        Button problemBtn = (Button) view.findViewById(R.id.login_problem_btn);
        problemBtn.setOnClickListener(this);

        showPassword = (ImageButton) view.findViewById(R.id.login_show_password_btn);
        hidePassword = (ImageButton) view.findViewById(R.id.login_hide_password_btn);
        showPassword.setOnClickListener(this);
        hidePassword.setOnClickListener(this);
        mRegistrationProgressBar = (RelativeLayout)view.findViewById(R.id.gcmRegistrationProgressBar);
        // Subscribes receiveEvent to the app event bus; the matching unregister call is in
        // onDestroy.
        KidsWatchApp.getInstance().getEventBus().register(this);
        mDeleteBtn = (ImageButton) view.findViewById(R.id.login_delete_btn);
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoginUserInput.setText("");
            }
        });
        mDownBtn = (ImageButton) view.findViewById(R.id.login_drop_down_btn);
        mDownBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account list dialog is built on the first tap that finds stored users; later
                // taps only show or hide it.
                if (mUserDialog != null) {
                    if (mUserDialog.isShowing()) {
                        mUserDialog.hide();
                    } else {
                        mUserDialog.show();
                    }
                } else {
                    // Reads the saved user names from the content provider; if the cursor is null
                    // or empty, no dialog is made and the next tap runs the query again.
                    Uri uri = KidWatchDataContract.UserEntry.CONTENT_URI;
                    Cursor cursor = getContext().getContentResolver().query(uri,
                            new String[]{"user_name"},
                            null, null, null);
                    if (null != cursor) {
                        if (cursor.getCount() > 0) {
                            ArrayList<String> Users = new ArrayList<>();
                            cursor.moveToFirst();
                            do {
                                Users.add(cursor.getString(cursor.getColumnIndexOrThrow("user_name")));
                            } while (cursor.moveToNext());
                            // The dialog is as wide as the input field and its two buttons
                            // together, so it covers the whole row.
                            int width = mLoginUserInput.getWidth() + mDeleteBtn.getWidth() + mDownBtn.getWidth();
                            mUserDialog = new UserListDialog(getActivity(), mLoginUserInput, width);
                            mUserDialog.setData(Users);
                            mUserDialog.show();
                        }
                        cursor.close();
                    }
                }
            }
        });

        twitterLoginButton = (TwitterLoginButton) view.findViewById(R.id.twitter_login_button);
        twitterLoginButton.setText(getContext().getString(R.string.twitter));
        twitterLoginButton.setBackgroundColor(Color.TRANSPARENT);
        int color = ContextCompat.getColor(getContext(), R.color.blue_two);
        twitterLoginButton.setTextColor(color);
        twitterLoginButton.setTypeface(Typeface.DEFAULT);
        twitterLoginButton.setOnClickListener(this);
        twitterLoginButton.setCallback(new Callback<TwitterSession>() {

            @Override
            public void success(Result<TwitterSession> result) {
                // Token and user id are read from the session manager's active session, not from
                // the result argument.
                TwitterSession session = Twitter.getSessionManager().getActiveSession();
                TwitterAuthToken authToken = session.getAuthToken();
                String newToken = authToken.token;
                String secret = authToken.secret;
                // Token and secret are joined into one password string, e.g. token "abc" and
                // secret "xyz" become "abc|xyz", which is sent with type "twitter".
                newToken = newToken + "|" + secret;
                String twitterUserId = String.valueOf(session.getUserId());
                accoutType = "twitter";
                loginUser(twitterUserId, newToken, accoutType);
            }

            @Override
            public void failure(TwitterException exception) {
                CommonUtil.showMessage(getContext(),exception.getLocalizedMessage());
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        KidsWatchApp.getInstance().getEventBus().unregister(this);
    }

    /**
     * 用户成功注册后被通知返回成功
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a finished registration the user is logged in with a reset flag of false;
        // returning here stops the result from also being passed to an SDK.
        if ((requestCode == REGISTER_OK) && (resultCode == Activity.RESULT_OK)) {
            ((LoginActivity) getActivity()).loginSuccess(false);
            return;
        }else{
            // Any other result, including the data-privacy one, still goes on to the SDK
            // forwarding below.
            if(requestCode == Constants.DATAPRIVACYCODE){
                onActivityResultForDataPrivacy(resultCode);
            }
        }
        // When accoutType is still "", no SDK receives the result.
        if(accoutType.equals("facebook")){
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }else if(accoutType.equals("twitter")){
            twitterLoginButton.onActivityResult(requestCode, resultCode, data);
        }

    }

    private void onActivityResultForDataPrivacy(int resultCode) {

        // AGREECODE leads on to registration and DISAGREECODE closes every activity; any other
        // result code, such as CANCELCODE, does nothing.
        if(Constants.AGREECODE == resultCode){
            //跳转到注册页面
            Intent registerIntent = new Intent(getActivity(), RegisterActivity.class);
            startActivityForResult(registerIntent, REGISTER_OK);
        }
        //关闭程序
        else if(Constants.DISAGREECODE == resultCode){
            AppManager.getAppManager().finishAllActivity();
        }
    }

    private void getUserInfo() {
        // The Facebook access token is stored first and later sent as the password, with the Graph
        // user id as the account name.
        token = AccessToken.getCurrentAccessToken().getToken();
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // If "id" or "name" is missing, the JSONException path sets userID to "not
                        // found" and loginUser is never called, so the overlay and buttons stay
                        // unchanged.
                        JSONObject json = response.getJSONObject();
                        try {
                            userID = json.getString("id");
                            userName = json.getString("name");
                            accoutType = "facebook";
                            loginUser(userID, token, accoutType);
                        } catch (JSONException e) {
                            userID = "not found";
                        }
                    }
                });
        request.executeAsync();
    }

    /**
     * 处理点击事件
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.login_register_btn:
                // Registration always starts with the data-privacy screen; its result comes back
                // to onActivityResultForDataPrivacy.
                DataPrivacyActivity.startActivityForResult(this, Constants.DATAPRIVACYCODE, Constants.AGREECODE, Constants.DISAGREECODE, Constants.CANCELCODE);
                break;
            case R.id.login_login_btn:
                // Null arguments make loginUser read the typed account and password fields.
                loginUser(null, null, null);
                break;
            case R.id.login_facebook_btn:
                // The type is set before the Facebook login starts so that its activity result is
                // forwarded to callbackManager.
                accoutType = "facebook";
                LoginManager.getInstance()
                        .logInWithReadPermissions(this,
                                Arrays.asList("email", "public_profile", "user_friends"));
                break;
            case R.id.login_show_password_btn:
                showPassword.setVisibility(View.GONE);
                hidePassword.setVisibility(View.VISIBLE);
                // The input type changes, the typeface is set back to default, and the cursor
                // moves to the end of the current text.
                mLoginPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                mLoginPasswordInput.setTypeface(Typeface.DEFAULT);
                mLoginPasswordInput.setSelection(mLoginPasswordInput.getText().length());
                break;
            case R.id.login_hide_password_btn:
                showPassword.setVisibility(View.VISIBLE);
                hidePassword.setVisibility(View.GONE);
                mLoginPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                mLoginPasswordInput.setTypeface(Typeface.DEFAULT);
                mLoginPasswordInput.setSelection(mLoginPasswordInput.getText().length());
                break;
            case R.id.login_problem_btn:
                startActivity(new Intent(getActivity(), RetrievePasswordActivity.class));
                break;
            // This only records the type, so the later activity result is forwarded to
            // twitterLoginButton.
            case R.id.twitter_login_button:
                accoutType = "twitter";
                break;
            default:
                break;
        }
    }

    /**
     * 用户登录核心代码
     *
     * @param userID 用户名
     * @param passwd 密码
     * @param type   帐号类型，可能是facebook或twitter，如果是普通账号的话，可以填null
     */
    private void loginUser(String userID, String passwd, String type) {
        String userName;
        String password;
        // A null type means a regular account taken from the input fields; otherwise the social id
        // and token are used as they are.
        if (type == null) {
            userName = mLoginUserInput.getText().toString();
            password = mLoginPasswordInput.getText().toString();
        } else {
            userName = userID;
            password = passwd;
        }

        if (userName.length() <= 0) {
            String toastText = getContext().getString(R.string.account_is_empty);
            Toast.makeText(getContext(), toastText, Toast.LENGTH_LONG).show();
            return;
        }

        if (password.length() <= 0) {
            String toastText = getContext().getString(R.string.password_is_empty);
            Toast.makeText(getContext(), toastText, Toast.LENGTH_LONG).show();
            return;
        }
        // This minimum of 8 characters also applies to the Facebook token and the joined Twitter
        // token.
        if (password.length() < 8) {
            Toast.makeText(getContext(), getString(R.string.passwd_len_short), Toast.LENGTH_LONG).show();
            return;
        }
        // Both buttons stay disabled until doYourLogic or doFailedLogic turns them back on, which
        // blocks repeated submissions.
        login.setEnabled(false);
        register.setEnabled(false);
        mRegistrationProgressBar.setVisibility(View.VISIBLE);


        // Final copies let the anonymous callbacks below use the chosen credentials.
        final String user = userName;
        final String pwd = password;
        final String type0 = type;
        // The server domain is resolved from the account name first; the login request is sent
        // only when doNext runs.
        HttpClient.initDomainByNet(userName, new SimpleCallback() {
            @Override
            public void doNext() {
                LoginRequestBody info = new LoginRequestBody(user, pwd, type0, CommonUtil.getDeviceSource());
                HttpClient.get().loginUser(info, new HttpResponseCallback<RegisterOrLoginResponse>(
                        getContext()
                        , LoginFragment.class.getSimpleName()) {

                    @Override
                    public void DoAfterSuccess(RegisterOrLoginResponse response) {
                        // A nonzero expired time sends the response to the reactivation flow
                        // instead of logging in straight away.
                        long accountExpiredTime = response.getAccountExpiredTime();
                        if (accountExpiredTime == 0) {//账号没有注销
                            doYourLogic(response);
                        } else {//账号已经注销
                            doExpiredLogic(response);
                        }
                    }

                    private void doExpiredLogic(final RegisterOrLoginResponse response) {
                        String accessToken = response.getAccess_token();
                        String userId = response.getUserId();
                        DeleteUserRequest request = new DeleteUserRequest();
                        request.setAccess_token(accessToken);
                        String ROOT = HttpClient.ROOT;
                        // Reactivating goes on to the normal login with the same response;
                        // cancelling re-enables the buttons and hides the overlay.
                        ReactivateAccountDialog reactivateAccountDialog = new ReactivateAccountDialog(LoginFragment.this.getContext(),
                                ROOT, 2, accessToken, userId, request,
                                new ReactivateAccountDialog.DialogListener() {

                                    @Override
                                    public void reactivate() {
                                        doYourLogic(response);
                                    }

                                    @Override
                                    public void cancel() {
                                        doFailedLogic();
                                    }
                                });
                    }

                    // The account is saved with the type argument of loginUser.
                    private void doYourLogic(RegisterOrLoginResponse response) {

                        // The account is stored under the entered or social name together with the
                        // server user id and the access token returned by the server.
                        String user_id = response.getUserId();
                        String token = response.getAccess_token();
                        CommonUtil.addAccount(getContext(), user, user_id, token, type0);
                        ((LoginActivity) getActivity()).loginSuccess(response.getResetPassword());
                        login.setEnabled(true);
                        register.setEnabled(true);
                        MoveTimeHttpUtils.setUserLanguage();
                    }

                    @Override
                    public void DoAfterFailure() {
                        doFailedLogic();
                    }

                    private void doFailedLogic() {
                        login.setEnabled(true);
                        register.setEnabled(true);
                        mRegistrationProgressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void handleErrorResponseMessage(int code, Response response) {
                        // Codes 5 and 6 show the account/password mismatch message; all other
                        // codes use the inherited handling, and both cases then restore the
                        // buttons and overlay.
                        if (code == 6 || code == 5) {//用户名或密码错误
                            CommonUtil.showMessage(getContext(), getString(R.string.username_password_not_match));
                        } else {
                            super.handleErrorResponseMessage(code, response);
                        }
                        doFailedLogic();
                    }
                });
            }
        });
    }

    @Subscribe
    public void receiveEvent(BaseBusEvent baseBusEvent) {

        // The overlay is hidden on either GCM registration outcome, whether or not a login is in
        // progress.
        if (baseBusEvent.type.equals("GCM_REGISTRATION_SUCCEED") || baseBusEvent.type.equals("GCM_REGISTRATION_FAILURE")) {
            mRegistrationProgressBar.setVisibility(View.GONE);
        }
    }


}
