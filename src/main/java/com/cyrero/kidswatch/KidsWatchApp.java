/*
 * Application subclass that keeps process-wide login state (access token, user id, user name) in
 * static fields, mirrors the token and user id into HttpClient, and when they are missing reads
 * them from the first account of the app's account type in AccountManager, opening LoginActivity
 * if none exists. onCreate wires up the crash handler, DataManager, AppManager lifecycle tracking,
 * the event bus and an optional server domain. It also registers a connectivity receiver that
 * starts an immediate sync, then starts the sync service. It further holds a list of pending watch
 * updates keyed by kid_id, picks the newer of the last GPS and network location fixes, and derives
 * a phone dialing prefix from the SIM or locale country.
 */
package com.cyrero.kidswatch;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.StrictMode;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.common.CrashHandler;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.dataservice.WatchSettingManager;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.HttpResponseCallback;
import com.cyrero.kidswatch.httpservice.MoveTimeHttpUtils;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetRefreshTokenResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetUserInfoResponse;
import com.cyrero.kidswatch.sync.KidWatchSyncAdapter;
import com.cyrero.kidswatch.sync.KidWatchSyncService;
import com.cyrero.kidswatch.ui.User.LoginActivity;
import com.cyrero.kidswatch.ui.update.UpdateDeviceBean;
import com.cyrero.kidswatch.ui.update.WatchUpdateManager;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.client.Response;

public class KidsWatchApp extends MultiDexApplication {

    private static final String TAG = "KidsWatchApp";

    private BroadcastReceiver mConnectivityReceiver;
    /**
     * Assigned in onCreate; getInstance returns null before that.
     */
    private static KidsWatchApp m_instance;
    /**
     * Replaced with a fresh Bus in onCreate; getEventBus also creates one lazily if asked first.
     */
    private static Bus eventBus;

    /**
     * 全局保存用户登录时获得的token 和userID 等信息。
     */

    private static String AccessToken = "";
    /**
     * An empty value means not loaded yet, which sends getCurrentUserID to AccountManager.
     */
    private static String CurrentUserID = "";
    private static String CurrentUserName = "";
    // store watch need update data
    private static List<UpdateDeviceBean> needUpdateDataList;

    public static synchronized KidsWatchApp getInstance() {
        return m_instance;
    }

    public static List<UpdateDeviceBean> getNeedUpdateDataList() {
        if (needUpdateDataList == null) {
            needUpdateDataList = new ArrayList<UpdateDeviceBean>();
        }
        return needUpdateDataList;
    }

    /**
     * Upsert keyed by kid_id: a bean whose kid_id is already present replaces that entry in place,
     * otherwise it is appended. Null beans and empty kid_id are ignored. Example: [A(k1), B(k2)]
     * plus C(k2) becomes [A(k1), C(k2)].
     */
    public static void insertNeedUpdateDataList(UpdateDeviceBean updateDeviceBean) {

        boolean isExisted = false;
        int position = 0;
        if (updateDeviceBean == null || TextUtils.isEmpty(updateDeviceBean.kid_id))
            return;
        for (int i = 0; i < getNeedUpdateDataList().size(); i++) {
            if (updateDeviceBean.kid_id.equals(getNeedUpdateDataList().get(i).kid_id)) {
                isExisted = true;
                position = i;
                break;
            }
        }
        // The loop condition has already called getNeedUpdateDataList, so the list field is
        // non-null here even on first use.
        if (!isExisted)
            needUpdateDataList.add(updateDeviceBean);
        else
            needUpdateDataList.set(position, updateDeviceBean);
    }

    /**
     * Removes the first entry whose kid_id matches; entries added through insertNeedUpdateDataList
     * never share a kid_id.
     */
    public static void removeNeedUpdateDataList(UpdateDeviceBean updateDeviceBean) {

        boolean isExisted = false;
        int position = 0;
        if (updateDeviceBean == null || TextUtils.isEmpty(updateDeviceBean.kid_id))
            return;
        for (int i = 0; i < getNeedUpdateDataList().size(); i++) {
            if (updateDeviceBean.kid_id.equals(getNeedUpdateDataList().get(i).kid_id)) {
                isExisted = true;
                position = i;
                break;
            }
        }
        if (isExisted)
            getNeedUpdateDataList().remove(position);
    }

    /*
     *获取当前access token,如果没有最新值，则去account manager获取
     *
     */
    public String getAccessToken() {
        // A cached non-empty token is reused; otherwise the default account's "auth_token" user
        // data is read. Without an account, LoginActivity is started as a new task that clears
        // existing ones, and the token stays empty.
        if (AccessToken == null || AccessToken.length() <= 0){
            AccountManager am = (AccountManager) getSystemService(ACCOUNT_SERVICE);

            Account account = getDefaultAccount();
            if (account != null)
                AccessToken = am.getUserData(account, "auth_token");
            else{
                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        }
        // Pushed on every call, cached or not, so HttpClient always carries the value returned
        // here.
        HttpClient.setCurrentAccessTokenValue(AccessToken);
        return AccessToken;
    }
    /*
     *设置access token,供httpclient使用
     */
    public void setAccessToken(final String accessToken) {
        AccessToken = accessToken;
        HttpClient.setCurrentAccessTokenValue(AccessToken);
    }

    /*
     * 刷新Access Token
     */
    public void refreshAccessToken(final Callback<Boolean> callback){
        // Two chained requests: the token is refreshed and stored, then user info is fetched with
        // it. The callback gets success(true) only if both succeed; any failure, error response or
        // exception reports failure(null).
        HttpClient.get().refreshToken(new HttpResponseCallback<GetRefreshTokenResponse>(getApplicationContext(), KidsWatchApp.class.getSimpleName()) {
            @Override
            public void DoAfterSuccess(GetRefreshTokenResponse getRefreshTokenResponse) {
                try {
                    setAccessToken(getRefreshTokenResponse.getAccess_token());
                    // getAccessToken returns the token just stored, since it is now non-empty.
                    HttpClient.get().getUserInfo(getInstance().getCurrentUserID(), null, getInstance().getAccessToken(),new HttpResponseCallback<GetUserInfoResponse>(getApplicationContext(), KidsWatchApp.class.getSimpleName()) {
                        @Override
                        public void DoAfterSuccess(GetUserInfoResponse getUserInfoResponse) {
                            callback.success(true, null);
                        }
                        @Override
                        public void DoAfterFailure() {
                            callback.failure(null);
                        }
                        @Override
                        public void handleErrorResponseMessage(int attemptedRequest, final Response response){
                            super.handleErrorResponseMessage(attemptedRequest, response);
                            callback.failure(null);
                        }
                    });
                } catch (Exception ex) {
                    // Catches exceptions from reading the refresh response or starting the second
                    // request, so the caller still receives a failure.
                    callback.failure(null);
                }
            }
            @Override
            public void DoAfterFailure() {
                Log.e(TAG, "refreshAccessToken fail!");
                callback.failure(null);
            }
            @Override
            public void handleErrorResponseMessage(int attemptedRequest, final Response errorResponse){
                super.handleErrorResponseMessage(attemptedRequest, errorResponse);
                Log.e(TAG, "refreshAccessToken fail! response = " + errorResponse.getReason());
                Log.e(TAG, "userId = " + getCurrentUserID());
                callback.failure(null);
            }
        });
    }
    /*
         *获取当前用户名
         */
    public String getCurrentUserName() {
        return CurrentUserName;
    }

    /*
 *设置当前用户名
 */
    public void setCurrentUserName(final String currentUserName) {
        CurrentUserName = currentUserName;
    }

    /*
     *获取当前userID,如果没有最新值，则去account manager获取
     */
    public String getCurrentUserID() {
        // A cached non-empty id is returned without touching AccountManager.
        if (CurrentUserID.length() > 0)
            return CurrentUserID;

        AccountManager am = (AccountManager) getSystemService(ACCOUNT_SERVICE);
        Account account = getDefaultAccount();
        if(account != null) {
            // A non-empty "user_id" is cached through setCurrentUserID, which also updates
            // HttpClient.
            String userId = am.getUserData(account, "user_id");
            if(userId != null && userId.length() > 0) {
                setCurrentUserID(userId);
                return userId;
            }
            // The account exists but has no user id, so the login screen is opened and the empty
            // cached id is returned below.
            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        } else {
            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
        // Reached only on the login paths, so HttpClient receives the unchanged cached id.
        HttpClient.setCurrent_uid(CurrentUserID);
        return CurrentUserID;
    }

    /*
     *设置当前userID
     */
    public void setCurrentUserID(final String currentUserID) {
        CurrentUserID = currentUserID;
        HttpClient.setCurrent_uid(CurrentUserID);
    }
    /*
     * Event Bus to post event cross different pages
     */
    public Bus getEventBus() {
        if(eventBus == null)
            eventBus = new Bus();

        return eventBus;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());

        DataManager.getInstance().setContextDependency(getApplicationContext());
        WatchUpdateManager.clearLastCheckTimeStamp(getApplicationContext());
        // 注册Activity 注册周期监听
        registerActivityLifecycleCallbacks(AppManager.getAppManager());

        m_instance = this;

        eventBus = new Bus();
    /*
     * 获取域名配置，如果存在则修改服务器域名
     */
        String domainName = CommonUtil.getDomain(this);
        // Only a non-empty configured domain overrides HttpClient's server domain.
        if (!TextUtils.isEmpty(domainName)) {
            //域名不为空时，替换httpclient类中域名，
            HttpClient.setDomain(domainName);
        }
        mConnectivityReceiver = new NetworkChangeReceiver();
        // Connectivity broadcasts reach NetworkChangeReceiver, which starts a sync whenever a
        // network is available.
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // start a sync adapter service
        Intent intent = new Intent(this, KidWatchSyncService.class);
        Log.e(TAG, "start KidWatchSyncService");
        this.startService(intent);


        Locale defaultLanguage = Locale.getDefault();
        initPhotoError();//解决拍照时的FileUriExposedException
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Undoes the receiver registration and service start made in onCreate.
        unregisterReceiver(mConnectivityReceiver);
        this.stopService(new Intent(this, KidWatchSyncService.class));
    }

    public class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // No sync is requested without an active network; the account passed is null when none
            // exists.
            if (KidsWatchApp.getInstance().isNetworkConnected()) {
                 KidWatchSyncAdapter.syncImmediately(getApplicationContext(), getDefaultAccount());
            }
        }
    }

    /*
             * Tells you whether the device has an Internet connection
             */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Only the presence of an active network object is checked; its connection state is not
        // read.
        if (cm.getActiveNetworkInfo() == null) {
            Log.e(TAG, "cm.getActiveNetworkInfo() == null ");
            return false;
        } else
            return true;
    }
    /*
     * 获取系统中所有MoveTime账户信息
     */
    public Account[] getMoveTimeAccounts() {
        AccountManager am = (AccountManager) getSystemService(ACCOUNT_SERVICE);
        // The account type comes from the sync_account_type string resource.
        return am.getAccountsByType(getString(R.string.sync_account_type));
    }
    /*
     * 判断当前是否存在MoveTime账户
     */
    public boolean hasAccount() {
        return getMoveTimeAccounts().length > 0;
    }

    /*
     * 返回当前默认账户信息
     */
    public Account getDefaultAccount() {
        Account[] accounts = getMoveTimeAccounts();
        // The first account AccountManager returns is treated as the default; none gives null.
        if (accounts.length > 0) {
            Log.e(TAG, "get default account " + accounts[0]);
            return accounts[0];
        }
        return null;
    }

    public LatLng getCurrentDeviceLocation() {
        LatLng currentDeviceLocation = null;
        try {
            LocationManager mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

            Location netLocation = null;
            Location gpsLocation = null;
            long GPSLocationTime = 0;
            long netLocationTime = 0;

            // Either fine or coarse permission is enough; with neither, a message is shown and
            // null returned.
            if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                CommonUtil.showLongMessage(KidsWatchApp.this, getString(R.string.permission_location));
                return currentDeviceLocation;
            }
            gpsLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            netLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            // Neither fix gives null, exactly one gives that fix, and both give the one with the
            // later fix time.
            if ((gpsLocation == null) && (netLocation == null)) {
                return currentDeviceLocation;
            } else if (gpsLocation == null && netLocation != null) {
                //当GPS信号丢失上次记录为空时，返回网络定位信息
                currentDeviceLocation = new LatLng(netLocation.getLatitude(), netLocation.getLongitude());
                return currentDeviceLocation;
            } else if (netLocation == null && gpsLocation != null) {
                currentDeviceLocation = new LatLng(gpsLocation.getLatitude(), gpsLocation.getLongitude());
                return currentDeviceLocation;
            } else {
                GPSLocationTime = gpsLocation != null ? gpsLocation.getTime() : 0;
                netLocationTime = netLocation != null ? netLocation.getTime() : 0;
                //取GPS与网络定位中较新的一个
                if (0 < GPSLocationTime - netLocationTime) {
                    currentDeviceLocation = new LatLng(gpsLocation.getLatitude(), gpsLocation.getLongitude());
                    return currentDeviceLocation;
                } else {
                    currentDeviceLocation = new LatLng(netLocation.getLatitude(), netLocation.getLongitude());
                    return currentDeviceLocation;
                }
            }
        } catch (Exception ex) {
        }
        // Any exception while reading locations also ends here with null.
        return currentDeviceLocation;
    }

    /**
     * Returns "+" plus the dialing code for the SIM country (or the locale country if the SIM
     * reports none), or an empty string for Latin American Spanish users. When signed in, the
     * watch config's customization flag decides this if it has features, else the "es-419"
     * language does; before sign-in only the language decides.
     */
    public String GetCountryZipCode() {
        boolean isLatSp = false;

        // A non-empty cached user id is taken as signed in.
        if (!CurrentUserID.isEmpty()) { //user Sign in.
            WatchSettingManager settingManager = WatchSettingManager.getInstance();
            if (settingManager.getWatchConfig().haveFeatures())
                isLatSp = settingManager.getWatchConfig().isLATAMCustomized();
            else
                isLatSp = "es-419".equalsIgnoreCase(MoveTimeHttpUtils.getLanguage()) ? true: false;

            if (isLatSp) return "";
        } else { //user only sign up, no sign in.
            if("es-419".equalsIgnoreCase(MoveTimeHttpUtils.getLanguage()))
                return "";
            else
                isLatSp = false;
        }

        String phoneCountry = "";
        String countryZipcode = "";

        TelephonyManager teleMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        phoneCountry = teleMgr.getSimCountryIso().toUpperCase();
        if ((phoneCountry == null) || phoneCountry.isEmpty())
        {
            phoneCountry = Locale.getDefault().getCountry();
        }

        // Each resource entry is split on commas; the entry whose second field equals the country
        // gives its first field as the code.
        final String[] mCountryNumberStrings = getResources().getStringArray(R.array.CountryCodes);
        for (String s : mCountryNumberStrings)
        {
            final String[] mCountryNumber = s.split(",");
            if (mCountryNumber[1].trim().equals(phoneCountry.trim()))
            {
                countryZipcode = mCountryNumber[0];
                break;
            }
        }

        // With no matching entry the result is "+" alone.
        return "+" + countryZipcode;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }
    /**
     * 拍照问题的解决办法:
     * 由于在Android N中Google收紧了对于app间数据交换的限制，直接使用
     * file://形式的Uri在app之间交换文件时会抛出FileUriExposedException。
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void initPhotoError() {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }
}
