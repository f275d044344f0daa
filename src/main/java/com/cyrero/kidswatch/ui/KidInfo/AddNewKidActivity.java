/*
 * Runs a multi-step screen that adds a kid or shows an existing one, putting one fragment per step
 * into a single container while the fields below hold what the fragments pass in through the
 * public setters. In add mode a watch is bound by typed IMEI or by a scanned code, which runs a
 * chain of server checks before the identity step opens. Finishing then either creates the kid and
 * writes its default watch configuration, or adds the user as a contact of the scanned kid, chosen
 * by addMethod. In check mode an admin can save edits after the watch's configuration is read.
 */
package com.cyrero.kidswatch.ui.KidInfo;

import android.Manifest;
import android.accounts.Account;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.common.DataUti;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.dataservice.DataManagerCallback;
import com.cyrero.kidswatch.dataservice.WatchSettingManager;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.HttpResponseCallback;
import com.cyrero.kidswatch.httpservice.MoveTimeHttpUtils;
import com.cyrero.kidswatch.httpservice.RequestBody.AddContactRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.AddKidRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.UpdateKidRequestBody;
import com.cyrero.kidswatch.httpservice.ResponseBody.AddKidResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.BaseResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetContactListResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetIndividualKidInfoResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetUserInfoResponse;
import com.cyrero.kidswatch.sync.BaseBusEvent;
import com.cyrero.kidswatch.sync.KidWatchSyncAdapter;
import com.cyrero.kidswatch.type.WatchConfig;
import com.cyrero.kidswatch.type.kidItem;
import com.cyrero.kidswatch.ui.map.WatchPowerModeActivity;
import com.squareup.otto.Subscribe;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

/*
 * The maximum relationship is 10.
 */


public class AddNewKidActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request codes that onActivityResult uses to route a result to the scan decoder, the kid-info
     * fragment or the identity fragment, so every code must stay distinct.
     */
    public final static int TAKE_PHOTO_REQUEST = 1001;
    public final static int PICK_IMAGE_FROM_GALLERY_REQUEST = 1003;
    public final static int SCAN_QRCODE = 1004;
    public final static int IDENTITY_TAKE_PHOTO_REQUEST = 1005;
    public final static int IDENTITY_PICK_IMAGE_FROM_GALLERY_REQUEST = 1006;
    private final static String TAG = "AddNewKidActivity";

    /**
     * Step numbers 1 to 4. They are the gotoStep and setStepTitle cases and, minus one, the index
     * of the highlighted dot in mStepIndicator.
     */
    private final int ADD_WATCH = 1;
    private final int ADD_IDENTITY = 2;
    private final int ADD_KID_INFO = 3;
    private final int FINISHING_STEP = 4;

    /**
     * Compared with the method_input_to_add and method_scan_to_add strings to choose between
     * createKid and addExistingKid. It starts as the input method in onCreate and switches to scan
     * once fetchKidInfo succeeds.
     */
    public String addMethod;
    public String countryZipCode;
    public long kidBirthday = 0;
    public String kidGender = "";
    public int kidHeight = 0;
    public int kidWeight = 0;
    public String kidPortrait = "";
    public String kidPortraitId = "";
    public String nickName = "";
    public String watchIMEI = "";
    public String watchNumber = "";
    /**
     * The relationship chosen in the identity step. checkRelationship compares it with the ones a
     * scanned kid's contacts already hold, and every add or update request sends it.
     */
    public String relationship = "1";

    private String myPhoneNumber = "";
    private String locationIcon = "1";
    /**
     * Profile id from the identity step. It is sent as user_profile on create and as the last
     * argument of AddContactRequestBody on a scan add.
     */
    private String identityID = "";
    /**
     * Set only by handleAddKidResult, before it calls finish(). finish() reads it to choose
     * between RESULT_OK and RESULT_CANCELED.
     */
    private boolean result = false;
    /**
     * Id the server returns from addKid; finish() hands it back as the "kid_id" extra.
     */
    private String newKidId = "";
    /**
     * Id of the kid opened in check mode, from the "id" extra. UpdateKidInfo saves nothing while
     * it is empty.
     */
    private String checkKidId = "";
    /**
     * Id of a scanned kid, filled by fetchKidInfo. "none" means no scan has succeeded yet, and it
     * makes addExistingKid stop with kid_id_error.
     */
    private String kid_id = "none";

    private Toolbar addNewKidToolbar;

    private RelativeLayout mLayout;
    private RelativeLayout mWaitingProgress;

    private TextView mTitle;
    private ImageView mTitleBackButton;
    private TextView mNextStep;
    private TextView mGoBack;
    private TextView mFinishButton;
    private TextView mSaveKidButton;

    /**
     * The add flow's current step. next_step moves it forward and onScreenBackPressed moves it
     * back. Check mode leaves it at 1 even though it shows step 3.
     */
    private int mCurrentStep;
    /**
     * Number of step fragments gotoStep has pushed, kept equal to the fragment back stack depth.
     * onScreenBackPressed pops only while it is above 1; otherwise it lets the first fragment
     * handle back or closes the screen.
     */
    private int level = 0;
    /**
     * "add" or "check" from the launching intent. It picks the first step, which buttons show,
     * whether step changes animate and whether duplicate names are checked.
     */
    private String request = "";
    private RelativeLayout mBottomContainer;

    private List<ImageView> mStepIndicator;
    private LinearLayout mProgressContainer;

    private boolean isAdmin = false;
    /**
     * Relationships already held by contacts of a scanned kid, added in checkKidContacts. Each
     * onResume replaces it with an empty list.
     */
    private ArrayList<String> relationships;

    private String vCode = "";
    private Account mAccount = null;

    /**
     * Set by addExistingKid on error code 7 and read at the end of onScreenBackPressed.
     */
    private boolean errorback = false;

    /**
     * Turned on by the change-tracking setters; UpdateKidInfo saves nothing while it is false.
     */
    private boolean isChanged = false;

    // Storage and camera permissions
    private static final int REQUEST_STORAGE_AND_CAMERA = 101;
    /**
     * The three permissions requestPermission asks for together. onResume asks again whenever any
     * of them is missing.
     */
    private static String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    /**
     * Set by the step fragments through setCropImage and setCropIdentityImage while a crop view is
     * open. While set, save posts a crop event and back closes the crop view instead of changing
     * step.
     */
    private boolean isCropImage = false;
    private boolean isCropIdentityImage = false;

    public AddNewKidActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a new flow keeps nothing of an earlier one's scanned kid or identity photo
        AddNewKidBean.contacts = null;
        AddIdentityFragment.hasCustomIdentityPortrait = false;
        // Account passed to KidWatchSyncAdapter.syncImmediately after a save.
        mAccount = ((KidsWatchApp) getApplication()).getDefaultAccount();
        setContentView(R.layout.activity_add_new_kid);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        addNewKidToolbar = (Toolbar) findViewById(R.id.add_new_kid_toolbar);
        setSupportActionBar(addNewKidToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        mLayout = (RelativeLayout) findViewById(R.id.add_kid_container);
        mWaitingProgress = (RelativeLayout) findViewById(R.id.add_kid_waiting_progress);

        mTitle = (TextView) findViewById(R.id.toolbar_title);
        mTitle.setText(R.string.kid_info);
        mTitleBackButton = (ImageView) findViewById(R.id.toolbar_back);
        mTitleBackButton.setOnClickListener(this);

        mNextStep = (TextView) findViewById(R.id.next_step);
        mNextStep.setOnClickListener(this);
        // Stays disabled until processScanResult gets a raw code or a fragment calls
        // setNextStepButtonEnabled.
        mNextStep.setEnabled(false);

        mGoBack = (TextView) findViewById(R.id.go_back);
        mGoBack.setOnClickListener(this);

        mFinishButton = (TextView) findViewById(R.id.finish);
        mFinishButton.setOnClickListener(this);

        mSaveKidButton = (TextView) findViewById(R.id.toolbar_text);
        mSaveKidButton.setText(R.string.save);
        mSaveKidButton.setOnClickListener(this);

        // Every run starts at the watch step with the typed-input method; fetchKidInfo switches
        // the method after a scan.
        mCurrentStep = 1;
        addMethod = getString(R.string.method_input_to_add);

        mProgressContainer = (LinearLayout)findViewById(R.id.add_kid_progress_indicator);
        mStepIndicator = new ArrayList<ImageView>();
        mStepIndicator.add((ImageView)findViewById(R.id.step1));
        mStepIndicator.add((ImageView)findViewById(R.id.step2));
        mStepIndicator.add((ImageView)findViewById(R.id.step3));
        mStepIndicator.add((ImageView)findViewById(R.id.step4));
        mBottomContainer = (RelativeLayout)findViewById(R.id.add_new_kid_bottom_container);

        // The "request" extra must be present, because equals is called on it directly. A value
        // other than "add" or "check" pushes no step at all.
        request = getIntent().getStringExtra("request");
        if (request.equals("add")) {
            isAdmin = getIntent().getBooleanExtra("admin", false);
            gotoStep(1);
            mBottomContainer.setVisibility(View.VISIBLE);
            mProgressContainer.setVisibility(View.VISIBLE);
            mTitleBackButton.setVisibility(View.GONE);
        } else if (request.equals("check")) {
            // Check mode copies the kid's stored values from the extras. This way the kid-info
            // step opens filled in and UpdateKidInfo can resend every field.
            nickName = getIntent().getStringExtra("name");
            kidGender = getIntent().getStringExtra("gender");
            // Birthday, height and weight fall back to -1 when their extras are absent.
            kidBirthday = getIntent().getLongExtra("birthday", -1);
            kidHeight = getIntent().getIntExtra("height", -1);
            kidWeight = getIntent().getIntExtra("weight", -1);
            kidPortrait = getIntent().getStringExtra("portrait");
            kidPortraitId = getIntent().getStringExtra("portrait_id");
            isAdmin = getIntent().getBooleanExtra("admin", false);
            checkKidId = getIntent().getStringExtra("id");
            relationship = getIntent().getStringExtra("relationship");
            watchIMEI = getIntent().getStringExtra("watch_imei");
            watchNumber = getIntent().getStringExtra("watch_number");
            locationIcon = getIntent().getStringExtra("location_icon");
            myPhoneNumber = getIntent().getStringExtra("phoneNum");
            // Check mode shows a single screen, so the step dots and bottom buttons are hidden and
            // the toolbar back arrow is shown instead.
            mBottomContainer.setVisibility(View.GONE);
            mProgressContainer.setVisibility(View.GONE);
            mTitleBackButton.setVisibility(View.VISIBLE);
            // Opens the kid-info step directly. It is the only fragment pushed, so level becomes 1
            // and back closes the screen.
            gotoStep(3);
        }

        // This must run after gotoStep, which hides the save button on every step but the last.
        // Only an admin viewing an existing kid gets it back.
        if (isAdmin && request.equals("check")) {
            mSaveKidButton.setVisibility(View.VISIBLE);
        } else {
            mSaveKidButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        relationships = new ArrayList<>();

        // Checked on every resume, so a user who comes back after denying is asked again.
        // onRequestPermissionsResult closes the screen if any permission is refused.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermission();
        }

        // Refreshed on every resume because checkKidInfo and checkPhone treat a number equal to
        // this code as empty.
        countryZipCode = KidsWatchApp.getInstance().GetCountryZipCode();

        // Registered only while resumed, paired with the unregister in onPause, so receiveEvent
        // gets scan results only while the screen is in front.
        KidsWatchApp.getInstance().getEventBus().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        KidsWatchApp.getInstance().getEventBus().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Scanner results are decoded here. Photo results go to the step fragment that asked,
        // found by the tag gotoStep gave it; if that fragment is not attached, the result is
        // dropped.
        if (requestCode == SCAN_QRCODE) {
            processScanResult(requestCode, resultCode, data);
        } else if (requestCode == TAKE_PHOTO_REQUEST || requestCode == PICK_IMAGE_FROM_GALLERY_REQUEST) {
            String fragmentName = AddKidInfoFragment.class.getSimpleName();
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(fragmentName);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == IDENTITY_TAKE_PHOTO_REQUEST || requestCode == IDENTITY_PICK_IMAGE_FROM_GALLERY_REQUEST) {
            String fragmentName = AddIdentityFragment.class.getSimpleName();
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(fragmentName);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Both back controls share onScreenBackPressed. Save and finish start the same create,
        // scan-add or update path, but only save can instead end a crop.
        switch (v.getId()) {
            case R.id.toolbar_back:
                onScreenBackPressed();
                break;
            case R.id.go_back:
                onScreenBackPressed();
                break;
            case R.id.toolbar_text:
                // The overlay goes up and save is disabled before any branch runs. The create,
                // scan-add and update paths take them down again on each outcome they handle.
                mWaitingProgress.setVisibility(View.VISIBLE);
                mSaveKidButton.setEnabled(false);
                // While a crop view is open, save only ends the crop: the flag is cleared and a
                // CropImageEvent is posted. When both flags are set, the kid photo crop is handled
                // first and the identity flag stays on.
                if (isCropImage || isCropIdentityImage) {
                    if (isCropImage) {
                        isCropImage = false;
                        KidsWatchApp.getInstance().getEventBus().post(new CropImageEvent("ADD_KID_CROP_IMAGE"));
                    } else {
                        isCropIdentityImage = false;
                        KidsWatchApp.getInstance().getEventBus().post(new CropImageEvent("ADD_IDENTITY_CROP_IMAGE"));
                    }
                } else {
                    // Outside cropping, add mode picks createKid or addExistingKid by addMethod.
                    // In check mode only an admin reaches UpdateKidInfo.
                    if (request.equals("add")) {
                        if (addMethod.equals(getString(R.string.method_input_to_add))) {
                            createKid();
                        } else if (addMethod.equals(getString(R.string.method_scan_to_add))) {
                            addExistingKid();
                        }
                    } else if (request.equals("check")) {
                        if (isAdmin) {
                            UpdateKidInfo();
                        }
                    }
                }
                break;
            case R.id.finish:
                // The finish button on the last step makes the same choice as save, without the
                // crop check.
                mWaitingProgress.setVisibility(View.VISIBLE);
                mSaveKidButton.setEnabled(false);
                if (request.equals("add")) {
                    if (addMethod.equals(getString(R.string.method_input_to_add))) {
                        createKid();
                    } else if (addMethod.equals(getString(R.string.method_scan_to_add))) {
                        addExistingKid();
                    }
                } else if (request.equals("check")) {
                    if (isAdmin) {
                        UpdateKidInfo();
                    }
                }
                break;
            case R.id.next_step:
                // ADD_KID_INFO + 2 is 5, so steps 1 to 4 pass this test and the finishing step
                // does nothing. Each case validates before it moves on.
                if (mCurrentStep < ADD_KID_INFO + 2) {
                    switch (mCurrentStep) {
                        case ADD_WATCH:
                            // An IMEI alone is enough here, but processToNextStep still makes a
                            // server round trip before step two opens.
                            if (watchIMEI.length() > 0) {
                                processToNextStep();
                            } else {
                                CommonUtil.showMessage(getApplicationContext(), getString(R.string.watch_imei_empty));
                            }
                            break;
                        case ADD_IDENTITY:
                            // The && stops at the first failing check, so when the relationship is
                            // rejected the phone is not checked and only one message shows.
                            if (checkRelationship(relationship) && checkPhone(myPhoneNumber)) {
                                mCurrentStep++;
                                gotoStep(mCurrentStep);
                            }
                            break;
                        case ADD_KID_INFO:
                            // Phone, watch number, IMEI, relationship and name are checked again
                            // here, plus the duplicate-name check in add mode.
                            if (checkKidInfo()) {
                                mCurrentStep++;
                                gotoStep(mCurrentStep);
                            }
                            break;
                        case FINISHING_STEP:
                        default:
                            break;
                    }
                }
                break;
        }
    }

    public void setCropImage(boolean cropIsOn) {
        isCropImage = cropIsOn;
    }

    public void setCropIdentityImage(boolean cropIsOn) {
        isCropIdentityImage = cropIsOn;
    }

    /**
     * Saves edits for the kid shown in check mode. It first reads the watch's current
     * configuration, so the update carries the existing timezone, language and 24-hour setting
     * along with the kid fields.
     */
    private void UpdateKidInfo() {
        if (!isChanged) {
            CommonUtil.showMessage(getApplicationContext(), getString(R.string.no_change));
            mWaitingProgress.setVisibility(View.GONE);
            mSaveKidButton.setEnabled(true);
            return;
        }
        if (checkKidInfo() && checkKidId.length() != 0) {
            Log.v(TAG, "kid id: " + checkKidId);
            // On success doUpdateKidsInfo sends the update. On failure nothing is sent and
            // setWaiting(false) drops the overlay.
            WatchSettingManager.getInstance().getWatchConfig(checkKidId, AddNewKidActivity.this, WatchPowerModeActivity.class.getSimpleName(), new WatchSettingManager.WatchSettingCallback() {
                @Override
                public void doSuccess(WatchConfig config) {
                    int timezone = config.getTimezone();
                    String language = config.getLanguage();
                    boolean timeFormat = config.getHour24();
                    doUpdateKidsInfo(timezone, language, timeFormat);
                }

                @Override
                public boolean doFail() {
                    Log.e(TAG, "the kid's settings could not be read, nothing is saved");
                    setWaiting(false);
                    return false;
                }
            });
        } else {
            mWaitingProgress.setVisibility(View.GONE);
            mSaveKidButton.setEnabled(true);
        }
    }

    /**
     * Sends every kid field, not only the changed ones, together with the configuration values
     * read in UpdateKidInfo. Each outcome hides the overlay and closes the screen. Only success
     * starts a sync; result stays false, so the caller gets RESULT_CANCELED either way.
     */
    private void doUpdateKidsInfo(int timezone, String language, boolean hour24format) {
        HttpClient.get().updateKidInfo(new UpdateKidRequestBody.UpdateKidRequestBodyBuilder(checkKidId).watch_imei(watchIMEI).nickname(nickName).height(kidHeight).weight(kidWeight).age(kidBirthday)
                        .relationship(relationship).gender(kidGender).location_icon(locationIcon).profile(kidPortraitId).phone(myPhoneNumber)
                        .access_token(KidsWatchApp.getInstance().getAccessToken()).watch_number(watchNumber).lang(language).timezone(timezone).timeFormat(hour24format).build(),
                new HttpResponseCallback<BaseResponse>(this, AddNewKidActivity.class.getSimpleName()) {
                    @Override
                    public void DoAfterSuccess(BaseResponse result) {
                        CommonUtil.showMessage(getApplicationContext(), getString(R.string.update_kid_succeed));
                        mWaitingProgress.setVisibility(View.GONE);
                        mSaveKidButton.setEnabled(true);
                        finish();
                        KidWatchSyncAdapter.syncImmediately(AddNewKidActivity.this, mAccount);
                    }

                    @Override
                    public void DoAfterFailure() {
                        CommonUtil.showMessage(getApplicationContext(), getString(R.string.update_kid_error));
                        mWaitingProgress.setVisibility(View.GONE);
                        mSaveKidButton.setEnabled(true);
                        finish();
                    }

                    @Override
                    public void handleErrorResponseMessage(int errorCode, Response response) {
                        // Error code 5 goes to the base handler; any other code shows
                        // update_kid_error instead.
                        if (errorCode != 5) {
                            CommonUtil.showMessage(getApplicationContext(), getString(R.string.update_kid_error));
                        } else {
                            super.handleErrorResponseMessage(errorCode, response);
                        }
                        mWaitingProgress.setVisibility(View.GONE);
                        mSaveKidButton.setEnabled(true);
                        finish();
                    }
                });
    }

    /**
     * Pushes a fresh fragment for the step and sets the dots, title and bottom buttons to match.
     * Each fragment is tagged with its class's simple name, which onActivityResult and
     * onScreenBackPressed use to find it, and goes on the back stack so back pops it. A step
     * outside 1 to 4 returns after updating only the dots.
     */
    private void gotoStep(int step) {
        Fragment addStepFragment = null;
        String fragmentName = "";

        setStepIndicator(step);
        switch (step) {
            case ADD_WATCH:
                addStepFragment = new AddWatchFragment();
                fragmentName = AddWatchFragment.class.getSimpleName();
                break;
            case ADD_IDENTITY:
                addStepFragment = new AddIdentityFragment();
                // A new fragment is built on every visit, so the relationship and phone entered so
                // far are passed in as arguments.
                Bundle mBundle = new Bundle();
                mBundle.putString("relationship", relationship);
                mBundle.putString("phonenumber", myPhoneNumber);
                addStepFragment.setArguments(mBundle);
                fragmentName = AddIdentityFragment.class.getSimpleName();
                break;
            case ADD_KID_INFO:
                addStepFragment = new AddKidInfoFragment();
                Bundle bundle = new Bundle();
                bundle.putString("name", nickName);
                bundle.putString("gender", kidGender);
                bundle.putLong("birthday", kidBirthday);
                bundle.putInt("height", kidHeight);
                bundle.putInt("weight", kidWeight);
                bundle.putString("portrait", kidPortrait);
                bundle.putBoolean("admin", isAdmin);
                bundle.putString("id", checkKidId);
                bundle.putString("method", request);
                bundle.putString("watch_number", watchNumber);
                addStepFragment.setArguments(bundle);
                fragmentName = AddKidInfoFragment.class.getSimpleName();
                break;
            case FINISHING_STEP:
                addStepFragment = new AddKidFinishingStepFragment();
                fragmentName = AddKidFinishingStepFragment.class.getSimpleName();
                break;
            default:
                return;
        }

        // The finishing step swaps next and back for the finish button. Earlier steps show next
        // and back and hide save, with back reading Cancel on step 1.
        if (step == FINISHING_STEP) {
            mNextStep.setVisibility(View.GONE);
            mGoBack.setVisibility(View.GONE);
            mFinishButton.setVisibility(View.VISIBLE);
        } else {
            if (step == 1) {
                mGoBack.setText(R.string.cancel);
            } else {
                mGoBack.setText(R.string.back);
            }

            mSaveKidButton.setVisibility(View.GONE);
            mNextStep.setVisibility(View.VISIBLE);
            mGoBack.setVisibility(View.VISIBLE);
            mFinishButton.setVisibility(View.GONE);
        }

        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Check mode opens without the slide animations.
        if (!request.equals("check")) {
            transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        }

        // level rises with each back stack entry, and onScreenBackPressed lowers it as it pops.
        level++;
        setStepTitle(step);
        transaction.replace(R.id.add_new_kid_fragment_container, addStepFragment, fragmentName);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * An unknown step leaves the current title in place.
     */
    private void setStepTitle(int step) {
        String title = "";
        switch (step) {
            case ADD_WATCH:
                title = getString(R.string.add_watch);
                break;
            case ADD_IDENTITY:
                title = getString(R.string.identity);
                break;
            case ADD_KID_INFO:
                title = getString(R.string.kid_info);
                break;
            case FINISHING_STEP:
                title = getString(R.string.complete);
                break;
            default:
                return;
        }
        mTitle.setText(title);
    }

    /**
     * Validates everything create and update need, shows the first failing message and returns
     * false. A phone or watch number that is empty, or equal to countryZipCode ignoring case
     * (nothing typed after that code), counts as missing.
     */
    private boolean checkKidInfo() {
        if (myPhoneNumber.length() <= 0 || myPhoneNumber.equalsIgnoreCase(countryZipCode)) {
            CommonUtil.showMessage(getApplicationContext(), getString(R.string.phone_number_empty));
            return false;
        } else if (watchNumber.length() <= 0 || watchNumber.equalsIgnoreCase(countryZipCode)) {
            CommonUtil.showMessage(getApplicationContext(), getString(R.string.watch_number_empty));
            return false;
        } else if (watchIMEI.length() <= 0) {
            CommonUtil.showMessage(getApplicationContext(), getString(R.string.watch_imei_empty));
            return false;
        } else if (relationship.length() <= 0) {
            CommonUtil.showMessage(getApplicationContext(), getString(R.string.relationship_empty));
            return false;
        } else if (nickName.trim().length() <= 0) {
            CommonUtil.showMessage(getApplicationContext(), getString(R.string.name_is_empty));
            return false;
        } else {
            // Only new kids are checked against the cached kid list, ignoring case: "Star" is
            // rejected when "STAR" exists. Check mode skips this, so an unchanged name passes.
            if (request.equals("add")) {
                List<kidItem> kidsData = DataManager.getInstance().getKidsData();
                if (kidsData != null) {
                    for (kidItem item : kidsData) {
                        if (item.nickname.equalsIgnoreCase(nickName)) {
                            CommonUtil.showMessage(getApplicationContext(), getString(R.string.name_already_exist));
                            return false;
                        }
                    }
                }
            }
            return true;
        }

    }

    /**
     * Creates a kid from the collected fields once checkKidInfo passes. On success
     * setNewKidWatchDefaultSetting continues the flow, which ends in handleAddKidResult. Each
     * failure hides the overlay and closes the screen with RESULT_CANCELED.
     */
    public void createKid() {
        if (!checkKidInfo()) {
            mWaitingProgress.setVisibility(View.GONE);
            mSaveKidButton.setEnabled(true);
            return;
        }
        // The watch IMEI is the builder's required argument; the other fields are builder calls,
        // and the language comes from MoveTimeHttpUtils.getLanguage().
        HttpClient.get()
                .addKid(new AddKidRequestBody.AddkidRequestBodyBuilder(watchIMEI).profile(kidPortraitId).nickname(nickName).phone(myPhoneNumber).relationship(relationship)
                                .age(kidBirthday).gender(kidGender).height(kidHeight).weight(kidWeight).watch_number(watchNumber)
                                .user_profile(identityID).location_icon(locationIcon).timezone(-43200)
                                .access_token(KidsWatchApp.getInstance().getAccessToken()).language(MoveTimeHttpUtils.getLanguage()).build(),
                        new HttpResponseCallback<AddKidResponse>(this, AddNewKidActivity.class.getSimpleName()) {
                            @Override
                            public void DoAfterSuccess(AddKidResponse result) {
                                // Kept so finish() can return it once the default configuration
                                // has been written.
                                newKidId = result.getKidId();
                                setNewKidWatchDefaultSetting(newKidId);
                                Log.e(TAG, "Create new Kids success");
                            }

                            @Override
                            public void DoAfterFailure() {
                                Log.e(TAG, "DoAfter Failure");
                                finish();
                                CommonUtil.showMessage(AddNewKidActivity.this, getString(R.string.add_kid_error));
                                mWaitingProgress.setVisibility(View.GONE);
                                mSaveKidButton.setEnabled(true);
                            }

                            @Override
                            public void handleErrorResponseMessage(int errCode, Response response) {
                                // The base handler always runs first; error code 7 adds the
                                // add_kid_error message before the screen closes.
                                super.handleErrorResponseMessage(errCode, response);
                                Log.e(TAG, "handle Error Response Message");
                                if (errCode == 7) {
                                    CommonUtil.showMessage(AddNewKidActivity.this, getString(R.string.add_kid_error));
                                }

                                mWaitingProgress.setVisibility(View.GONE);
                                mSaveKidButton.setEnabled(true);
                                finish();
                            }
                        });
    }

    /**
     * Reads the new kid's server configuration, adjusts it and writes it back. Each path calls
     * handleAddKidResult once, with true only when both the read and the write succeed.
     */
    private void setNewKidWatchDefaultSetting(String kid_id) {
        final WatchSettingManager mWatchSettingManager = WatchSettingManager.getInstance();
        mWatchSettingManager.getWatchConfig(kid_id, getApplicationContext(), "AddNewKids", new WatchSettingManager.WatchSettingCallback() {
            @Override
            public void doSuccess(WatchConfig config) {
                // Each customization flag adds its own defaults. A config with both flags gets
                // roaming on plus the 24-hour clock, emergency number, location mode and period.
                if (config.isEECustomized()) {
                    config.setRoaming(true);
                    config.setHour24(true);
                    config.setEmergencyNumber("112");
                }
                if (config.isLATAMCustomized()) {
                    config.setRoaming(true);
                    config.setLoc_mode("accurate");
                    config.setPeriod(180);
                }
                // The ring value is set for every new kid, whatever the flags.
                config.setRing("1");
                Log.e(TAG, "get default configuration from server");
                mWatchSettingManager.setWatchConfig(kid_id, getApplicationContext(), "AddNewKids", new DataManagerCallback() {
                    @Override
                    public void doSuccess() {
                        handleAddKidResult(true, "update default configuration to server");
                    }

                    @Override
                    public boolean doFail() {
                        handleAddKidResult(false, "can not update default configuration to server");
                        return false;
                    }
                });
            }

            @Override
            public boolean doFail() {
                handleAddKidResult(false, "can not get default configuration from server");
                return false;
            }
        });
    }

    /**
     * Ends the create flow. result is set before finish() because finish() reads it to return
     * RESULT_OK with newKidId. A failure still closes the screen and still starts a sync, only
     * without the success message.
     */
    public void handleAddKidResult(boolean succeed, String msg) {
        mWaitingProgress.setVisibility(View.GONE);
        mSaveKidButton.setEnabled(true);
        result = succeed;
        finish();
        if (succeed) {
            CommonUtil.showMessage(getApplicationContext(), getString(R.string.add_kid_succeed));
        }
        Log.e(TAG, msg);
        KidWatchSyncAdapter.syncImmediately(this, mAccount);
    }

    /**
     * Adds the current user as a contact of a scanned kid. Phone and relationship must be
     * non-empty and kid_id must have been set by fetchKidInfo; each failed check shows its message
     * and drops the overlay without a request.
     */
    public void addExistingKid() {
        if (myPhoneNumber.length() <= 0) {
            CommonUtil.showMessage(getApplicationContext(), getString(R.string.phone_number_empty));
            mWaitingProgress.setVisibility(View.GONE);
            mSaveKidButton.setEnabled(true);
            return;
        } else if (relationship.length() <= 0) {
            CommonUtil.showMessage(getApplicationContext(), getString(R.string.relationship_empty));
            mWaitingProgress.setVisibility(View.GONE);
            mSaveKidButton.setEnabled(true);
            return;
        } else if (kid_id.equals("none")) {
            CommonUtil.showMessage(getApplicationContext(), getString(R.string.kid_id_error));
            mWaitingProgress.setVisibility(View.GONE);
            mSaveKidButton.setEnabled(true);
            return;
        }

        // Success closes with RESULT_CANCELED, since result is set only by the create path, and
        // then starts a sync.
        HttpClient.get()
                .addContact(new AddContactRequestBody(kid_id, myPhoneNumber, relationship, KidsWatchApp.getInstance().getAccessToken(), identityID),
                        new HttpResponseCallback<BaseResponse>(this, AddNewKidActivity.class.getSimpleName()) {
                            @Override
                            public void DoAfterSuccess(BaseResponse result) {
                                CommonUtil.showMessage(getApplicationContext(), getString(R.string.add_kid_succeed));
                                mWaitingProgress.setVisibility(View.GONE);
                                mSaveKidButton.setEnabled(true);
                                finish();
                                KidWatchSyncAdapter.syncImmediately(AddNewKidActivity.this, mAccount);
                            }

                            @Override
                            public void DoAfterFailure() {
                                mWaitingProgress.setVisibility(View.GONE);
                                mSaveKidButton.setEnabled(true);
                                finish();
                                CommonUtil.showMessage(AddNewKidActivity.this, getString(R.string.unknown_error));
                            }

                            @Override
                            public void handleErrorResponseMessage(int errCode, Response response) {
                                // Error code 7 sets errorback and walks back, which steps back
                                // twice. From the finishing step at level 4 the user lands on the
                                // identity step at level 2, and the screen stays open. Other codes
                                // go to the base handler.
                                if (errCode == 7) {
                                    CommonUtil.showMessage(AddNewKidActivity.this, getString(R.string.add_kid_error));
                                    errorback = true;
                                    onScreenBackPressed();
                                    Log.e(TAG, "handleErrorResponseMessage:");
                                } else {
                                    super.handleErrorResponseMessage(errCode, response);
                                }

                                mWaitingProgress.setVisibility(View.GONE);
                                mSaveKidButton.setEnabled(true);
                            }
                        });
    }

    /**
     * Draws the four dots: index currentStep - 1 in the darker grey, the rest in plain grey, so
     * step 2 darkens index 1. Any exception while drawing is printed, and the dots stay as they
     * were.
     */
    private void setStepIndicator(int currentStep) {
        try {
            for (int i = 0; i < mStepIndicator.size(); i++) {
                if (i == currentStep-1) {
                    mStepIndicator.get(i).setImageBitmap(DataUti.getRoundedCornerBitmapDot(ContextCompat.getColor(this, R.color.grey_700), 15));
                } else {
                    mStepIndicator.get(i).setImageBitmap(DataUti.getRoundedCornerBitmapDot(ContextCompat.getColor(this, R.color.grey), 15));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This setter, setMyPhoneNumber and setIdentity store without touching isChanged, so edits to
     * these values alone do not let UpdateKidInfo save.
     */
    public void setWatchIMEI(String imei) {
        watchIMEI = imei;
    }

    public void setMyPhoneNumber(String phoneNumber) {
        myPhoneNumber = phoneNumber;
    }

    public void setIdentity(String identity) {
        relationship = identity;
    }

    /**
     * From here on the setters set isChanged only when the value differs. String comparisons
     * ignore case, so changing "Star" to "star" is neither stored nor counted.
     */
    public void setWatchNumber(String watchNumber) {
        if (!watchNumber.equalsIgnoreCase(this.watchNumber)) {
            this.watchNumber = watchNumber;
            isChanged = true;
        }
    }

    public void setKidName(String name) {
        if (!name.equalsIgnoreCase(nickName)) {
            nickName = name;
            isChanged = true;
        }
    }

    public void setKidGender(String gender) {
        if (!gender.equalsIgnoreCase(kidGender)) {
            kidGender = gender;
            isChanged = true;
        }
    }

    /**
     * Unlike the other setters, this one marks a change on every call, even with the same height.
     */
    public void setKidHeight(int height) {
        kidHeight = height;
        isChanged = true;
    }

    public void setKidWeight(int weight) {
        if (kidWeight != weight) {
            kidWeight = weight;
            isChanged = true;
        }
    }

    public void setIdentityID(String profile) {
        if (!profile.equalsIgnoreCase(identityID)) {
            identityID = profile;
            isChanged = true;
        }
    }

    public void setKidPortrait(String portrait) {
        if (!portrait.equalsIgnoreCase(kidPortrait)) {
            kidPortrait = portrait;
            isChanged = true;
        }
    }

    public void setKidPortraitId(String portraitId) {
        if (!portraitId.equalsIgnoreCase(kidPortraitId)) {
            kidPortraitId = portraitId;
            isChanged = true;
        }
    }

    public void setKidBirthday(long birthday) {
        if (birthday != kidBirthday) {
            kidBirthday = birthday;
            isChanged = true;
        }
    }

    /**
     * Must be one of the two method strings that onClick compares against; any other value gives
     * save and finish no request to send.
     */
    public void changeAddMethod(String method) {
        addMethod = method;
    }

    public void setVCode(String vCode) {
        this.vCode = vCode;
    }

    /**
     * A RESULT_OK with a "QRCodeRaw" extra is decoded. A missing extra or any other result code
     * reports bar_code_error.
     */
    private void processScanResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            String rawResult = intent.getStringExtra("QRCodeRaw");
            if (rawResult != null) {
                decodeQRCode(rawResult);
                mNextStep.setEnabled(true);
            } else {
                decodeQRCodeFailure("QR Code Activity return null RAW ");
            }
        } else {
            decodeQRCodeFailure("QR Code Activity return failed code : "+requestCode);
        }
    }

    private void decodeQRCodeFailure(String error) {
        handleDecodeQRCodeFailed(error, R.string.bar_code_error);
    }

    /**
     * All scan failures from the decode path end here. It logs, shows the given message and posts
     * ADD_KID_SCAN_WATCH_FAILED on the event bus; the server steps post the same event directly.
     */
    private void handleDecodeQRCodeFailed(String error, int id) {
        Log.v(TAG, error);
        CommonUtil.showMessage(getApplicationContext(), getString(id));

        KidsWatchApp.getInstance().getEventBus().post(new BaseBusEvent(null, "ADD_KID_SCAN_WATCH_FAILED"));
    }

    /**
     * Reads a scanned code that holds Base64-encoded UTF-8 JSON with "kid_id" and "time" keys. Any
     * decoding, parsing or number error is caught and reported as bar_code_error. A code that
     * reads cleanly goes on to checkIfKidAvailable.
     */
    private void decodeQRCode(String rawResult) {
        if (rawResult != null) {
            try {
                String decodedRaw = new String(Base64.decode(rawResult, Base64.DEFAULT), "UTF-8");
                JSONObject scanObject = new JSONObject(decodedRaw);
                String kidId = scanObject.getString("kid_id");
                String time = scanObject.getString("time");

                // getString throws JSONException for a missing key, so absent keys land in the
                // catch below rather than here.
                if (kidId == null || time == null) {
                    decodeQRCodeFailure("time or kidId is empty");
                    return;
                }

                // time is in seconds, since now is milliseconds divided by 1000. With time 10000
                // and now 13700 the difference is 3700, above 3600, so the code is rejected as
                // bar_code_expired. A non-numeric time throws and is reported through the generic
                // catch.
                Long timeStamp = Long.parseLong(time);
                Long barcodeGenTime = timeStamp;
                Long now = System.currentTimeMillis() / 1000;
                // the bar code is valid for one hour
                if (now - barcodeGenTime > 3600L) {
                    handleDecodeQRCodeFailed(String.format("Bar code expired: now %d, bar generate time %d ", now, barcodeGenTime), R.string.bar_code_expired);
                    return;
                }

                checkIfKidAvailable(kidId);
            } catch (UnsupportedEncodingException e) {
                decodeQRCodeFailure("UnsupportedEncodingException");
            } catch (JSONException e) {
                decodeQRCodeFailure("JSONException");
            } catch (NullPointerException e) {
                decodeQRCodeFailure("NullPointerException");
            } catch (Exception e) {
                decodeQRCodeFailure("Exception");
            }
        } else {
            decodeQRCodeFailure("QR Code Activity return null RAW ");
        }
    }

    /**
     * Last server step of a scan. It copies the kid's stored values into the fields for the
     * kid-info step and sets isAdmin by comparing the kid's admin with the current user. It then
     * posts the IMEI as ADD_KID_UPDATE_WATCH_IMEI, switches addMethod to scan so finishing calls
     * addExistingKid, and moves on through processToNextStep.
     */
    private void fetchKidInfo(String kidId) {
        HttpClient.get()
                .getIndividualKidInfo(kidId, KidsWatchApp.getInstance().getAccessToken(),
                        new HttpResponseCallback<GetIndividualKidInfoResponse>(this, AddNewKidActivity.class.getSimpleName()) {
                            @Override
                            public void DoAfterSuccess(GetIndividualKidInfoResponse result) {
                                kid_id = result.kid_id;
                                kidBirthday = result.birthday;
                                kidGender = result.gender;
                                kidHeight = result.height;
                                kidWeight = result.weight;
                                kidPortrait = result.profile_url;
                                kidPortraitId = result.profile;
                                nickName = result.nickname;
                                watchIMEI = result.watch_imei;
                                watchNumber = result.watch_number;
                                isAdmin = result.admin.equals(KidsWatchApp.getInstance().getCurrentUserID());
                                KidsWatchApp.getInstance().getEventBus().post(new BaseBusEvent(watchIMEI, "ADD_KID_UPDATE_WATCH_IMEI"));
                                CommonUtil.showMessage(getApplicationContext(), getString(R.string.scan_info_successfully));
                                changeAddMethod(getString(R.string.method_scan_to_add));
                                processToNextStep();
                            }

                            @Override
                            public void DoAfterFailure() {
                                KidsWatchApp.getInstance().getEventBus().post(new BaseBusEvent(null, "ADD_KID_SCAN_WATCH_FAILED"));
                            }

                            @Override
                            public void handleErrorResponseMessage(int errCode, Response response) {
                                super.handleErrorResponseMessage(errCode, response);
                                KidsWatchApp.getInstance().getEventBus().post(new BaseBusEvent(null, "ADD_KID_SCAN_WATCH_FAILED"));
                            }
                        });
    }

    /**
     * Reads the scanned kid's contacts before the user may join. It rebuilds
     * AddNewKidBean.contacts from their phones for checkPhone's duplicate test and adds their
     * relationships to the relationships list. The scan goes on to fetchKidInfo only when the
     * user's phone is not already a contact and fewer than 10 relationships are recorded.
     */
    private void checkKidContacts(final String kidId, final String phone) {
        HttpClient.get()
                .getContactList(kidId, KidsWatchApp.getInstance().getAccessToken(),
                        new HttpResponseCallback<GetContactListResponse>(this, AddNewKidActivity.class.getSimpleName()) {
                            @Override
                            public void DoAfterSuccess(GetContactListResponse result) {
                                boolean hasPhone = true;
                                AddNewKidBean.contacts = new ArrayList<String>();
                                for (GetContactListResponse.ContactListItem i : result.contacts) {
                                    if (!i.relationship.isEmpty()) {
                                        relationships.add(i.relationship);
                                    }
                                    if (!i.phone.isEmpty()) {
                                        AddNewKidBean.contacts.add(i.phone);
                                        // hasPhone ends false when a contact's phone equals the
                                        // user's phone exactly. A user phone that is blank once
                                        // spaces are removed never matches, so it cannot stop the
                                        // scan.
                                        if (i.phone.equals(phone) && !phone.replace(" ", "").isEmpty()) {
                                            hasPhone = false;
                                        }
                                    }
                                }
                                if (hasPhone) {
                                    // Counts only contacts with a non-empty relationship. With 9
                                    // the scan goes on; with 10 it stops with contact_full.
                                    if (relationships.size() < 10) {
                                        fetchKidInfo(kidId);
                                    } else {
                                        CommonUtil.showMessage(getApplicationContext(), getString(R.string.contact_full));
                                        KidsWatchApp.getInstance().getEventBus().post(new BaseBusEvent(null, "ADD_KID_SCAN_WATCH_FAILED"));
                                    }
                                } else {
                                    CommonUtil.showMessage(getApplicationContext(), getString(R.string.phone_number_used));
                                    KidsWatchApp.getInstance().getEventBus().post(new BaseBusEvent(null, "ADD_KID_SCAN_WATCH_FAILED"));
                                }
                            }

                            @Override
                            public void DoAfterFailure() {
                                KidsWatchApp.getInstance().getEventBus().post(new BaseBusEvent(null, "ADD_KID_SCAN_WATCH_FAILED"));
                            }

                            @Override
                            public void handleErrorResponseMessage(int errCode, Response response) {
                                super.handleErrorResponseMessage(errCode, response);
                                KidsWatchApp.getInstance().getEventBus().post(new BaseBusEvent(null, "ADD_KID_SCAN_WATCH_FAILED"));
                            }
                        });
    }

    /**
     * Validates the phone typed in the identity step. It must be non-empty and not just
     * countryZipCode, and it must match an optional leading + then 1 to 19 characters from digits,
     * space, comma, N, parentheses, slash, dot, hyphen, asterisk and hash: "+12 345" passes, "12a"
     * fails. It must also differ from every phone in AddNewKidBean.contacts, which only a scan
     * fills.
     */
    public boolean checkPhone(String phone) {
        boolean hasPhone;
        if (phone.length() <= 0 || phone.equalsIgnoreCase(countryZipCode)) {
            CommonUtil.showMessage(AddNewKidActivity.this, getString(R.string.phone_number_empty));
            hasPhone = false;
        } else if (!phone.matches("^\\+?[0-9 ,N()/\\.\\-*#]{1,19}"))
        {
            CommonUtil.showMessage(AddNewKidActivity.this, getString(R.string.phone_invalid));
            hasPhone = false;
        } else {
            hasPhone = true;
            if (AddNewKidBean.contacts != null && AddNewKidBean.contacts.size() > 0) {
                for (String i : AddNewKidBean.contacts) {
                    if (i.equals(phone)) {
                        CommonUtil.showMessage(AddNewKidActivity.this, getString(R.string.phone_number_used));
                        hasPhone = false;
                        break;
                    }
                }
            }
        }
        return hasPhone;
    }

    /**
     * First server step of a scan. A kid already in the cached list is rejected with kid_exist and
     * no request is sent. Otherwise the current user's info is fetched so checkKidContacts can
     * compare the user's phone with the kid's contacts.
     */
    private void checkIfKidAvailable(String kidId) {
        if (DataManager.getInstance().getKidsData() != null) {
            for (kidItem k : DataManager.getInstance().getKidsData()) {
                if (k.kid_id.equals(kidId)) {
                    CommonUtil.showMessage(getApplicationContext(), getString(R.string.kid_exist));
                    KidsWatchApp.getInstance().getEventBus().post(new BaseBusEvent(null, "ADD_KID_SCAN_WATCH_FAILED"));
                    return;
                }
            }
        }

        HttpClient.get()
                .getUserInfo(KidsWatchApp.getInstance().getCurrentUserID(), null, KidsWatchApp.getInstance().getAccessToken(),
                        new HttpResponseCallback<GetUserInfoResponse>(this, AddNewKidActivity.class.getSimpleName()) {
                            @Override
                            public void DoAfterSuccess(GetUserInfoResponse result) {
                                checkKidContacts(kidId, result.phone);
                            }

                            @Override
                            public void DoAfterFailure() {
                                KidsWatchApp.getInstance().getEventBus().post(new BaseBusEvent(null, "ADD_KID_SCAN_WATCH_FAILED"));
                            }

                            @Override
                            public void handleErrorResponseMessage(int errCode, Response response) {
                                super.handleErrorResponseMessage(errCode, response);
                                KidsWatchApp.getInstance().getEventBus().post(new BaseBusEvent(null, "ADD_KID_SCAN_WATCH_FAILED"));
                            }
                        });
    }

    /**
     * Moves from the watch step to the identity step once a getUserInfo call succeeds. Failure
     * shows unknown_error and posts ADD_KID_SCAN_WATCH_FAILED. An error response leaves the user
     * on the watch step with only the base handler's message.
     */
    private void processToNextStep() {
        mWaitingProgress.setVisibility(View.VISIBLE);
        HttpClient.get()
                .getUserInfo(KidsWatchApp.getInstance().getCurrentUserID(), "", KidsWatchApp.getInstance().getAccessToken(),
                        new HttpResponseCallback<GetUserInfoResponse>(getApplicationContext(), AddNewKidActivity.class.getSimpleName()) {
                            @Override
                            public void DoAfterSuccess(GetUserInfoResponse result) {
                                // The step is set directly rather than incremented, so both the
                                // typed IMEI path and the scan path arrive at step 2.
                                mCurrentStep = ADD_IDENTITY;
                                gotoStep(mCurrentStep);
                                mWaitingProgress.setVisibility(View.GONE);
                            }

                            @Override
                            public void DoAfterFailure() {
                                CommonUtil.showMessage(getApplicationContext(), getString(R.string.unknown_error));
                                KidsWatchApp.getInstance().getEventBus().post(new BaseBusEvent(null, "ADD_KID_SCAN_WATCH_FAILED"));
                                mWaitingProgress.setVisibility(View.GONE);
                            }

                            @Override
                            public void handleErrorResponseMessage(int errCode, Response response) {
                                super.handleErrorResponseMessage(errCode, response);
                                mWaitingProgress.setVisibility(View.GONE);
                            }
                        });
    }

    public void setNextStepButtonVisibility(int visibility) {
        mNextStep.setVisibility(visibility);
    }

    public void setNextStepButtonEnabled(boolean enable) {
        mNextStep.setEnabled(enable);
    }

    public void setBackButtonText(String text) {
        mGoBack.setText(text);
    }

    /**
     * System back uses the same handling as the on-screen back controls.
     */
    @Override
    public void onBackPressed() {
        onScreenBackPressed();
    }

    // Closes cropping mode if it is on, otherwise goes back one step
    private void onScreenBackPressed() {
        // While cropping, back only closes the crop view and, in add mode, restores the bottom bar
        // through setSaveButtonVisibility(false); the step does not change.
        if (isCropImage) {
            String fragmentName = AddKidInfoFragment.class.getSimpleName();
            FragmentManager fragmentManager = getSupportFragmentManager();
            AddKidInfoFragment fragment = (AddKidInfoFragment)fragmentManager.findFragmentByTag(fragmentName);
            if (fragment != null) {
                fragment.disableCropView();
            }
            isCropImage = false;
            setSaveButtonVisibility(false);
        } else if (isCropIdentityImage) {
            String fragmentName = AddIdentityFragment.class.getSimpleName();
            FragmentManager fragmentManager = getSupportFragmentManager();
            AddIdentityFragment fragment = (AddIdentityFragment)fragmentManager.findFragmentByTag(fragmentName);
            if (fragment != null) {
                fragment.disableCropView();
            }
            isCropIdentityImage = false;
            setSaveButtonVisibility(false);
        } else {
            mSaveKidButton.setVisibility(View.GONE);
            // From step 3 at level 3, back sets level and mCurrentStep to 2 and fixes the dots and
            // title. super.onBackPressed then pops the back stack to the identity fragment. next
            // and back are shown again because the finishing step hid them.
            if (level > 1) {
                level--;
                mCurrentStep--;
                setStepIndicator(mCurrentStep);
                setStepTitle(mCurrentStep);
                mNextStep.setVisibility(View.VISIBLE);
                mGoBack.setVisibility(View.VISIBLE);
                mBottomContainer.setVisibility(View.VISIBLE);
                // Returning to the first step resets it: the back control reads Cancel, next is
                // disabled again and the watch fragment's onBack is called.
                if (level == 1) {
                    mGoBack.setText(R.string.cancel);
                    mNextStep.setEnabled(false);
                    String fragmentName = AddWatchFragment.class.getSimpleName();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    AddWatchFragment fragment = (AddWatchFragment)fragmentManager.findFragmentByTag(fragmentName);
                    if (fragment != null) {
                        fragment.onBack();
                    }
                }
                mFinishButton.setVisibility(View.GONE);
                super.onBackPressed();
            } else {
                // On the first step, the watch fragment may consume back through onBack. The
                // screen closes only when it returns false or is not found, as in check mode.
                boolean backPressConsumed = false;
                String fragmentName = AddWatchFragment.class.getSimpleName();
                FragmentManager fragmentManager  = getSupportFragmentManager();
                AddWatchFragment fragment = (AddWatchFragment)fragmentManager.findFragmentByTag(fragmentName);
                if (fragment != null) {
                    backPressConsumed = fragment.onBack();
                }
                if (!backPressConsumed) {
                    finish();
                }
            }
            // The flag is cleared before the second call, so an addContact error steps back
            // exactly once more.
            if (errorback) {
                errorback = false;
                onScreenBackPressed();
            }
        }
    }

    /**
     * Null or empty fails. "1" and "2" fail when a contact of the scanned kid already holds them,
     * and any other value passes even if taken. With relationships ["1", "5"], "1" is rejected and
     * "5" is accepted.
     */
    public boolean checkRelationship(String r) {
        if (r == null || r.isEmpty()) {
            CommonUtil.showMessage(getApplicationContext(), getString(R.string.relationship_empty));
            return false;
        }
        // relationships are identity ids (index + 1): mother "1", father "2"
        if (r.equals("1") || r.equals("2")) {
            if (relationships != null && relationships.size() > 0) {
                for (String i : relationships) {
                    if (i.equals(r)) {
                        CommonUtil.showMessage(getApplicationContext(), getString(R.string.relationship_exist));
                        return false;
                    }
                }
                return true;
            } else {
                return true;
            }
        }
        return true;
    }

    public void setProgressBarVisible(int visibility) {
        mWaitingProgress.setVisibility(visibility);
    }

    /**
     * Shows or hides the overlay and disables or enables save together; the update failure path
     * uses it.
     */
    public void setWaiting(boolean waiting) {
        if (waiting) {
            mWaitingProgress.setVisibility(View.VISIBLE);
            mSaveKidButton.setEnabled(false);
        } else {
            mWaitingProgress.setVisibility(View.GONE);
            mSaveKidButton.setEnabled(true);
        }
    }

    /**
     * true is crop mode: the toolbar save appears and the bottom bar hides. false restores the
     * bottom bar in add mode only; in check mode both stay as they are, so the admin's save button
     * remains.
     */
    public void setSaveButtonVisibility(boolean save) {
        if (save) {
            mSaveKidButton.setVisibility(View.VISIBLE);
            mBottomContainer.setVisibility(View.GONE);
        } else {
            if (request.equals("add")) {
                mSaveKidButton.setVisibility(View.GONE);
                mBottomContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Otto subscriber. An ADD_KID_SCAN_RESULT event is decoded like a scanner result, with
     * event.info as the raw string; other event types are ignored.
     */
    @Subscribe
    public void receiveEvent(BaseBusEvent event) {
        if (event.type.equals("ADD_KID_SCAN_RESULT")) {
            decodeQRCode((String)event.info);
        }
    }

    /**
     * If the system says a rationale should be shown for any of the three permissions, an
     * indefinite Snackbar explains and requests only when OK is tapped. Otherwise it requests at
     * once.
     */
    private void requestPermission() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);

        if (shouldProvideRationale) {
            Snackbar.make(mLayout, R.string.permission_add_kids,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(AddNewKidActivity.this,
                                    PERMISSIONS,
                                    REQUEST_STORAGE_AND_CAMERA);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(AddNewKidActivity.this, PERMISSIONS,
                    REQUEST_STORAGE_AND_CAMERA);
        }
    }

    /**
     * Any refused permission shows one message and closes the screen. An empty result array keeps
     * grantedAll true and leaves the screen open.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode != REQUEST_STORAGE_AND_CAMERA) {
            return;
        }
        boolean grantedAll = true;
        for (int res : grantResults) {
            if (res != PackageManager.PERMISSION_GRANTED) {
                CommonUtil.showMessage(getApplicationContext(), getString(R.string.permission_not_granted));
                grantedAll = false;
                break;
            }
        }
        if (!grantedAll) {
            finish();
        }
    }

    /**
     * Always sets a result before closing. It is RESULT_OK with the "kid_id" extra only after
     * handleAddKidResult reported success, and RESULT_CANCELED with an empty intent otherwise,
     * including after scan adds and updates.
     */
    @Override
    public void finish() {
        Intent it = new Intent();
        if (result) {
            it.putExtra("kid_id", newKidId);
            setResult(RESULT_OK, it);
        } else {
            setResult(RESULT_CANCELED, it);
        }
        super.finish();
    }
}
