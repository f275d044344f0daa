/*
 * Lets the user check whether a newer version of the app is listed in the store and, if so, offers
 * to open the store listing. Tapping the update button starts an asynchronous OkHttp GET of a
 * store page whose base address comes from a shared preference. The callback scrapes a version
 * string from the page and posts it to mVersionHandler. The handler compares it with the installed
 * version name and either shows the download dialog or reports the app as up to date. mStatus ties
 * these steps together: it blocks a second request while one is running and lets a stale
 * newer-version result be dropped.
 */
package com.cyrero.kidswatch.ui.update;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.ui.Dialog.PromptDialog;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class AppUpdateFragment extends Fragment {
    /**
     * Message codes for mVersionHandler: NEW_VERSION_MSG carries a Bundle with a "version" string
     * as obj, and GET_VERSION_ERROR carries nothing.
     */
    private final static int NEW_VERSION_MSG = 0;
    private final static int GET_VERSION_ERROR = 1;
    /** Default shared preference: the app store's base address (default the public store). */
    public static final String STORE_URL_KEY = "store_url";

    // App Update status
    private static final int STATUS_NORMAL = 0;
    /**
     * A tap moves mStatus from any state but CHECKING to CHECKING, and the result moves it to
     * NEW_VERSION, NORMAL or CHECK_ERROR. onPause and the dialog buttons set it back to NORMAL.
     */
    private static final int STATUS_CHECKING = 1;
    private static final int STATUS_NEW_VERSION = 2;
    private static final int STATUS_CHECK_ERROR = 3;

    private TextView mUpdateBtn;
    private TextView mVersion;
    private TextView mInformation;

    /**
     * Built without a Looper argument, so it binds to the thread that creates the fragment; this
     * is how results from the OkHttp worker thread reach code that updates views.
     */
    private Handler mVersionHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if(msg.what == NEW_VERSION_MSG)
            {
                Bundle bundle = (Bundle)msg.obj;
                String targetVersion = "";
                String currentVersion = getAppVersion();
                // If "version" is missing, targetVersion stays empty, which compareVersions reads
                // as 0, so the installed version never counts as older and the up-to-date branch
                // runs.
                if(bundle.get("version")!=null)
                {
                    targetVersion = bundle.get("version").toString();
                }

                //Check version
                if(compareVersions(currentVersion, targetVersion)<0)
                {
                    // A result that arrives after onPause or a dialog choice has reset the status
                    // is dropped, so a stale check cannot raise the dialog.
                    if (mStatus != STATUS_CHECKING) return;
                    mStatus = STATUS_NEW_VERSION;

                    // While the view is hidden the status stays NEW_VERSION, so showNewVersionDlg
                    // can still show the dialog later when this page is made visible.
                    if(getView()!=null && getView().isShown())
                    {
                        showNewVersionDlg();
                    }
                }
                else
                {
                    // isAdded guards getContext and getString, which need the fragment to be
                    // attached to an activity.
                    if(isAdded()){
                        mInformation.setText(R.string.app_is_up_to_date);
                        CommonUtil.showMessage(getContext(), getString(R.string.app_is_up_to_date));
                    }
                    mStatus = STATUS_NORMAL;
                }
            }
            else
            if(msg.what == GET_VERSION_ERROR)
            {
                if(isAdded()){
                    mInformation.setText(R.string.app_is_up_to_date);
                    CommonUtil.showMessage(getContext(), getString(R.string.app_is_up_to_date));
                }
                // checkNewVersion only refuses to start while CHECKING, so a new tap after an
                // error starts another check.
                mStatus = STATUS_CHECK_ERROR;
            }
        }
    };

    private int mStatus = STATUS_NORMAL;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen abandons the running check: the handler then ignores a late
        // newer-version result, and a new tap can start another request.
        if (mStatus == STATUS_CHECKING) mStatus = STATUS_NORMAL;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_app_update, container, false);
        mUpdateBtn = (TextView)view.findViewById(R.id.app_update_btn);
        mUpdateBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                checkNewVersion();
            }
        });
        mVersion = (TextView)view.findViewById(R.id.app_update_status);
        String info = getContext().getString(R.string.current_version) + " " + getAppVersion();
        mVersion.setText(info);

        mInformation = (TextView) view.findViewById(R.id.app_update_desc);
        return view;
    }

    /**
     * Compares dotted versions part by part as numbers ("1.10" is newer than "1.9"); a missing or
     * non-numeric part counts as 0.
     */
    private static int compareVersions(String a, String b)
    {
        // split takes a regex, so the dot is escaped. For example, "1.10" against "1.9" compares 1
        // with 1 and then 10 with 9, which gives a positive result.
        String[] x = a.split("\\."), y = b.split("\\.");
        // The loop runs to the longer array, so "1.2" and "1.2.0" compare equal because the
        // missing part counts as 0.
        for (int i = 0; i < Math.max(x.length, y.length); i++)
        {
            int d = Integer.compare(versionPart(x, i), versionPart(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i)
    {
        try
        {
            // trim lets " 2" parse; a part such as "3-beta" fails to parse and counts as 0.
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    private String getAppVersion()
    {
        String versionName = "";
        try
        {
            String pkName = getContext().getPackageName();
            // getPackageInfo can throw for an unknown package; the catch below then leaves
            // versionName as the empty string.
            versionName = getContext().getPackageManager().getPackageInfo(pkName, 0).versionName;
            if(versionName==null || versionName.length()<=0)
            {
                String empty = "";
                return empty;
            }
        }
        catch (Exception e)
        {
            // Version unavailable; fall back to the default value
        }
        return versionName;
    }

    private void upgradeApp()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The market: URI opens this package's listing in whichever installed app handles that
        // scheme.
        Uri uri = Uri.parse("market://details?id=com.cyrero.kidswatch");
        intent.setData(uri);
        startActivity(intent);
    }

    private boolean hasGooglePlayAccount()
    {
        // The loop stops at the first account whose type is "com.google", so numGoogle is at most
        // 1.
        int numGoogle = 0;
        //Check Google Play account
        AccountManager accountManager = AccountManager.get(getContext()); 
        Account[] accounts = accountManager.getAccounts();

        for(Account account : accounts)
        {
            Log.d("Account","account.name=" + account.name );
            Log.d("Account","account.type=" + account.type);

            if(account.type.equalsIgnoreCase("com.google"))
            {
                numGoogle++;
                break;
            }
        }

        return numGoogle > 0;
    }
    
    /**
     * Get APP update from Google Store.
     */
    private void checkNewVersion()
    {
        // Ignoring taps while CHECKING keeps at most one request in flight.
        if (mStatus == STATUS_CHECKING) return;
        mStatus = STATUS_CHECKING;

        OkHttpClient googleconnect = new OkHttpClient();
        // Both timeouts are 2 seconds; a slower store ends in onFailure and GET_VERSION_ERROR.
        googleconnect.setConnectTimeout(2000, TimeUnit.MILLISECONDS);
        googleconnect.setReadTimeout(2000, TimeUnit.MILLISECONDS);
        // The store's address is a setting (STORE_URL_KEY), so that a test points it at this machine.
        String storeUrl = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString(STORE_URL_KEY, "https://play.google.com");
        Request googlerequest = new Request.Builder()
                .url(storeUrl + "/store/apps/details?id=com.cyrero.kidswatch")
                .get()
                .build();

        // enqueue runs these callbacks on an OkHttp worker thread, so results go through
        // mVersionHandler instead of touching views here.
        googleconnect.newCall(googlerequest).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                mVersionHandler.sendEmptyMessage(GET_VERSION_ERROR);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Only a 404 is handled on its own; every other status code has its body parsed
                // like a normal page.
                String responseBody = response.body().string();
                if (response.code()==404) {
                    // Not listed in the store: report the installed version
                    String serverVersion = getAppVersion();
                    Bundle bundle = new Bundle();
                    bundle.putString("version", serverVersion);
                    Message msg =  mVersionHandler.obtainMessage(NEW_VERSION_MSG,bundle);
                    mVersionHandler.sendMessage(msg);
                }else{
                    String softwareVersion = "softwareVersion";
                    // The version is the text between the first '>' after the first
                    // "softwareVersion" and the next '<'. For example,
                    // softwareVersion"> 2.1.0 </div> yields "2.1.0".
                    int serverVersionStart = responseBody.indexOf(softwareVersion);
                    if (serverVersionStart != -1) {
                        // Cutting the body at the marker makes the following indexOf calls search
                        // only after it.
                        responseBody = responseBody.substring(serverVersionStart);
                        int start = responseBody.indexOf(">");
                        int end = responseBody.indexOf("<", start + 1);
                        // If no '>' follows the marker, start is -1; end is -1 when no '<'
                        // follows. Either case reports an error instead of letting substring
                        // throw.
                        if (start == -1 || end == -1) {
                            mVersionHandler.sendEmptyMessage(GET_VERSION_ERROR);
                            return;
                        }
                        String serverVersion = responseBody.substring(start+1, end).trim();

                        Bundle bundle = new Bundle();
                        bundle.putString("version", serverVersion);
                        Message msg =  mVersionHandler.obtainMessage(NEW_VERSION_MSG,bundle);
                        mVersionHandler.sendMessage(msg);
                    } else {
                        mVersionHandler.sendEmptyMessage(GET_VERSION_ERROR);
                    }
                }
            }
        });
    }

    /**
     * Public so that UpdateActivity can call it when the app tab is chosen. It returns at once
     * unless a newer version is pending, so once a button has been pressed, later calls show
     * nothing.
     */
    public void showNewVersionDlg()
    {
        if (mStatus != STATUS_NEW_VERSION) return;

        PromptDialog.getInstance(getContext())
                .showDownloadDialog(getString(R.string.new_app_version),
                        getString(R.string.new_app_download_message),
                        new PromptDialog.OnBtnClickedCallback() {
                    @Override
                    public void onBtnClicked(int buttonId) {
                        // Button 0 opens the store listing, and any other button only closes the
                        // dialog. Both reset the status, so the dialog appears again only after a
                        // new check finds a newer version.
                        if (buttonId == 0) {
                            mStatus = STATUS_NORMAL;
                            upgradeApp();
                        } else {
                            mStatus = STATUS_NORMAL;
                        }
                    }
                });
    }
}
