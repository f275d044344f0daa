/*
 * Shows the user's kids as a single-column list and keeps it current by refreshing from
 * DataManager on each resume, on pull-to-refresh, and on bus events of type MAP_UPDATE_KIDS_INFO.
 * On creation it may first forward to another screen: a launch carrying a data URI goes to the SMS
 * map, and notification extras select a kid and open the fence, voice-mail or map screen.
 * fetchData reads the cached kid list, asks DataManager for an update, then calls updateUi, which
 * rebuilds the adapter rows, schedules a delayed re-request while any kid lacks a location, and
 * offers an add-kid dialog when the list is empty. isRefreshing and the waiting overlay track a
 * refresh across those calls. Storage permissions are requested on each resume until granted, and
 * a refusal closes the screen.
 */
package com.cyrero.kidswatch.ui.KidInfo;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.AddressUtils;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.helper.PermissionHelper;
import com.cyrero.kidswatch.sync.BaseBusEvent;
import com.cyrero.kidswatch.type.kidItem;
import com.cyrero.kidswatch.ui.BaseActivity;
import com.cyrero.kidswatch.ui.VoiceMail.VoiceMailActivity;
import com.cyrero.kidswatch.ui.map.MapActivity;
import com.cyrero.kidswatch.ui.map.SetElectronicFenceActivity;
import com.cyrero.kidswatch.ui.map.SmsMapActivity;
import android.support.v7.widget.DividerItemDecoration;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.Random;

public class KidListActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = "KidListActivity";

    private Toolbar toolbar;
    private FrameLayout mLayout;
    private Handler mHandle;
    public SwipeRefreshLayout mSwipeRefreshLayout;

    private RecyclerView kids_list;
    private RecyclerView.LayoutManager mLayoutManager;
    private KidsListAdapter adapter;

    private List<kidItem> devices;

    private ImageButton addKid;
    private Dialog addKidDialog;
    private TextView logout;

    private ImageView mToolbarBackButton;

    /**
     * True only between onResume and onPause, so other code can tell whether this list is the
     * screen in front.
     */
    public static boolean isStayKidListPage = false;
    /**
     * Set by the first back press and cleared 2000 ms later by a posted runnable; a second press
     * while it is set leaves the screen.
     */
    private boolean doubleBackToExitPressedOnce = false;
    public RelativeLayout mWaitingProgress;

    /**
     * Set at the start of fetchData and cleared at the end of updateUi; it stays set only when
     * updateUi returns early because the cached list is null.
     */
    private boolean isRefreshing = false;

    private final static int REQUEST_STORAGE_AND_CAMERA = 101;
    /**
     * Only the two storage permissions are requested, under the code REQUEST_STORAGE_AND_CAMERA,
     * which onRequestPermissionsResult matches.
     */
    private static String[] PERMISSIONS = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown, so only the toolbar's own views act as
        // controls.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kid_list);
        toolbar = (Toolbar) findViewById(R.id.kids_toolbar);
        setSupportActionBar(toolbar);
        toolbar.hideOverflowMenu();
        mLayout = (FrameLayout) findViewById(R.id.kid_list_layout);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            //Disable to display home as up
            actionBar.setDisplayHomeAsUpEnabled(false);
            //Remove default title text
            actionBar.setDisplayShowTitleEnabled(false);
        }

        mHandle = new Handler();

        mToolbarBackButton = (ImageView)findViewById(R.id.toolbar_back_button);
        mToolbarBackButton.setOnClickListener(this);
        addKid = (ImageButton) findViewById(R.id.add_new_kid);
        addKid.setOnClickListener(this);

        logout = (TextView) findViewById(R.id.logout_system);
        logout.setOnClickListener(this);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_kid_info);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.primary);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // a refresh already in progress is cancelled instead of restarted
                if (isRefreshing) {
                    // Reached when the last fetch stopped in updateUi with a null list; a second
                    // pull then clears the spinner and flag instead of starting another fetch.
                    setRefreshing(false);
                    isRefreshing = false;
                }else {
                    refreshKidData();
                }
            }
        });

        mWaitingProgress = (RelativeLayout) findViewById(R.id.kid_list_waiting_progress);

        kids_list = (RecyclerView) findViewById(R.id.kids_list);

        // One span, vertical: the staggered grid behaves as a plain vertical list.
        mLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        kids_list.setLayoutManager(mLayoutManager);
        adapter = new KidsListAdapter(this);
        kids_list.setAdapter(adapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, 1);
        kids_list.addItemDecoration(dividerItemDecoration);

        Intent intent1 = getIntent();
        // The URI intent is reused with its data kept and only its target class changed; the early
        // return also skips the notification-extra handling and the notification permission
        // prompt, while this activity stays open underneath.
        if (intent1.getData()!=null){// opened through a uri, forward to the sms map
            intent1.setClass(this, SmsMapActivity.class);
            intent1.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            startActivity(intent1);
            return;
        }

        //check if intent contains kid id

        Bundle extras = intent1.getExtras();
        if (extras != null) {

            String kidId = extras.getString("notification_kid_id");
            String type = extras.getString("notification_type");

            // The forward happens only when DataManager accepts the id as the current kid; an
            // unknown id or missing extra leaves this list as a normal start.
            if (kidId != null && DataManager.getInstance().setCurrentKid(getApplicationContext(), kidId)) {

                // The type picks the screen: "fence" opens fence settings, "message" opens voice
                // mail, and anything else, null included, opens the map. The same intent is
                // reused, so its extras go along.
                if("fence".equals(type)) {
                    intent1.setClass(this, SetElectronicFenceActivity.class);
                } else if ("message".equals(type)) {
                    intent1.setClass(this, VoiceMailActivity.class);
                } else {
                    intent1.setClass(this, MapActivity.class);
                }

                intent1.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                startActivity(intent1);
                Log.e(TAG, "get kid_id from intent "+ kidId);
            } else {
                Log.e(TAG, "non kid_id from intent, normal start ");
            }
        } else {
            Log.e(TAG, "none extra in intent");
        }

        // ask for the notification permission
        PermissionHelper.getNotificationPermission( this,
                getString(R.string.permission_notification_title),
                getString(R.string.permission_notification_message),
                getString(R.string.ok),
                getString(R.string.cancel),
                1000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.add_new_kid:
                // With no kid data loaded yet the tap does nothing; with five or more kids it
                // shows a message instead, so a user with four can still add a fifth.
                if(DataManager.getInstance().getKidsData() != null) {
                    if (DataManager.getInstance().getKidsData().size() >= 5) {
                        CommonUtil.showMessage(this.getApplicationContext(), getString(R.string.you_can_have_at_most_five_kids));
                        return;
                    }
                    Intent intent = new Intent(this, AddNewKidActivity.class);
                    intent.putExtra("request", "add");
                    intent.putExtra("admin", true);
                    startActivity(intent);
                }
                break;
            case R.id.logout_system:
                // The waiting overlay is shown while the device token is removed and the logout
                // runs.
                setRefreshing(true);
                CommonUtil.removeDeviceTokenAndLogout(this, TAG, true);
                break;
            case R.id.toolbar_back_button:
                this.onBackPressed();
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Each resume reloads the list from DataManager, so kids added or changed on other screens
        // appear on return.
        isStayKidListPage = true;
        refreshKidData();

        // Registered here and unregistered in onPause, so bus events reach receiveEvent only while
        // this screen is in front.
        KidsWatchApp.getInstance().getEventBus().register(this);

        // If either storage permission is missing the request runs again on every resume until
        // both are granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            requestPermission();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing a showing dialog before teardown keeps it from outliving the activity window.
        if(addKidDialog != null && addKidDialog.isShowing()){
            addKidDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        isStayKidListPage = false;
        KidsWatchApp.getInstance().getEventBus().unregister(this);
        super.onPause();
        // The spinner and flag are cleared on pause so a fetch left unfinished does not block the
        // next pull-to-refresh.
        setRefreshing(false);
        isRefreshing = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void testNotification(String kidId, String type){
        int notificationId = new Random().nextInt();
        Intent intent = new Intent(this, KidListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        intent.putExtra("notification_kid_id", kidId);
        intent.putExtra("notification_type", type);
        intent.putExtra("notification_inform_id", "57e8ee8552801a097a177852");

        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);


        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(getString(R.string.information))
                .setContentText("Test notification message")
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }


    }

    /**
     * Shows or hides both the full-screen waiting overlay and the swipe spinner. The spinner
     * change is posted to the view's queue so it runs after pending layout work, while the overlay
     * changes at once.
     */
    public void setRefreshing(boolean refreshing) {
        if (refreshing) {
            mWaitingProgress.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            });
        } else {
            mWaitingProgress.setVisibility(View.GONE);
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Public entry point used on resume and on pull-to-refresh; it shows the progress indicators
     * and then fetches.
     */
    public void refreshKidData() {

        setRefreshing(true);

        fetchData();

    }

    /**
     * Works from the data DataManager already holds: the cached list is read first and shown at
     * once, while updateKidData(false) asks for newer data, which later arrives through a
     * MAP_UPDATE_KIDS_INFO event that calls updateUi again.
     */
    private void fetchData() {
        Log.d(TAG, "fetchData");
        isRefreshing = true;
        DataManager dm = DataManager.getInstance();
        devices= dm.getKidsData();
        dm.updateKidData(false);
        updateUi();
    }

    /**
     * Rebuilds all rows from the devices field, then hides the progress indicators and chooses
     * between showing and dismissing the add-kid dialog.
     */
    private void updateUi(){
        Log.d(TAG, "updateUi");

        DataManager dm = DataManager.getInstance();
        // A null list returns before the indicators are hidden, leaving isRefreshing set, which
        // the pull-to-refresh listener treats as a refresh to cancel.
        if(devices == null)
            return;
        // Rows are cleared first so kids removed since the last load do not linger in the adapter.
        adapter.getDataList().clear();
        for (kidItem o: devices
             ) {
            Log.e(TAG,"add kid " + o);
            // A location needs at least two entries, read as latitude at index 0 and longitude at
            // index 1; otherwise the stored description text is shown as the address.
            boolean hasLocation = o.location != null && o.location.size() >= 2;
            String address = hasLocation
                    ? AddressUtils.getAddressFromLatLng(this, o.location.get(0), o.location.get(1), o.location_desc)
                    : o.location_desc;
            adapter.insertOrUpdateData(new KidsListItem(o.nickname, address, o.profile_url, o.kid_id));
            if (!hasLocation) {
                // location not known yet, ask again a little later
                mHandle.removeCallbacks(refreshData);
                mHandle.postDelayed(refreshData, 6000L);
            }
        }

        adapter.setDataType(dm.getDataSource());
        adapter.notifyDataSetChanged();
        isRefreshing = false;
        setRefreshing(false);

        // The dialog is offered only when no rows were added and DataManager reports it is
        // initialized, so an empty list during first load does not prompt.
        if(adapter.getDataList().size() <= 0 && dm.isInitialized()){
            // popup add new kid button
            popUpAddKidDialog();
        } else {
            if (addKidDialog != null && addKidDialog.isShowing()){
                addKidDialog.dismiss();
            }
        }

    }

    /**
     * The dialog is built and shown only on the first call; once the field is set, later calls do
     * nothing, and any later display has to come from elsewhere.
     */
    private void popUpAddKidDialog(){
        if(addKidDialog ==  null){
            addKidDialog = new Dialog(this);
            addKidDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            addKidDialog.setContentView(R.layout.dialog_add_kid);
            TextView add = (TextView) addKidDialog.findViewById(R.id.add);
            TextView cancel = (TextView) addKidDialog.findViewById(R.id.cancel);

            if(!addKidDialog.isShowing()){
                addKidDialog.show();
            }
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addKidDialog.dismiss();
                    Intent intent = new Intent(KidListActivity.this, AddNewKidActivity.class);
                    intent.putExtra("request", "add");
                    intent.putExtra("admin", true);
                    startActivity(intent);
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addKidDialog.dismiss();
                }
            });
        }
    }

    /**
     * Only asks DataManager to update; the new data reaches the list through the bus event, which
     * runs updateUi and may schedule this runnable again while locations are still missing.
     */
    private Runnable refreshData = new Runnable() {
        @Override
        public void run() {

            DataManager dm = DataManager.getInstance();
            dm.updateKidData(false);

        }
    };


    @Override
    public void onBackPressed() {
        // second press within the delay exits
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        //if mark deleted status, then cancel status,
        if(adapter.removeMarkDeleteStatus()){
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        CommonUtil.showMessage(this,getString(R.string.click_again_to_exit));
        // After 2000 ms the flag clears, so a second press later than that is treated as a new
        // first press.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    @Subscribe
    public void receiveEvent(BaseBusEvent event) {
        Log.d(TAG, "receiveEvent");
        // Only this event type triggers a redraw, using the devices field that fetchData filled
        // earlier; other bus events are ignored.
        if(event.type.equals("MAP_UPDATE_KIDS_INFO")) {
            updateUi();
        }

    }

    private void requestPermission() {
        // The rationale check also includes the camera permission, although only the storage
        // permissions are requested.
        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);

        if (showRationale) {
            // The snackbar stays until the user taps OK, and only that tap sends the request, so
            // the system dialog follows the explanation.
            Snackbar.make(mLayout,R.string.permission_add_kids,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(KidListActivity.this, PERMISSIONS,
                                    REQUEST_STORAGE_AND_CAMERA);
                        }
                    }).show();

        } else {
            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS,
                    REQUEST_STORAGE_AND_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean granted = true;
        if (requestCode == REQUEST_STORAGE_AND_CAMERA) {
            // A single denied permission is enough: the loop stops at the first denial, shows a
            // message, and the screen then finishes.
            for(int i : grantResults) {
                if(i != PackageManager.PERMISSION_GRANTED){
                    CommonUtil.showMessage(this.getApplicationContext(), getString(R.string.permission_not_granted));
                    granted = false;
                    break;
                }
            }
            if(!granted)
                finish();
        }
    }

}
