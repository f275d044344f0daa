/*
 * Shows the selected kid's watch position on a Google map and hosts the screens built on it: the
 * main page for one kid, an all-kids overview, and one day of location history. Control enters
 * through onCreate, onResume and onMapReady, through view clicks, and through app event bus events
 * handled by receiveEvent; the map is first drawn once both the map and the kid list are ready,
 * whichever comes last. The current kid is kept as an index under CURRENT_KID_INDEX in default
 * preferences and as mCurrentKidInfo, while the two isShowing flags select the mode. Three Handler
 * polls on a 30-second cycle fetch unread voice mail, unread notices (shown one at a time in a
 * dialog) and the kid's latest status; onPause cancels them and onResume starts them again.
 */
package com.cyrero.kidswatch.ui.map;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.AddressUtils;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.common.DataUti;
import com.cyrero.kidswatch.common.LocationLog;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.dataservice.WatchSettingManager;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.HttpResponseCallback;
import com.cyrero.kidswatch.httpservice.MoveTimeHttpUtils;
import com.cyrero.kidswatch.httpservice.RequestBody.DeleteInformationRequestBody;
import com.cyrero.kidswatch.httpservice.ResponseBody.BaseResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetKidLocationResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetKidLocationsResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetKidStatusResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetUnreadInformationResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetVoiceMailUnreadResponse;
import com.cyrero.kidswatch.sync.BaseBusEvent;
import com.cyrero.kidswatch.sync.KidWatchSyncAdapter;
import com.cyrero.kidswatch.type.LocationType;
import com.cyrero.kidswatch.type.WatchConfig;
import com.cyrero.kidswatch.type.kidItem;
import com.cyrero.kidswatch.ui.BaseActivity;
import com.cyrero.kidswatch.ui.KidInfo.AddNewKidActivity;
import com.cyrero.kidswatch.ui.VoiceMail.VoiceMailActivity;
import com.cyrero.kidswatch.view.RoundedImageView;
import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

/**
 * Acts as the map-ready callback, the marker click listener and the shared click listener of the
 * toolbar and side buttons, whose view ids onClick switches on. The bottom panel, back button and
 * dialogs use their own anonymous listeners instead.
 */
public class MapActivity extends BaseActivity implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener, View.OnClickListener {

    private static final String TAG = "MapActivity";

    /**
     * Null until onMapReady runs and set back to null in onDestroy, which lets loadKidLocation's
     * callback stop drawing once the screen is gone.
     */
    GoogleMap mMap;
    private DrawerLayout mapDrawerLayout;
    private Toolbar mapToolbar;
    private MapNavigationMenu mapNavigationMenu;
    private KidPortraitMenu kidPortraitMenu;

    ImageView mMenu;
    private ImageView mStatusStep;
    private TextView mTvUnreadMsg;
    private TextView mBatteryInfo;
    RelativeLayout mProgressBar;
    private ImageView refreshAllKids;

    /**
     * Set by onMapReady; MAP_UPDATE_KIDS_INFO handling returns early while this is false, so
     * nothing is drawn before a map exists.
     */
    boolean mapReady = false;

    /**
     * Starts true because the side buttons are visible on launch, so the first tap on the menu
     * button collapses them. That collapse records the positions openMenu later animates back to.
     */
    private boolean isMenuOpen = true;
    /**
     * Y of the menu button captured by closeMenu; every collapsed button slides onto this point
     * and back out from it.
     */
    float hidePosition;
    /**
     * Each ShowPosition field holds a button's Y at the moment closeMenu ran, so openMenu returns
     * the button to where the layout had placed it.
     */
    private float mStepShowPosition;
    private float mBatteryShowPosition;

    ImageView mSingleLocale;
    float mSingleLocaleShowPosition;

    ImageView mPhoneCall;
    ImageView mElectronicFence;
    float mElectronicFenceShowPosition;

    ImageView mNavigate;
    float mNavigateShowPosition;

    ImageView mRecordVoice;
    private ImageView mPortraitIndicator;
    private ImageView mBackButton;
    private TextView mTitle;
    /**
     * The kid the main page shows. Network callbacks write the newest location, time and
     * description straight into this object, so later redraws reuse those values.
     */
    private kidItem mCurrentKidInfo = null;

    /**
     * Set at the end of onDestroy so showKidWarningDialog, which can run from a late network
     * callback, does not show a dialog on a finished activity.
     */
    private boolean mActivityDestroyed;
    private RecyclerView mLocHistoryDateList;

    private ImageView mShowDate;
    /**
     * Value of mCurrentKidLocationIndex while no history point is focused.
     */
    public static final int INVALID_LOCATION_INDEX = -1;

    /**
     * Request code matched in onRequestPermissionsResult for the phone permission request.
     */
    private static final int REQUEST_PHONE_CALL = 102;
    /**
     * All four permissions are requested together, although startPhoneCall checks only CALL_PHONE
     * and READ_PHONE_STATE before calling.
     */
    private static String[] PHONE_CALL_PERMISSIONS = {
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    private SharedPreferences prefs;

    /**
     * Kid-to-marker pairs for the all-kids overview, rebuilt by loadAllKidsLocation and searched
     * by onMarkerClick.
     */
    private List<MarkerWithIndex> mAllKidsLocationMarkers;

    private LinearLayout mBottomInfoPanel;
    private RelativeLayout mBottomInfoPanelDateContainer;
    private RelativeLayout mBottomInfoPanelLocationContainer;
    private TextView mBottomPanelDate;
    private ImageView mBottomInfoPanelDivider;
    private RoundedImageView mBottomPanelKidImage;
    private TextView mBottomPanelLocationDesc;
    private TextView mBottomPanelGoHereButton;
    /**
     * History points of the loaded day in response order. Positions in this list are what
     * mCurrentKidLocationIndex and the earlier/later buttons step through.
     */
    private List<LocationItem> mKidHistoryLocationMarkers;
    /**
     * The two mode flags; both false means the main page. loadKidInfoOnMap clears both, and
     * isNotOnMapMainPage reads them so the polls can skip work off the main page.
     */
    private boolean isShowingHistoryLocation = false;
    private boolean isShowingAllKidsLocation = false;
    /**
     * The single accuracy circle on the map. Each new circle removes this one first, so only one
     * radius is drawn at a time.
     */
    private Circle mCircle = null;
    private int mCurrentKidLocationIndex = INVALID_LOCATION_INDEX;
    private View mBottomPanelEarlierDate;
    private View mBottomPanelLaterDate;
    private View mLocationPreciseDesc;
    /**
     * Marker of the current kid on the main page; the navigate button uses its position as the
     * destination.
     */
    private Marker mKidMarker;

    //Home location part
    private TextView mKidLocationDesc;
    private TextView mKidTimeDesc;
    private RoundedImageView showKidsList;
    private ImageView showNavMenu;

    /**
     * True once DataManager holds at least one kid, either seen in onResume or after the first
     * MAP_UPDATE_KIDS_INFO event. onMapReady draws only when it is set.
     */
    private boolean isKidsDataReady = false;

    /**
     * Last unread voice-mail count. When it is above zero, the badge reappears whenever the map
     * buttons are shown again.
     */
    private int mUnreadVoiceMail = 0;

    /**
     * Set by onPause and cleared by onResume; the three post methods read it before scheduling.
     */
    private boolean mIsPaused = false;

    /**
     * Each poll keeps its own Handler and Runnable pair, so onPause can cancel exactly that poll's
     * pending post.
     */
    private Handler mGetHandler = null;
    private Runnable mGetRunnable = null;

    private Handler mGetInfoHandler = null;
    private Runnable mGetInfoRunnable = null;

    private Handler mRefreshKidStatusHandler = null;
    private Runnable mRefreshKidStatusRunnable = null;
    /*
    * push message dialog
    * */
    private Dialog mNewMessageNotificationDialog = null;
    /**
     * Created lazily by playRingtone and reused for every notice.
     */
    private Ringtone mRingtone;

    /**
     * Delay in milliseconds between runs of all three polls, that is 30 seconds.
     */
    public static final int POLL_MSG_CYCLE = 30000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // getMapAsync delivers the map later through onMapReady, so init below only prepares views
        // and nothing here uses mMap.
        mapFragment.getMapAsync(this);

        mActivityDestroyed = false;
        init();
    }

    /**
     * Pairs a marker on the all-kids overview with the kid it stands for, so a tapped marker leads
     * back to that kid's data.
     */
    private class MarkerWithIndex {
        public Marker marker;
        public kidItem kid;

        public MarkerWithIndex(Marker m, kidItem info) {
            marker = m;
            kid = info;
            Log.e(TAG, info.toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered only while resumed, so bus events posted while paused are not handled here.
        KidsWatchApp.getInstance().getEventBus().register(this);

        // Periodic sync runs only while this screen is in the foreground; onPause removes it
        // again.
        KidWatchSyncAdapter.configurePeriodicSync(this, account);

        // When DataManager has lost its selection, the index saved in preferences restores it,
        // with 0 (the first kid) as the fallback.
        if (!DataManager.getInstance().isCurrentKidValid()) {
            int kidIndex = prefs.getInt("CURRENT_KID_INDEX", 0);
            DataManager.getInstance().setCurrentKidIndex(kidIndex);
        }

        // A non-empty kid list means onMapReady may draw at once; otherwise the first
        // MAP_UPDATE_KIDS_INFO event does it.
        if (DataManager.getInstance().getKidsData() != null && DataManager.getInstance().getKidsData().size() > 0) {
            isKidsDataReady = true;
        }
        if (mCurrentKidInfo == null) {
            mCurrentKidInfo = DataManager.getInstance().getCurrentKidInfo();
        }
        // Starts both unread polls; each then reschedules itself from its own callback. The status
        // poll, stopped by onPause, starts again once the first draw has started it.
        mIsPaused = false;
        getUnreadVoiceMailCount();
        getUnreadInformation();
        if (mRefreshKidStatusRunnable != null)
            postRefreshKidStatus();
    }

    /**
     * Plays the device's default notification tone. With no such tone it returns silently, and any
     * exception is only printed, so the notice dialog still appears.
     */
    private void playRingtone() {
        try {
            if (mRingtone == null) {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (notification == null)
                    return;
                mRingtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
            }
            if (mRingtone != null)
                mRingtone.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // The periodic sync set up in onResume is removed only when account is present.
        if (account != null) {
            KidWatchSyncAdapter.removePeriodicSync(this, account);
        }

        KidsWatchApp.getInstance().getEventBus().unregister(this);

        // Only posts still waiting are removed. Requests already in flight do not repost while
        // paused, and onResume starts the polls again.
        mIsPaused = true;
        if (mGetHandler != null && mGetRunnable != null) {
            mGetHandler.removeCallbacks(mGetRunnable);
            Log.e(TAG, "remove handler to get unread voice message");
        }
        if (mGetInfoHandler != null && mGetInfoRunnable != null) {
            mGetInfoHandler.removeCallbacks(mGetInfoRunnable);
            Log.e(TAG, "remove handler to get unread message");
        }

        if (mRefreshKidStatusHandler != null && mRefreshKidStatusRunnable != null) {
            mRefreshKidStatusHandler.removeCallbacks(mRefreshKidStatusRunnable);
            Log.e(TAG, "remove update location runnable");
        }

        // Both drawers are closed so the screen comes back without a drawer covering the map.
        mapDrawerLayout.closeDrawer(GravityCompat.END);
        mapDrawerLayout.closeDrawer(GravityCompat.START);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Detaches the listener and empties the map, then drops the reference so callbacks that
        // test mMap for null stop drawing.
        if (mMap != null) {
            mMap.setOnMarkerClickListener(null);
            mMap.clear();
            mMap = null;
        }

        // The marker lists refer to map markers, so they are emptied along with the map.
        if (mAllKidsLocationMarkers != null)
            mAllKidsLocationMarkers.clear();
        if (mKidHistoryLocationMarkers != null)
            mKidHistoryLocationMarkers.clear();

        // Dismisses a notice still on screen so the dialog does not outlive its activity window.
        if (mNewMessageNotificationDialog != null && mNewMessageNotificationDialog.isShowing())
            mNewMessageNotificationDialog.dismiss();

        super.onDestroy();
        mActivityDestroyed = true;
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Readiness is recorded first so a later MAP_UPDATE_KIDS_INFO event knows it may draw.
        mapReady = true;
        mMap = googleMap;

        mMap.setOnMarkerClickListener(this);

        // Draws only when the kid list is also present. Otherwise receiveEvent calls
        // UpdateMapAfterReady once MAP_UPDATE_KIDS_INFO arrives, so whichever of the two comes
        // last draws the map.
        if (isKidsDataReady)
            UpdateMapAfterReady();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.navigate:
                // Navigates to the marker last drawn on the main page; nothing happens before one
                // exists.
                if (mKidMarker != null)
                    navigateToLocation(mKidMarker.getPosition().latitude, mKidMarker.getPosition().longitude);
                break;
            case R.id.steps:
                startActivity(new Intent(getApplicationContext(), StatisticsActivity.class));
                break;
            case R.id.battery_tv:
                // Only the kid's admin may open the power-mode settings; the admin id is compared
                // with the signed-in user id ignoring case. Taps by other users do nothing.
                if (mCurrentKidInfo != null && mCurrentKidInfo.admin != null) {
                    if (!mCurrentKidInfo.admin.equalsIgnoreCase(KidsWatchApp.getInstance().getCurrentUserID()))
                        break;
                    Intent intentPower = new Intent(this, WatchPowerModeActivity.class);
                    intentPower.putExtra("Setting Fragment", getResources().getString(R.string.save_power));
                    startActivity(intentPower);
                }
                break;
            case R.id.single_locate:
                // With no saved index, the default -1 makes requestRealTimeLocation show its
                // kid-not-found message.
                int kidIndex = prefs.getInt("CURRENT_KID_INDEX", -1);
                requestRealTimeLocation(kidIndex);
                break;
            case R.id.hide_show_menu_button:
                // Toggles between collapsing and restoring the side buttons; isMenuOpen is flipped
                // inside closeMenu and openMenu.
                if (isMenuOpen) {
                    closeMenu();
                } else
                    openMenu();
                break;
            case R.id.refresh_all_kids:
                Log.e(TAG, "request refresh all kids location");
                // Asks the sync adapter for an immediate run. receiveEvent redraws the overview
                // when a MAP_UPDATE_KIDS_INFO event arrives while this mode is active.
                KidWatchSyncAdapter.syncImmediately(this, account);
                break;
            case R.id.phone_call:
                showPhoneCallDialog();
                break;
            case R.id.record_voice:
                startActivity(new Intent(getApplicationContext(), VoiceMailActivity.class));
                break;
            case R.id.electric_fence:
                Intent intentSetFence = new Intent(this, SetElectronicFenceActivity.class);
                // Passes the current zoom along with the intent. This listener is attached only in
                // loadInfoAfterMapReady, after the map has been delivered.
                intentSetFence.putExtra("MAP_ZOOM", mMap.getCameraPosition().zoom);
                startActivity(intentSetFence);
                break;
            case R.id.show_kids_list:
                // The kid list drawer opens over the map without dimming, while the navigation
                // drawer below dims the map with a translucent black scrim.
                mapDrawerLayout.setScrimColor(Color.TRANSPARENT);
                mapDrawerLayout.openDrawer(GravityCompat.START);
                break;
            case R.id.show_map_nav:
                mapDrawerLayout.setScrimColor(0x99000000);
                mapDrawerLayout.openDrawer(GravityCompat.END);
                break;
            case R.id.show_date:
                // Shows or hides the day list used to pick another history date.
                if (mLocHistoryDateList.getVisibility() == View.VISIBLE) {
                    mLocHistoryDateList.setVisibility(View.GONE);
                } else {
                    mLocHistoryDateList.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Runs once both the map and the kid data are ready: it draws the saved kid, attaches the
     * remaining click listeners and starts the status poll.
     */
    private void UpdateMapAfterReady() {
        mCurrentKidInfo = DataManager.getInstance().getCurrentKidInfo();
        if (mCurrentKidInfo == null) {
            Log.v(TAG,"can not get kid information");
            finish();
        }
        // The default -1 sends loadKidInfoOnMap to its kid-not-found message rather than into an
        // exception.
        int kidIndex = prefs.getInt("CURRENT_KID_INDEX", -1);
        loadKidInfoOnMap(kidIndex, false);
        loadInfoAfterMapReady();
        // The first call creates the status Runnable; from then on onResume can restart the poll.
        postRefreshKidStatus();
    }

    /**
     * True in history or all-kids mode. The polls use it to skip work that would redraw the main
     * page underneath those modes.
     */
    private boolean isNotOnMapMainPage() {
        return isShowingHistoryLocation || isShowingAllKidsLocation;
    }

    /**
     * Makes the kid at index the current kid. It checks the range against DataManager's list,
     * saves the index, returns to main-page mode, redraws the kid's marker at zoom 16 and, when
     * online, fetches the latest status once without polling.
     */
    private void loadKidInfoOnMap(int index, boolean moveCamera) {
        if (index < 0 || index >= DataManager.getInstance().getKidsData().size()) {
            //This case should not exist
            CommonUtil.showMessage(getApplicationContext(), getApplicationContext().getString(R.string.kid_not_found));
            return;
        }

        // Saved before anything else, so every later reader of CURRENT_KID_INDEX, such as
        // onBackPressed or the back buttons, restores this kid.
        prefs.edit().putInt("CURRENT_KID_INDEX", index).apply();

        final kidItem info = DataManager.getInstance().getKidsData().get(index);
        if (info == null) {
            finish();
            Log.e(TAG, "current kidinfo is null");
            return;
        }
        mCurrentKidInfo = info;

        // Leaving either sub page through this method always lands on the main page.
        isShowingHistoryLocation = false;
        isShowingAllKidsLocation = false;

        // Puts the kid's portrait on the toolbar button that opens the kid list, showing the small
        // default portrait while loading or on error.
        CommonUtil.loadImageByGlide(this, CommonUtil.getKidProfile(mCurrentKidInfo)).asBitmap().placeholder(R.drawable.default_portrait_small).error(R.drawable.default_portrait_small).fitCenter().into(showKidsList);

        // moveCamera and focusMap are both true: the map is cleared and centred on the kid at zoom
        // 16.
        updateMapLocation(mCurrentKidInfo, true, true);

        // refreshKidStatus(false, false) updates only the texts and battery and does not
        // reschedule; timed polling is left to postRefreshKidStatus.
        if(KidsWatchApp.getInstance().isNetworkConnected())
            refreshKidStatus(false, false);
    }

    /**
     * In history mode a tapped point becomes the focused one, and returning true stops the default
     * info window; a marker not in the list returns false so the map handles it itself. In any
     * other mode the matching overview kid opens the bottom panel, and true is returned even when
     * nothing matches.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (isShowingHistoryLocation) {
            Log.e(TAG, "User click marker at " + marker.getPosition());
            // i tracks the list position because focusKidLocationMarker works by index.
            int i = 0;
            for (LocationItem item : mKidHistoryLocationMarkers) {
                if (marker.equals(item.marker)) {
                    focusKidLocationMarker(i, false);
                    return true;
                }
                ++i;
            }
            return false;
        } else {
            for (MarkerWithIndex item : mAllKidsLocationMarkers) {
                if (marker.equals(item.marker)) {
                    showBottomPanelForAllKids(item);
                }
            }
            return true;
        }
    }

    /**
     * Looks up and prepares the views. The menu, drawer, fence and navigate listeners are attached
     * later in loadInfoAfterMapReady, so those buttons ignore taps until the map is drawn.
     */
    private void init() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        mapToolbar = (Toolbar) findViewById(R.id.map_toolbar);
        //Hide the over flow menu
        mapToolbar.hideOverflowMenu();
        setSupportActionBar(mapToolbar);

        // The toolbar's own title is disabled because mTitle, shown by gotoMenu, serves as the
        // title on sub pages.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);//Disable default title
        }

        mPortraitIndicator = (ImageView) findViewById(R.id.map_toolbar_portrait_indicator);
        mBackButton = (ImageView) findViewById(R.id.back_button);
        mBackButton.setVisibility(View.GONE);
        mTitle = (TextView) findViewById(R.id.map_title);
        mTitle.setVisibility(View.GONE);
        mKidLocationDesc = (TextView) findViewById(R.id.kid_location_desc);
        mKidTimeDesc = (TextView) findViewById(R.id.kid_name_and_time);
        // Selecting these text views lets them scroll when their layout uses marquee ellipsizing.
        mKidLocationDesc.setSelected(true);
        mKidTimeDesc.setSelected(true);

        mBatteryInfo = (TextView) findViewById(R.id.battery_tv);
        mBatteryInfo.setOnClickListener(this);

        mTvUnreadMsg = (TextView) findViewById(R.id.tv_unread_msg);

        mapNavigationMenu = (MapNavigationMenu)
                getSupportFragmentManager().findFragmentById(R.id.map_navigation_menu);
        mapNavigationMenu.setUp(R.id.map_navigation_menu, (DrawerLayout) findViewById(R.id.map_drawer_layout), mapToolbar);

        kidPortraitMenu = (KidPortraitMenu)
                getSupportFragmentManager().findFragmentById(R.id.map_kids_list);
        kidPortraitMenu.setUp(R.id.map_kids_list, (DrawerLayout) findViewById(R.id.map_drawer_layout), mapToolbar);

        mapDrawerLayout = (DrawerLayout) findViewById(R.id.map_drawer_layout);

        mMenu = (ImageView) findViewById(R.id.hide_show_menu_button);

        mSingleLocale = (ImageView) findViewById(R.id.single_locate);
        mElectronicFence = (ImageView) findViewById(R.id.electric_fence);
        mNavigate = (ImageView) findViewById(R.id.navigate);
        // Hidden until showAllKids, since it refreshes only the all-kids overview.
        refreshAllKids = (ImageView) findViewById(R.id.refresh_all_kids);
        refreshAllKids.setVisibility(View.GONE);
        refreshAllKids.setOnClickListener(this);

        mSingleLocale.setOnClickListener(this);

        mRecordVoice = (ImageView) findViewById(R.id.record_voice);
        mRecordVoice.setOnClickListener(this);
        mPhoneCall = (ImageView) findViewById(R.id.phone_call);
        // When the layout hides the call button, it is treated as absent: mPhoneCall becomes null,
        // and every later use checks for null.
        if (mPhoneCall != null && mPhoneCall.getVisibility() == View.VISIBLE) {
            mPhoneCall.setOnClickListener(this);
        } else {
            mPhoneCall = null;
        }

        mStatusStep = (ImageView) findViewById(R.id.steps);
        mStatusStep.setOnClickListener(this);

        mLocHistoryDateList = (RecyclerView) findViewById(R.id.loc_history_dates_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Reverse layout fills the date list from the bottom up.
        layoutManager.setReverseLayout(true);
        mLocHistoryDateList.setLayoutManager(layoutManager);
        mLocHistoryDateList.setVisibility(View.GONE);
        mLocHistoryDateList.setHasFixedSize(true);

        // Both marker lists are assigned only here and afterwards only cleared, so the drawing
        // methods use them without null checks.
        mKidHistoryLocationMarkers = new ArrayList<>();
        mAllKidsLocationMarkers = new ArrayList<>();

        mBottomInfoPanel = (LinearLayout) findViewById(R.id.bottom_info_panel);
        mBottomInfoPanelDivider = (ImageView) findViewById(R.id.bottom_panel_divider);
        mBottomInfoPanelDateContainer = (RelativeLayout) findViewById(R.id.bottom_panel_date_container);
        mBottomInfoPanelLocationContainer = (RelativeLayout) findViewById(R.id.bottom_panel_kid_location_container);
        mBottomPanelDate = (TextView) findViewById(R.id.bottom_panel_date);
        mBottomPanelEarlierDate = findViewById(R.id.bottom_info_panel_earlier_date);
        mBottomPanelLaterDate = findViewById(R.id.bottom_info_panel_later_date);
        mLocationPreciseDesc = findViewById(R.id.location_precise_desc);
        // The precise-location text stays hidden until a bottom panel with a location is shown.
        mLocationPreciseDesc.setVisibility(View.GONE);

        mBottomPanelKidImage = (RoundedImageView) findViewById(R.id.bottom_panel_kid_image);
        mBottomPanelLocationDesc = (TextView) findViewById(R.id.bottom_panel_location_desc);

        mBottomPanelGoHereButton = (TextView) findViewById(R.id.go_here);

        mProgressBar = (RelativeLayout) findViewById(R.id.mapProgressBar);

        mShowDate = (ImageView) findViewById(R.id.show_date);
        // The date button belongs to history mode and is shown by showKidLocations.
        mShowDate.setVisibility(View.GONE);
        mShowDate.setOnClickListener(this);

        showKidsList = (RoundedImageView) findViewById(R.id.show_kids_list);
        showNavMenu = (ImageView) findViewById(R.id.show_map_nav);
    }

    /**
     * Attaches the remaining click listeners. UpdateMapAfterReady calls this, so these buttons
     * react only once the map has been drawn.
     */
    private void loadInfoAfterMapReady() {

        mMenu.setOnClickListener(this);
        showKidsList.setOnClickListener(this);
        showNavMenu.setOnClickListener(this);
        mElectronicFence.setOnClickListener(this);
        mNavigate.setOnClickListener(this);
    }

    /**
     * Opens a maps directions URI with the given point as destination, in whatever app handles
     * ACTION_VIEW for it.
     */
    private void navigateToLocation(double lat1, double lon1) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri
                .parse("http://maps.google.com/maps?daddr="
                        + Double.toString(lat1) + "," + Double.toString(lon1)));
        startActivity(intent);
    }

    /**
     * Both branches show the same layout. With no watch number stored, the confirm button opens
     * the kid profile so a number can be entered; otherwise the text shows the number and confirm
     * runs startPhoneCall. The number comes from DataManager's current kid, not from
     * mCurrentKidInfo.
     */
    private void showPhoneCallDialog() {
        String number = DataManager.getInstance().getCurrentKidInfo().watch_number;
        if (number == null || number.isEmpty()) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_phone_call);

            TextView begin = (TextView) dialog.findViewById(R.id.begin_button);
            TextView cancel = (TextView) dialog.findViewById(R.id.cancel_button);
            TextView desc = (TextView) dialog.findViewById(R.id.phone_call_desc);
            desc.setText(R.string.watch_number_empty_hint);

            begin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoKidInfo();
                    dialog.dismiss();
                }

            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        } else {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_phone_call);

            TextView begin = (TextView) dialog.findViewById(R.id.begin_button);
            TextView cancel = (TextView) dialog.findViewById(R.id.cancel_button);
            TextView desc = (TextView) dialog.findViewById(R.id.phone_call_desc);
            desc.setText(String.format(getString(R.string.phone_call_desc), number));

            begin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPhoneCall();
                    dialog.dismiss();
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    /**
     * Fetches the watch configuration from the server before calling, with the progress overlay
     * shown meanwhile. The call goes through sendCall only when CALL_PHONE and READ_PHONE_STATE
     * are both granted; otherwise the permission request and onRequestPermissionsResult take over.
     */
    private void startPhoneCall() {
        mProgressBar.setVisibility(View.VISIBLE);
        WatchSettingManager.getInstance().getWatchConfig(mCurrentKidInfo.kid_id,
                getApplicationContext(), MapActivity.class.getSimpleName(),
                new WatchSettingManager.WatchSettingCallback() {
                    @Override
                    public void doSuccess(WatchConfig config) {
                        // An empty number from the server is reported instead of dialed.
                        if (!config.getWatchNumber().isEmpty()) {
                            if (ActivityCompat.checkSelfPermission(MapActivity.this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
                                    ActivityCompat.checkSelfPermission(MapActivity.this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                                sendCall();
                            } else {
                                requestPhonePermission();
                            }
                        } else {
                            CommonUtil.showMessage(getApplicationContext(), getString(R.string.watch_number_empty));
                        }
                        // The overlay is hidden on every success path, including after a
                        // permission request has started.
                        mProgressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public boolean doFail() {
                        mProgressBar.setVisibility(View.GONE);
                        CommonUtil.showMessage(getApplicationContext(), getString(R.string.unknown_error));
                        return false;
                    }
                });
    }

    /**
     * Shows one notice at a time and works through the rest as a queue: informationItems holds the
     * notices not yet shown, confirm removes its head and calls this method again, and only an
     * empty queue schedules the unread poll. The dialog object is created once and reused; each
     * call rebinds its texts, portrait and confirm listener.
     */
    private void showKidWarningDialog(final GetUnreadInformationResponse.InformationItem informationItem, final List<GetUnreadInformationResponse.InformationItem> informationItems) {
        if (mActivityDestroyed)
            return;

        // The tone plays for every notice in the queue, not just the first.
        playRingtone();

        if (mNewMessageNotificationDialog == null) {
            mNewMessageNotificationDialog = new Dialog(this);
            mNewMessageNotificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mNewMessageNotificationDialog.setContentView(R.layout.dialog_new_message_notification);
        }

        TextView confirm = (TextView) mNewMessageNotificationDialog.findViewById(R.id.warning_confirm);
        TextView desc = (TextView) mNewMessageNotificationDialog.findViewById(R.id.fence_warning_desc);
        TextView title = (TextView) mNewMessageNotificationDialog.findViewById(R.id.fence_warning_title);
        // A notice without a title falls back to the offline warning title.
        title.setText(TextUtils.isEmpty(informationItem.title) ? getString(R.string.offline_warning) : informationItem.title);
        desc.setText(informationItem.text);
        RoundedImageView portrait = (RoundedImageView) mNewMessageNotificationDialog.findViewById(R.id.kid_portrait);

        // Picks the kid the notice belongs to by id, falling back to the current kid when none
        // matches; with duplicate ids the last match wins.
        kidItem kidInfo = mCurrentKidInfo;
        for (kidItem item : DataManager.getInstance().getKidsData()) {
            if (item.kid_id.equals(informationItem.kid)) {
                kidInfo = item;
            }
        }

        CommonUtil.loadImageByGlide(this, CommonUtil.getKidProfile(kidInfo)).asBitmap().placeholder(R.drawable.default_portrait).error(R.drawable.default_portrait).into(portrait);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first so the same dialog can be reopened for the next notice below.
                mNewMessageNotificationDialog.dismiss();
                // Marks the notice as read on the server. Both callbacks are empty, so the result
                // does not affect the queue.
                DeleteInformationRequestBody body = new DeleteInformationRequestBody(informationItem.inform_id, KidsWatchApp.getInstance().getAccessToken());
                HttpClient.get().deleteInformation(body, new HttpResponseCallback<BaseResponse>(null, MapActivity.class.getSimpleName()) {
                    @Override
                    public void DoAfterFailure() {
                    }

                    @Override
                    public void DoAfterSuccess(BaseResponse response) {

                    }
                });
                // Example: with three notices fetched, getUnreadInformation shows the first and
                // passes two on. Two confirms show the others, and the third confirm, finding the
                // list empty, restarts the poll.
                if (informationItems != null && informationItems.size() > 0) {
                    GetUnreadInformationResponse.InformationItem nextItem = informationItems.get(0);
                    informationItems.remove(0);
                    showKidWarningDialog(nextItem, informationItems);
                }else{
                    postGetUnreadInformation();
                }
            }
        });
        mNewMessageNotificationDialog.show();
    }

    /**
     * Opens the kid profile screen in check mode with the current kid's fields passed as extras.
     * The admin extra is true only when the kid's admin id equals the signed-in user id exactly.
     */
    private void gotoKidInfo() {
        Intent intent = new Intent(this, AddNewKidActivity.class);
        kidItem kidInfo = DataManager.getInstance().getCurrentKidInfo();
        intent.putExtra("request", "check");
        intent.putExtra("id", kidInfo.kid_id);
        intent.putExtra("name", kidInfo.nickname);
        intent.putExtra("gender", kidInfo.gender);
        intent.putExtra("birthday", kidInfo.birthday);
        intent.putExtra("height", kidInfo.height);
        intent.putExtra("weight", kidInfo.weight);

        intent.putExtra("admin", kidInfo.admin.equals(KidsWatchApp.getInstance().getCurrentUserID()));
        intent.putExtra("watch_imei", kidInfo.watch_imei);

        intent.putExtra("watch_number", kidInfo.watch_number);
        intent.putExtra("location_icon", kidInfo.location_icon);
        intent.putExtra("relationship", kidInfo.relationship);
        intent.putExtra("phoneNum", kidInfo.phone);
        intent.putExtra("portrait", kidInfo.profile_url);
        intent.putExtra("portrait_id", kidInfo.profile);
        startActivity(intent);
    }

    /**
     * Records each side button's current Y, then slides them all onto the menu button and rotates
     * the menu button from 180 to 0 degrees over 300 ms. The saved positions are what openMenu
     * returns the buttons to.
     */
    private void closeMenu() {
        hidePosition = mMenu.getY();
        mSingleLocaleShowPosition = mSingleLocale.getY();
        mElectronicFenceShowPosition = mElectronicFence.getY();
        mNavigateShowPosition = mNavigate.getY();
        mStepShowPosition = mStatusStep.getY();
        mBatteryShowPosition = mBatteryInfo.getY();

        hideButtonAnimate(mSingleLocale, mSingleLocaleShowPosition);
        hideButtonAnimate(mElectronicFence, mElectronicFenceShowPosition);
        hideButtonAnimate(mNavigate, mNavigateShowPosition);
        hideButtonAnimate(mStatusStep, mStepShowPosition);
        hideButtonAnimate(mBatteryInfo, mBatteryShowPosition);

        ObjectAnimator rotate = ObjectAnimator.ofFloat(mMenu, "rotation",
                new float[]{180.0f, 0.0f});
        rotate.setDuration(300);
        rotate.start();

        isMenuOpen = false;
    }

    /**
     * Slides the buttons back from hidePosition to the positions closeMenu saved and rotates the
     * menu button back to 180 degrees. It depends on closeMenu having run first, which the initial
     * isMenuOpen value ensures.
     */
    private void openMenu() {
        showButtonAnimate(mSingleLocale, mSingleLocaleShowPosition);
        showButtonAnimate(mElectronicFence, mElectronicFenceShowPosition);
        showButtonAnimate(mNavigate, mNavigateShowPosition);
        showButtonAnimate(mStatusStep, mStepShowPosition);
        showButtonAnimate(mBatteryInfo, mBatteryShowPosition);

        ObjectAnimator rotate = ObjectAnimator.ofFloat(mMenu, "rotation",
                new float[]{0.0f, 180.0f});
        rotate.setDuration(300);
        rotate.start();

        isMenuOpen = true;
    }

    /**
     * Moves one button from its shown Y to hidePosition in 300 ms and makes it GONE at the end, so
     * collapsed buttons neither show nor take taps.
     */
    private void hideButtonAnimate(final View viewButton, float showPosition) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(viewButton, "y",
                new float[]{showPosition, hidePosition});
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                viewButton.setVisibility(View.GONE);
                // Re-enables the menu button in case a show animation disabled it.
                if (!mMenu.isEnabled())
                    mMenu.setEnabled(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Makes the button visible when its slide starts and keeps the menu button disabled until the
     * slide ends. This prevents a second tap from starting a collapse mid-animation, which would
     * capture half-way positions.
     */
    private void showButtonAnimate(final View viewButton, float showPosition) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(viewButton, "y",
                new float[]{hidePosition, showPosition});
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                viewButton.setVisibility(View.VISIBLE);
                if (mMenu.isEnabled())
                    mMenu.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mMenu.isEnabled())
                    mMenu.setEnabled(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Switches the screen to a sub page: hides the map buttons and kid texts and shows the title
     * with the back button. The caller sets the back button's listener and the mode flag.
     */
    private void gotoMenu(String title) {
        setMapButtonVisible(View.GONE);
        mKidLocationDesc.setVisibility(View.GONE);
        mKidTimeDesc.setVisibility(View.GONE);

        mTitle.setVisibility(View.VISIBLE);
        mTitle.setText(title);
        showKidsList.setVisibility(View.GONE);
        showNavMenu.setVisibility(View.GONE);

        mPortraitIndicator.setVisibility(View.GONE);
        mBackButton.setVisibility(View.VISIBLE);

        // Disables the drawer layout view for the sub page; callers also lock the drawers closed.
        mapDrawerLayout.setEnabled(false);
    }

    /**
     * Returns from a sub page to the main map layout. When the menu is collapsed the buttons it
     * collapses stay hidden.
     */
    private void goBack() {
        if (isMenuOpen)
            setMapButtonVisible(View.VISIBLE);
        else {
            // With the menu collapsed, only the buttons closeMenu does not hide come back: the
            // menu, record voice, unread badge and call button.
            mMenu.setVisibility(View.VISIBLE);
            mRecordVoice.setVisibility(View.VISIBLE);
            if (mUnreadVoiceMail > 0)
                mTvUnreadMsg.setVisibility(View.VISIBLE);
            if (null != mPhoneCall)
                mPhoneCall.setVisibility(View.VISIBLE);
        }

        mapDrawerLayout.setEnabled(true);
        mKidLocationDesc.setVisibility(View.VISIBLE);
        mKidTimeDesc.setVisibility(View.VISIBLE);
        mTitle.setVisibility(View.GONE);
        showKidsList.setVisibility(View.VISIBLE);
        showNavMenu.setVisibility(View.VISIBLE);

        mPortraitIndicator.setVisibility(View.VISIBLE);
        mBackButton.setVisibility(View.GONE);

        mBottomInfoPanel.setVisibility(View.GONE);
        mLocationPreciseDesc.setVisibility(View.GONE);
        mLocHistoryDateList.setVisibility(View.GONE);
        refreshAllKids.setVisibility(View.GONE);
        mShowDate.setVisibility(View.GONE);

        // Undoes the LOCKED_CLOSED mode set on entering either sub page.
        mapDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Applies one visibility to every map button. The unread badge follows it only while
     * mUnreadVoiceMail is above zero, and the call button only when the layout has one.
     */
    private void setMapButtonVisible(int visible) {
        mMenu.setVisibility(visible);
        mSingleLocale.setVisibility(visible);
        mElectronicFence.setVisibility(visible);
        mNavigate.setVisibility(visible);
        mStatusStep.setVisibility(visible);
        mBatteryInfo.setVisibility(visible);

        mRecordVoice.setVisibility(visible);

        if (mUnreadVoiceMail > 0)
            mTvUnreadMsg.setVisibility(visible);

        if (null != mPhoneCall)
            mPhoneCall.setVisibility(visible);
    }

    /**
     * Enters the all-kids overview. It sets the mode flag before loadAllKidsLocation, which
     * refuses to draw otherwise, locks the drawers, and rebinds the back button so it returns to
     * the current kid's main page.
     */
    private void showAllKids() {
        gotoMenu(getString(R.string.all_kids_location));
        mBottomInfoPanel.setVisibility(View.GONE);
        mLocationPreciseDesc.setVisibility(View.GONE);
        isShowingAllKidsLocation = true;
        //drawer lock in all kid mode
        mapDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        refreshAllKids.setVisibility(View.VISIBLE);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
                // goBack only restores the views; the flag is cleared here, and loadKidInfoOnMap
                // then redraws the saved kid.
                isShowingAllKidsLocation = false;
                int index = prefs.getInt("CURRENT_KID_INDEX", -1);
                loadKidInfoOnMap(index, false);
            }
        });

        loadAllKidsLocation();
    }

    /**
     * Redraws the overview from DataManager's list: one marker with a portrait for each kid that
     * has exactly two coordinates, then the camera fits them with 40 px padding. A kid without a
     * full pair is only logged.
     */
    private void loadAllKidsLocation() {
        if (!isShowingAllKidsLocation) {
            Log.e(TAG, "Now map is not in show all kids location status");
            return;
        }

        // Clears every marker and circle, including the main page's kid marker, before rebuilding.
        mMap.clear();

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        try {
            mAllKidsLocationMarkers.clear();
            List<kidItem> kids = DataManager.getInstance().getKidsData();
            kidItem kid;
            for (int i = 0; i < kids.size(); ++i) {
                kid = kids.get(i);
                if (kid.location != null && kid.location.size() == 2) {
                    Marker marker = mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(kid.location.get(0), kid.location.get(1)))
                            .title(kid.nickname));

                    loadKidIntoMarker(kid, marker);

                    mAllKidsLocationMarkers.add(new MarkerWithIndex(marker, kid));

                    boundsBuilder.include(marker.getPosition());
                } else {
                    Log.e(TAG, "there are no enough location for kid " + kid);
                }
            }

            // With no kid placed, build() throws, and the catch below leaves the camera where it
            // was.
            LatLngBounds bounds = boundsBuilder.build();
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 40);
            mMap.animateCamera(cu);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enters history mode for the current kid and loads today's points, from the start of the
     * local day to now. Nothing happens when the kid id is empty.
     */
    private void showKidLocations() {
        String kid_id = mCurrentKidInfo.kid_id;
        if (kid_id.length() > 0) {
            mProgressBar.setVisibility(View.VISIBLE);

            // Set before the request so the polls treat the screen as off the main page while the
            // day loads.
            isShowingHistoryLocation = true;

            mapDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            // A new date adapter is set on each visit to history mode.
            mLocHistoryDateList.setAdapter(new MapKidLocationsAdapter());
            gotoMenu(getString(R.string.history_location));

            mShowDate.setVisibility(View.VISIBLE);
            mBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The history markers are removed before loadKidInfoOnMap draws the kid marker
                    // again.
                    mMap.clear();
                    isShowingHistoryLocation = false;
                    goBack();

                    int index = prefs.getInt("CURRENT_KID_INDEX", -1);
                    loadKidInfoOnMap(index, false);
                }
            });

            // Times are sent in seconds: the day start and the current time are divided by 1000,
            // so a day starting at 864000000 ms with now at 900000000 ms is sent as 864000 to
            // 900000.
            long currentTimeMillis = System.currentTimeMillis();
            long todayBegin = DataUti.getTodayBeginTime(DataUti.convertUnitTimeToDate(currentTimeMillis));
            long startOfDay = (long) (todayBegin / 1000);
            long endOfDay = (long) (currentTimeMillis / 1000);
            loadKidLocation(kid_id, startOfDay, endOfDay);
        }
    }


    /**
     * Fetches the kid's points between start_time and end_time, both in seconds. On success it
     * replaces the map content with one dot per point, red for SOS points and blue otherwise,
     * keeps each point as a LocationItem, fits the camera around them with 100 px padding and
     * focuses the last one in the bottom panel. Empty results and failures just hide the progress
     * overlay.
     */
    private void loadKidLocation(final String kid_id, final long start_time, final long end_time) {
        HttpClient.get().getKidLocations(kid_id,
                start_time,
                end_time,
                KidsWatchApp.getInstance().getAccessToken(), new HttpResponseCallback<GetKidLocationsResponse>(this, MapActivity.class.getSimpleName()) {
                    @Override
                    public void DoAfterSuccess(GetKidLocationsResponse response) {
                        Log.w(TAG, "getKidLocations kid_id=" + kid_id + " DoAfterSuccess");
                        // The activity may be destroyed before the reply arrives; onDestroy nulls
                        // mMap, and this stops drawing.
                        if (mMap == null)
                            return;
                        if (response.locations != null && response.locations.size() > 0) {

                            // Optional local logging of the raw point list.
                            if (LocationLog.isLogLocations()) {
                                new LocationLog().saveLocationList(response.locations);
                            }

                            // Clears the previous day's markers and circle so a date change shows
                            // only the new day.
                            mMap.clear();
                            mKidHistoryLocationMarkers.clear();

                            Log.w(TAG, "getKidLocations Map.clear() location size=" + response.locations.size());

                            // Two 15-pixel dots are made once and shared by all markers of the
                            // day.
                            Bitmap blueDot = DataUti.getRoundedCornerBitmapDot(Color.BLUE, 15);
                            Bitmap redDot = DataUti.getRoundedCornerBitmapDot(Color.RED, 15);

                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            for (GetKidLocationsResponse.LocationListItem item : response.locations) {
                                // Points without exactly two coordinates are skipped and get no
                                // marker or LocationItem.
                                if (item.location == null || item.location.size() != 2) {
                                    continue;
                                }
                                // Server time is in seconds, so it is multiplied by 1000L to get
                                // milliseconds; the L suffix makes the product a long.
                                String dateTime = DataUti.convertUnitTimeToDateWithTime(item.time * 1000L);
                                LatLng location = new LatLng(item.location.get(0), item.location.get(1));

                                Bitmap bitmap;
                                if (LocationType.isSOSLocation(item.loc_type)){
                                    bitmap = redDot;
                                }else {
                                    bitmap = blueDot;
                                }

                                // The title's space becomes a line break so date and time sit on
                                // two lines; focusKidLocationMarker later copies this title into
                                // the panel's date text.
                                MarkerOptions options = new MarkerOptions()
                                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                                        .position(location)
                                        .title(dateTime.replace(" ", "\n"))
                                        .snippet(item.location_desc);
                                Marker marker = mMap.addMarker(options);

                                Double latitude = item.location.get(0);
                                Double longitude = item.location.get(1);
                                // The address shown in the panel comes from AddressUtils, which is
                                // given the server description as its last argument.
                                String addressFromLatLng = AddressUtils.getAddressFromLatLng(MapActivity.this, latitude, longitude, item.location_desc);
                                mKidHistoryLocationMarkers.add(new LocationItem(marker, dateTime, addressFromLatLng, item.radius, item.loc_type));

                                builder.include(location);
                                if(LocationType.isSOSLocation(item.loc_type))
                                    Log.e(TAG, "sos latitude/longitude "+location.latitude + "/" + location.longitude);
                            }

                            // build() throws with no point: a day with none usable says so.
                            if (mKidHistoryLocationMarkers.isEmpty()) {
                                CommonUtil.showMessage(getApplicationContext(),
                                        getApplicationContext().getString(R.string.no_location, DataUti.convertUnitTimeToDate(end_time * 1000)));
                                mProgressBar.setVisibility(View.GONE);
                                return;
                            }
                            LatLngBounds bounds = builder.build();
                            // 100 px padding keeps the outermost points away from the screen edge.
                            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 100);

                            mMap.animateCamera(cu);
                            // Focuses the last point of the list and wires the earlier/later
                            // buttons.
                            showBottomPanelForKidLocations();

                            mProgressBar.setVisibility(View.GONE);
                        } else {
                            // An empty or missing list reports no location for the day of
                            // end_time; end_time * 1000 turns seconds back into milliseconds for
                            // formatting.
                            CommonUtil.showMessage(getApplicationContext(),
                                    getApplicationContext().getString(R.string.no_location, DataUti.convertUnitTimeToDate(end_time * 1000)));
                            mProgressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void DoAfterFailure() {
                        mProgressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void handleErrorResponseMessage(int statusCode, Response response) {
                        super.handleErrorResponseMessage(statusCode, response);
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
    }

    private void setBottomPanelKidInformation(kidItem kidInfo) {
        setBottomPanelKidInformation(kidInfo.nickname, kidInfo.location_desc, kidInfo.last_update_time);
    }

    /**
     * Formats name and time on one line and the address on the next, for example "Kid : 10:05 "
     * followed by the address.
     */
    private void setBottomPanelKidInformation(String nickname, String address, String time) {
        String info = String.format("%s : %s \n%s", nickname, time, address);
        mBottomPanelLocationDesc.setText(info);
    }

    /**
     * Shows the panel in history form, with the date row and no go-here button, focuses the last
     * point at zoom 16 and binds the arrows. Both arrows wrap around: with five points, earlier
     * from index 0 goes to 4, and later from 4 goes to 0.
     */
    private void showBottomPanelForKidLocations() {
        mBottomInfoPanel.setVisibility(View.VISIBLE);
        mLocationPreciseDesc.setVisibility(View.VISIBLE);

        mBottomPanelGoHereButton.setVisibility(View.GONE);
        mBottomInfoPanelDateContainer.setVisibility(View.VISIBLE);
        mBottomInfoPanelLocationContainer.setVisibility(View.VISIBLE);

        CommonUtil.loadImageByGlide(this, CommonUtil.getKidProfile(mCurrentKidInfo)).asBitmap().placeholder(R.drawable.default_portrait).error(R.drawable.default_portrait).into(mBottomPanelKidImage);

        setBottomPanelKidInformation(mCurrentKidInfo);

        int index = mKidHistoryLocationMarkers.size() - 1;
        focusKidLocationMarker(index, true);
        mBottomPanelEarlierDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentKidLocationIndex > 0) {
                    focusKidLocationMarker(mCurrentKidLocationIndex - 1, false);
                } else {
                    focusKidLocationMarker(mKidHistoryLocationMarkers.size() - 1, false);

                }
            }
        });

        mBottomPanelLaterDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentKidLocationIndex < (mKidHistoryLocationMarkers.size() - 1)) {
                    focusKidLocationMarker(mCurrentKidLocationIndex + 1, false);
                } else {
                    focusKidLocationMarker(0, false);
                }
            }
        });
    }

    /**
     * Shows the panel for one tapped overview kid, filling it at once from the cached kid data and
     * again when getKidStatus answers. The back button now returns to the overview instead of the
     * main page, the go-here button navigates to the marker, and the date row is hidden because
     * only one position is shown.
     */
    private void showBottomPanelForAllKids(final MarkerWithIndex kidMarker) {

        refreshAllKids.setVisibility(View.GONE);

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllKids();
            }
        });

        mBottomInfoPanel.setVisibility(View.VISIBLE);
        mLocationPreciseDesc.setVisibility(View.VISIBLE);
        mBottomInfoPanelLocationContainer.setVisibility(View.VISIBLE);
        mBottomPanelGoHereButton.setVisibility(View.VISIBLE);
        mBottomPanelGoHereButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToLocation(kidMarker.marker.getPosition().latitude,
                        kidMarker.marker.getPosition().longitude);
            }
        });

        // Runs alongside the cached text set below; the reply overwrites that text when it
        // arrives.
        HttpClient.get().getKidStatus(kidMarker.kid.kid_id,
                KidsWatchApp.getInstance().getAccessToken(),
                new HttpResponseCallback<GetKidStatusResponse>(this, TAG) {
                    @Override
                    public void DoAfterSuccess(GetKidStatusResponse response) {
                        // Only a single status entry is used. It also updates the cached kid
                        // object, while the marker itself stays where it was drawn.
                        if (response.status != null && response.status.size() == 1) {
                            GetKidStatusResponse.KidStatusItem newestStatus = response.status.get(0);
                            kidMarker.kid.last_update_time = DataUti.convertUnitTimeToDateWithTimeToMin(newestStatus.time * 1000L);
                            kidMarker.kid.location_desc = newestStatus.location_desc;
                            kidMarker.kid.location = newestStatus.location;

                            setBottomPanelKidInformation(kidMarker.kid);
                        }
                    }

                    @Override
                    public void handleErrorResponseMessage(int statusCode, Response response) {
                        super.handleErrorResponseMessage(statusCode, response);
                    }

                    @Override
                    public void DoAfterFailure() {

                    }
                });

        setBottomPanelKidInformation(kidMarker.kid);

        CommonUtil.loadImageByGlide(this, CommonUtil.getKidProfile(kidMarker.kid)).asBitmap().placeholder(R.drawable.default_portrait).error(R.drawable.default_portrait).into(mBottomPanelKidImage);

        // A negative radius draws no circle here.
        if (kidMarker.kid.radius >= 0) {
            CircleOptions circleOptions = new CircleOptions()
                    .center(kidMarker.marker.getPosition())
                    .radius(kidMarker.kid.radius).strokeColor(Color.BLUE)
                    .strokeWidth(3).fillColor(0xD0FFFFFF);

            if (mCircle != null)
                mCircle.remove();
            mCircle = mMap.addCircle(circleOptions);
        }

        addLocationPreciseInformation(kidMarker.marker, kidMarker.kid.radius, kidMarker.kid.loc_type);

        mBottomInfoPanelDateContainer.setVisibility(View.GONE);
    }

    /**
     * Moves the focus to history point index. The previously focused marker goes back to its red
     * or blue dot, the new one gets the kid's portrait, and the camera, date, text and accuracy
     * circle follow it. The first focus zooms to 16, while later steps keep the user's zoom. Any
     * exception, such as an index outside the list, is printed and the rest is skipped.
     */
    private void focusKidLocationMarker(int index, boolean isInitialize) {
        try {

            // The old index is checked against the current list, since a new day may have fewer
            // points.
            if (mCurrentKidLocationIndex >= 0 && mCurrentKidLocationIndex <= mKidHistoryLocationMarkers.size() - 1) {
                try {
                    LocationItem item = mKidHistoryLocationMarkers.get(mCurrentKidLocationIndex);

                    Bitmap customMarkerBitmap = DataUti.getRoundedCornerBitmapDot(LocationType.isSOSLocation(item.locationType) ? Color.RED : Color.BLUE, 15);

                    item.marker.setIcon(BitmapDescriptorFactory.fromBitmap(customMarkerBitmap));

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Stored before the lookup, so the arrow buttons step from this value.
            mCurrentKidLocationIndex = index;
            LocationItem position = mKidHistoryLocationMarkers.get(mCurrentKidLocationIndex);
            Marker marker = position.marker;

            CameraPosition.Builder cpBuilder = CameraPosition.builder();
            cpBuilder.target(marker.getPosition());
            if (isInitialize)
                cpBuilder.zoom(16f);
            else
                cpBuilder.zoom(mMap.getCameraPosition().zoom);

            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cpBuilder.build()));

            mBottomPanelDate.setText(marker.getTitle());
            setBottomPanelKidInformation(mCurrentKidInfo.nickname, position.address, position.time);
            addLocationPreciseInformation(marker, position.radius, position.locationType);

            // Only the focused marker shows the portrait; it returns to a dot when another point
            // is focused.
            Glide.with(this)
                    .load(CommonUtil.getKidProfile(mCurrentKidInfo))
                    .asBitmap()
                    .placeholder(R.drawable.default_portrait)
                    .error(R.drawable.default_portrait)
                    .fitCenter()
                    .into(new MarkerTarget(80, 80, marker));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Draws an accuracy circle of radius metres around the marker, replacing the previous circle,
     * and fills in the accuracy and type texts. With a negative radius, the circle and texts stay
     * as they were.
     */
    private void addLocationPreciseInformation(Marker marker, int radius, int type) {
        if (radius >= 0) {
            CircleOptions circleOptions = new CircleOptions()
                    .center(marker.getPosition())
                    .radius(radius).strokeColor(Color.BLUE)
                    .strokeWidth(3).fillColor(0xD0FFFFFF);

            if (mCircle != null)
                mCircle.remove();
            mCircle = mMap.addCircle(circleOptions);
            TextView positionAccuracy = (TextView) findViewById(R.id.location_accuracy);
            positionAccuracy.setText(String.format(getString(R.string.location_accuracy), radius));

            TextView locationType = (TextView) findViewById(R.id.location_type);

            locationType.setText(LocationType.getLocationTypeText(this, type));
        }
    }

    /**
     * Receives each BaseBusEvent while resumed and dispatches on its type string. Depending on the
     * type, event.info carries an int position or state, or a date string.
     */
    @Subscribe
    public void receiveEvent(BaseBusEvent event) {
        if (event.type.equals("MAP_SET_SELECT_KID_INFORMATION")) {
            // The kid list passes the chosen position. That kid becomes current, and both unread
            // queries run again at once for it.
            int position = (int) event.info;
            mCurrentKidInfo = DataManager.getInstance().getKidsData().get(position);

            loadKidInfoOnMap(position, false);

            CommonUtil.loadImageByGlide(this, CommonUtil.getKidProfile(mCurrentKidInfo)).asBitmap().placeholder(R.drawable.default_portrait_small).error(R.drawable.default_portrait_small).fitCenter().into(showKidsList);

            //get unread message status
            getUnreadVoiceMailCount();
            getUnreadInformation();
            mapDrawerLayout.closeDrawer(GravityCompat.START);
        }

        if (event.type.equals("MAP_SHOW_ALL_KIDS_POSITION")) {
            showAllKids();

            mapDrawerLayout.closeDrawer(GravityCompat.END);
            mapDrawerLayout.closeDrawer(GravityCompat.START);
        }

        if (event.type.equals("MAP_SHOW_KID_LOCATIONS")) {
            showKidLocations();
            mapDrawerLayout.closeDrawer(GravityCompat.END);
        }

        if (event.type.equals("MAP_MANAGE_WATCH")) {
            // MAP_MANAGE_WATCH simply closes this screen.
            finish();
        }

        if (event.type.equals("MAP_KID_LOCATIONS_CHANGE_DATE")) {
            String date = (String) event.info;
            if (date == null) {
                return;
            }

            // History reloads only with a known kid and a non-empty date; the date list is hidden
            // while the new day loads.
            String kid_id = mCurrentKidInfo.kid_id;
            if (kid_id.length() > 0 && date.length() > 0) {
                mLocHistoryDateList.setVisibility(View.GONE);

                // Example: a chosen day starting at 864000000 ms gives startOfDay 864000 and
                // endOfDay 864000 + 86400 - 1 = 950399, the last second of that day.
                long todayBegin = DataUti.getTodayBeginTime(date);
                long startOfDay = (long) (todayBegin / 1000);
                long endOfDay = startOfDay + (long) 86400 - (long) 1;
                loadKidLocation(kid_id, startOfDay, endOfDay);
            }
        }

        if (event.type.equals("MAP_SHOW_FENCE")){
            mapDrawerLayout.closeDrawer(GravityCompat.END);
        }

        if (event.type.equals("MAP_UPDATE_KIDS_INFO")) {
            Log.v(TAG,"handel event of kid data synchronization");
            // A state of 0 reports a failed sync; any other value means DataManager holds fresh
            // kid data.
            int kidState = (int) event.info;
            if (kidState == 0) {
                CommonUtil.showMessage(this, getString(R.string.kids_info_failed));
                return;
            }
            // The list may have been reordered, so the kid saved under CURRENT_KID_ID is looked up
            // by id, and its new position is written to both preferences and DataManager.
            String requestCurrentKid_id = prefs.getString("CURRENT_KID_ID", "");
            if (!requestCurrentKid_id.equals(DataManager.getInstance().getCurrentKidId())) {
                for (int index = 0; index < DataManager.getInstance().getKidsData().size(); ++index) {
                    kidItem kidInfo = DataManager.getInstance().getKidsData().get(index);
                    if (kidInfo.kid_id.equals(requestCurrentKid_id)) {
                        prefs.edit().putInt("CURRENT_KID_INDEX", index).apply();
                        DataManager.getInstance().setCurrentKidIndex(index);
                    }
                }
            }

            // The selection above is fixed even before the map exists; drawing waits for
            // onMapReady.
            if (!mapReady) {
                Log.e(TAG, "map is not ready yet");
                return;
            }

            if (!isNotOnMapMainPage()) {
                Log.d(TAG, "update the current kids location");
                boolean kidValid = false;
                if (mCurrentKidInfo == null)
                    mCurrentKidInfo = DataManager.getInstance().getCurrentKidInfo();

                // Confirms the current kid is still in the new list; if not, the screen closes.
                for (kidItem i : DataManager.getInstance().getKidsData()) {
                    if (mCurrentKidInfo != null && i.kid_id.equals(mCurrentKidInfo.kid_id)) {
                        kidValid = true;
                    }
                }

                if (!kidValid) {
                    Log.e(TAG, "Error, kid data updated, and the current kid is not exit.");
                    finish();
                }

                // The first successful sync after launch takes the full setup path; later ones
                // just redraw the saved kid.
                if (isKidsDataReady) {
                    int kidIndex = prefs.getInt("CURRENT_KID_INDEX", -1);
                    loadKidInfoOnMap(kidIndex, true);
                } else {
                    isKidsDataReady = true;
                    UpdateMapAfterReady();
                }
            } else if (isShowingAllKidsLocation) {
                Log.e(TAG, "do refresh all kids location");
                loadAllKidsLocation();
            }
        }
    }

    /**
     * Back closes an open drawer first, the kid list before the navigation menu. On a sub page it
     * returns to the current kid's main page, and only on the main page does it leave the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (mapDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mapDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (mapDrawerLayout.isDrawerOpen(GravityCompat.END)) {
            mapDrawerLayout.closeDrawer(GravityCompat.END);
        } else if (isNotOnMapMainPage()) {
            int kidIndex = prefs.getInt("CURRENT_KID_INDEX", -1);
            loadKidInfoOnMap(kidIndex, false);
            goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Clamps the level to 0..100, shows it as text and picks one of six backgrounds. The
     * thresholds are 10, 30, 50, 70 and 90: for example, 5 gives battery1, 45 gives battery3 and
     * 95 gives battery6.
     */
    private void setBatteryImage(int battery) {
        if (battery > 100) {
            Log.e(TAG, "battery level exceed limit " + battery);
            battery = 100;
        } else if (battery < 0) {
            Log.e(TAG, "battery level exceed limit " + battery);
            battery = 0;
        }

        mBatteryInfo.setText(battery + "%");
        if (battery < 10)
            mBatteryInfo.setBackgroundResource(R.drawable.battery1);
        else if (battery < 30)
            mBatteryInfo.setBackgroundResource(R.drawable.battery2);
        else if (battery < 50)
            mBatteryInfo.setBackgroundResource(R.drawable.battery3);
        else if (battery < 70)
            mBatteryInfo.setBackgroundResource(R.drawable.battery4);
        else if (battery < 90)
            mBatteryInfo.setBackgroundResource(R.drawable.battery5);
        else
            mBatteryInfo.setBackgroundResource(R.drawable.battery6);
    }

    /**
     * If the system suggests a rationale for any of the four permissions, an indefinite Snackbar
     * explains it and asks again on OK; otherwise the request goes out directly. Both paths
     * request all four under REQUEST_PHONE_CALL.
     */
    private void requestPhonePermission() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (shouldProvideRationale) {
            Snackbar.make(mapDrawerLayout,
                    R.string.permission_phone_call,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(MapActivity.this,
                                    PHONE_CALL_PERMISSIONS, REQUEST_PHONE_CALL);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, PHONE_CALL_PERMISSIONS, REQUEST_PHONE_CALL);
        }
    }

    /**
     * Calls only when every requested permission was granted; the first refusal shows one message
     * and ends the check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PHONE_CALL:
                boolean permittedAll = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        permittedAll = false;
                        CommonUtil.showMessage(getApplicationContext(), getString(R.string.permission_not_granted));
                        break;
                    }
                }
                if (permittedAll) {
                    sendCall();
                }
                break;
        }
    }

    /**
     * Dials the watch number at once with ACTION_CALL, reading it through WatchSettingManager's
     * no-argument getWatchConfig. A SecurityException is printed, and no call is made.
     */
    private void sendCall(){
        try {
            Intent callPhoneIntent = new Intent(Intent.ACTION_CALL);
            callPhoneIntent.setData(Uri.parse("tel:" + WatchSettingManager.getInstance().getWatchConfig().getWatchNumber()));
            startActivity(callPhoneIntent);
        }catch(SecurityException e){
            e.printStackTrace();
        }
    }

    /**
     * get unread voice mail when triggering the map layout
     */
    private void getUnreadVoiceMailCount(){
        Log.e(TAG, "execute getUnreadVoiceMailCount");
        // Off the main page the request is skipped but the next run is still scheduled, so
        // counting resumes when the main page returns.
        if(isNotOnMapMainPage()) {
            postGetUnreadVoiceMail();
            return;
        }

        HttpClient.get().getUnreadVoiceMails(DataManager.getInstance().getCurrentKidId(),
                KidsWatchApp.getInstance().getAccessToken(),
                new HttpResponseCallback<GetVoiceMailUnreadResponse>(null, MapActivity.class.getSimpleName()) {
                    @Override
                    public void DoAfterSuccess(GetVoiceMailUnreadResponse response) {
                        // The count drives the badge through setRecordVoiceImage and is kept for
                        // setMapButtonVisible and goBack.
                        mUnreadVoiceMail = response.unread;
                        setRecordVoiceImage();
                        Log.e(TAG, "get unread voice mail count " + mUnreadVoiceMail);

                        postGetUnreadVoiceMail();
                    }
                    @Override
                    public void DoAfterFailure() {
                        Log.e(TAG, "failure to get unread voice mail count");
                        postGetUnreadVoiceMail();
                    }

                    @Override
                    public void handleErrorResponseMessage(int statusCode, Response response) {
                        Log.e(TAG, " get unread voice mail count: parse the response failure");

                        postGetUnreadVoiceMail();
                    }
                });
    }

    private void getUnreadInformation(){
        Log.e(TAG, "getUnreadInformation");
        // While a notice is on screen, the poll stops here without rescheduling; the dialog's
        // confirm handler restarts it after the last notice.
        if(mNewMessageNotificationDialog != null && mNewMessageNotificationDialog.isShowing()){
            Log.e(TAG, "getUnreadInformation return warningdialog.");
            return;
        }

        HttpClient.get().getUnreadInformation(DataManager.getInstance().getCurrentKidId(),
                MoveTimeHttpUtils.getLanguage(),
                KidsWatchApp.getInstance().getAccessToken(),
                new HttpResponseCallback<GetUnreadInformationResponse>(getBaseContext(), TAG) {
                    @Override
                    public void DoAfterSuccess(GetUnreadInformationResponse response) {
                        if(response.informs != null && response.informs.size() > 0){
                            // The head is shown now, and the remaining list is handed over as the
                            // dialog's queue.
                            GetUnreadInformationResponse.InformationItem item = response.informs.get(0);
                            response.informs.remove(0);
                            showKidWarningDialog(item, response.informs);

                            for(GetUnreadInformationResponse.InformationItem i : response.informs){
                                Log.e(TAG, "Get message:::: "+i);
                            }
                        }

                        // This posts even after a dialog was opened above; the post replaces any
                        // pending run.
                        postGetUnreadInformation();
                    }

                    @Override
                    public void handleErrorResponseMessage(int statusCode, Response response) {

                        postGetUnreadInformation();
                        Log.e(TAG, "Get message return error response message");
                    }

                    @Override
                    public void DoAfterFailure() {
                        Log.e(TAG, "Get message failed");
                        postGetUnreadInformation();
                    }
                });
    }

    /**
     * Shows the count badge: 0 hides it with INVISIBLE so the layout keeps its space, counts up to
     * 99 appear as numbers, and larger counts such as 150 read 99+.
     */
    private void setRecordVoiceImage() {
        mRecordVoice.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.voice_message));

        if (mUnreadVoiceMail == 0) {
            mTvUnreadMsg.setVisibility(View.INVISIBLE);
        } else {
            mTvUnreadMsg.setVisibility(View.VISIBLE);
            String s = mUnreadVoiceMail > 99 ? "99+" : mUnreadVoiceMail+"";
            mTvUnreadMsg.setText(s);
        }
    }

    /**
     * Same scheme as postRefreshKidStatus. Handler and Runnable are created once so onPause can
     * cancel them; each call while resumed adds one more delayed run.
     */
    private void postGetUnreadVoiceMail() {
        if(mIsPaused)
            return;
        if(mGetHandler == null)
            mGetHandler = new Handler();

        if(mGetRunnable == null){
            mGetRunnable = new Runnable() {
                @Override
                public void run() {
                    getUnreadVoiceMailCount();
                }
            };
        }

        Log.e(TAG, "postGetUnreadVoiceMail::try to get new message from server in 30 seconds");
        mGetHandler.postDelayed(mGetRunnable, POLL_MSG_CYCLE);
    }

    private void postGetUnreadInformation(){
        if(mIsPaused)
            return;
        if(mGetInfoHandler == null)
            mGetInfoHandler = new Handler();

        if(mGetInfoRunnable == null){
            mGetInfoRunnable = new Runnable() {
                @Override
                public void run() {
                    getUnreadInformation();
                }
            };
        }

        Log.e(TAG, "postGetUnreadInformation::try to get new message from server in 30 seconds");
        mGetInfoHandler.removeCallbacks(mGetInfoRunnable);
        mGetInfoHandler.postDelayed(mGetInfoRunnable, POLL_MSG_CYCLE);
    }

    /**
     * Schedules one status refresh POLL_MSG_CYCLE ms ahead, in place of any pending one. The Handler
     * and Runnable are created once and reused so onPause can cancel the pending post with
     * removeCallbacks.
     */
    private void postRefreshKidStatus(){
        if(mRefreshKidStatusHandler == null)
            mRefreshKidStatusHandler = new Handler();

        // The Runnable is created even while paused, because onResume restarts this poll only once
        // the Runnable exists.
        if(mRefreshKidStatusRunnable == null){
            mRefreshKidStatusRunnable = new Runnable() {
                @Override
                public void run() {
                    // Off the main page this run only reposts.
                    if(isNotOnMapMainPage()) {
                        postRefreshKidStatus();
                        return;
                    }

                    // Polls again afterwards and moves the map to the new position at the current
                    // zoom.
                    refreshKidStatus(true /*do poll*/, true /*set to Map*/);
                }
            };
        }
        if (mIsPaused)
            return;

        Log.e(TAG, "postRefreshKidStatus::try to update location information from server in 30 seconds");
        mRefreshKidStatusHandler.removeCallbacks(mRefreshKidStatusRunnable);
        mRefreshKidStatusHandler.postDelayed(mRefreshKidStatusRunnable, POLL_MSG_CYCLE);
    }

    /**
     * Fetches the latest status of the kid saved under CURRENT_KID_ID. When the status holds a
     * full location, it copies time, description and location into mCurrentKidInfo, updates the
     * battery and redraws through updateMapLocation. doPolling makes every outcome reschedule the
     * poll; updateMap decides whether the map is redrawn or only the texts change.
     */
    private void refreshKidStatus(final boolean doPolling, final boolean updateMap) {
        Log.e(TAG, "do refreshKidStatus");
        HttpClient.get().getKidStatus(prefs.getString("CURRENT_KID_ID", ""), KidsWatchApp.getInstance().getAccessToken(),
                new HttpResponseCallback<GetKidStatusResponse>(this, MapActivity.class.getSimpleName()) {
                    @Override
                    public void DoAfterSuccess(GetKidStatusResponse response) {
                        if (response.status != null && response.status.size() == 1) {
                            GetKidStatusResponse.KidStatusItem newestStatus = response.status.get(0);

                            // A status without a full location pair changes nothing; the poll goes on.
                            if (newestStatus.location == null || newestStatus.location.size() < 2) {
                                Log.e(TAG, "update kid status (location) failed, can not get invalid data");
                            } else {
                                // time is in seconds and is converted to milliseconds before
                                // formatting to the minute.
                                mCurrentKidInfo.last_update_time = DataUti.convertUnitTimeToDateWithTimeToMin(newestStatus.time * 1000L);
                                mCurrentKidInfo.location_desc = newestStatus.location_desc;
                                mCurrentKidInfo.location = newestStatus.location;
                                setBatteryImage(newestStatus.power);

                                updateMapLocation(mCurrentKidInfo, updateMap, false);
                            }
                        }

                        if(doPolling) {
                            Log.e(TAG, "getKidStatus success, do schedule postRefreshKidStatus");
                            postRefreshKidStatus();
                        }
                    }

                    @Override
                    public void DoAfterFailure() {
                        if(doPolling){
                            Log.e(TAG, "getKidStatus failure, do schedule postRefreshKidStatus");
                            postRefreshKidStatus();
                        }

                    }

                    @Override
                    public void handleErrorResponseMessage(int statusCode, Response response) {
                        super.handleErrorResponseMessage(statusCode, response);
                        if(doPolling){
                            Log.e(TAG, "getKidStatus error response, do schedule postRefreshKidStatus");
                            postRefreshKidStatus();
                        }
                    }
                });
    }

    /**
     * Shows the kid's cached position at once, then, when online, asks the server for a fresh
     * location and redraws with it. The index is range-checked and saved as in loadKidInfoOnMap,
     * but the mode flags are left as they are.
     */
    private void requestRealTimeLocation(int kidIndex) {
        if (kidIndex < 0 || kidIndex >= DataManager.getInstance().getKidsData().size()) {
            //This case should not exist
            CommonUtil.showMessage(getApplicationContext(), getApplicationContext().getString(R.string.kid_not_found));
            return;
        }
        Log.e(TAG, "do requestRealTimeLocation");

        prefs.edit().putInt("CURRENT_KID_INDEX", kidIndex).apply();


        kidItem kidInfo = DataManager.getInstance().getKidsData().get(kidIndex);
        if (kidInfo == null) {
            Log.e(TAG, "can not get invalid kid information, fatal error, finish activity.");
            finish();
            return;
        }
        //if have old location information, show firstly.
        updateMapLocation(kidInfo, true, false);
        // The cached redraw above uses kidInfo directly; mCurrentKidInfo is switched afterwards,
        // and the reply writes into it.
        mCurrentKidInfo = kidInfo;

        if(!KidsWatchApp.getInstance().isNetworkConnected()){
            Log.e(TAG, "network is not connected");
            return;
        }
        // The request uses the id stored under CURRENT_KID_ID, not kidInfo.kid_id.
        HttpClient.get().getKidLocation(prefs.getString("CURRENT_KID_ID", ""), KidsWatchApp.getInstance().getAccessToken(),
                new HttpResponseCallback<GetKidLocationResponse>(this, MapActivity.class.getSimpleName()) {
                    @Override
                    public void DoAfterSuccess(GetKidLocationResponse response) {
                        // Only a reply with exactly two coordinates is used; anything else leaves
                        // the cached position on screen.
                        if (response.location != null && response.location.size() == 2) {
                            mCurrentKidInfo.last_update_time = DataUti.convertUnitTimeToDateWithTimeToMin(response.time * 1000L);
                            mCurrentKidInfo.location_desc = response.location_desc;
                            mCurrentKidInfo.location = response.location;

                            updateMapLocation(mCurrentKidInfo, true, false);
                        }
                    }

                    @Override
                    public void handleErrorResponseMessage(int statusCode, Response response) {
                        super.handleErrorResponseMessage(statusCode, response);
                    }

                    @Override
                    public void DoAfterFailure() {

                    }
                });
    }

    /**
     * Redraws the kid's position. The texts update whenever description and time are both
     * non-empty, and the map only when moveCamera is true. location holds latitude then longitude,
     * and fewer than two entries end in the no-location message. With moveCamera the whole map is
     * cleared, removing any history or overview markers, and the camera zooms to 16 when focusMap
     * is set or otherwise keeps the current zoom.
     */
    private void updateMapLocation(kidItem kidInfo, boolean moveCamera, boolean focusMap) {
        if (kidInfo == null || kidInfo.location == null) {
            Log.e(TAG, "kid information is none");
            return;
        }

        double latitude;
        double longitude;

        try {
            latitude = kidInfo.location.get(0);
            longitude = kidInfo.location.get(1);
        } catch (Exception e) {
            CommonUtil.showMessage(getApplicationContext(),
                    getApplicationContext().getString(R.string.no_kid_location));
            return;
        }

        if (kidInfo.location_desc != null && kidInfo.last_update_time != null && kidInfo.location_desc.length() > 0 && kidInfo.last_update_time.length() > 0) {
            String desc = AddressUtils.getAddressFromLatLng(MapActivity.this, latitude, longitude, kidInfo.location_desc);
            mKidLocationDesc.setText(desc);
            mKidTimeDesc.setText(String.format("%s %s", getString(R.string.last_updated),
                    kidInfo.last_update_time));
        }

        if (!moveCamera)
            return;

        if ((mMap != null)) {
            mMap.clear();

            LatLng currentLatlng = new LatLng(latitude, longitude);
            float zoomLev = (focusMap) ? 16f : mMap.getCameraPosition().zoom;
            CameraPosition cp = CameraPosition.builder()
                    .target(currentLatlng)
                    .zoom(zoomLev)
                    .build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
            mKidMarker = mMap.addMarker(new MarkerOptions().position(currentLatlng).title(kidInfo.nickname));
            loadKidIntoMarker(kidInfo, mKidMarker);
        }
    }

    /**
     * Sets the marker's icon to the kid's portrait at 80 by 80 through MarkerTarget, using the
     * bundled default portrait when the kid has no profile URL.
     */
    private void loadKidIntoMarker(kidItem kidInfo, Marker marker) {
        MarkerTarget target = new MarkerTarget(80, 80, marker);
        if (kidInfo.profile_url != null && !(kidInfo.profile_url.isEmpty()))
            Glide.with(this)
                    .load(CommonUtil.getKidProfile(kidInfo))
                    .asBitmap()
                    .placeholder(R.drawable.default_portrait)
                    .error(R.drawable.default_portrait)
                    .fitCenter()
                    .into(target);
        else {
            Glide.with(this)
                    .load(R.drawable.default_portrait)
                    .asBitmap()
                    .fitCenter()
                    .into(target);
        }
    }

    /**
     * One history point: its marker, formatted time, resolved address, accuracy radius, and the
     * location type used to repaint the red or blue dot.
     */
    private class LocationItem {
        public int radius;
        public String time;
        public Marker marker;
        public String address;
        public int locationType;

        public LocationItem(Marker m, String t, String a, int r, int type) {
            marker = m;
            time = t;
            address = a;
            radius = r;

            locationType = type;
        }
    }
}
