package com.cyrero.kidswatch.ui.map;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.AddressUtils;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.HttpResponseCallback;
import com.cyrero.kidswatch.httpservice.RequestBody.SetFenceRequestBody;
import com.cyrero.kidswatch.httpservice.ResponseBody.BaseResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetFenceResponse;
import com.cyrero.kidswatch.sync.BaseBusEvent;
import com.cyrero.kidswatch.type.Constants;
import com.cyrero.kidswatch.type.FenceItem;
import com.cyrero.kidswatch.type.kidItem;
import com.cyrero.kidswatch.ui.BaseActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.client.Response;

/**
 * The current kid's safe zones. The list comes from /kid/get_fence and every change sends the whole
 * list back with /kid/set_fence. A zone is shown as the FenceDisplayLayout circle over the middle
 * of the map; adding or editing one moves the map under that circle, so the zone's centre is the
 * map's centre when it is saved. Radii are stored in degrees (FenceItem.isValid) and chosen in
 * metres from RADIUS_BASE to RADIUS_MAX.
 */
public class SetElectronicFenceActivity extends BaseActivity implements OnMapReadyCallback {

    private static final String TAG = "SetElectronicFence";

    /**
     * Metres in one degree of latitude.
     */
    private static final double METRES_PER_DEGREE = 111320;

    /**
     * Metres per dp at zoom 0 on the equator: the earth's circumference over the 256 dp wide world.
     */
    private static final double METRES_PER_DP_AT_ZOOM_0 = 156543.03392;

    /**
     * No fence is being edited.
     */
    private static final int NOT_EDITING = -2;
    /**
     * A new fence is being edited.
     */
    private static final int NEW_FENCE = -1;

    private GoogleMap mMap;
    private float mZoom;
    private kidItem mKid;

    private ElectronicFenceAdapter mAdapter;
    private FenceDisplayLayout mFenceDisplay;
    private TextView mEmptyHint;

    private View mEditPanel;
    private EditText mFenceName;
    private TextView mRadiusText;
    private SeekBar mRadiusBar;
    /**
     * Position in the list of the fence being edited, NEW_FENCE or NOT_EDITING.
     */
    private int mEditPosition = NOT_EDITING;
    /**
     * Radius of the fence shown, in metres; 0 when none is shown.
     */
    private double mShownRadius = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_electronic_fence);

        // From the map the zoom is the map's; from a fence notification there is none.
        mZoom = getIntent().getFloatExtra(Constants.INTENT_MAP_ZOOM, Constants.FENCE_DEFAULT_ZOOM);
        mKid = DataManager.getInstance().getCurrentKidInfo();
        if (mKid == null) {
            CommonUtil.showMessage(getApplicationContext(), getString(R.string.kid_not_found));
            finish();
            return;
        }

        findViewById(R.id.fence_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.fence_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startEdit(NEW_FENCE);
            }
        });

        mFenceDisplay = (FenceDisplayLayout) findViewById(R.id.fence_display);
        mFenceDisplay.showStaticFence(false);
        mEmptyHint = (TextView) findViewById(R.id.fence_empty);

        RecyclerView fenceList = (RecyclerView) findViewById(R.id.fence_list);
        fenceList.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new ElectronicFenceAdapter(this);
        fenceList.setAdapter(mAdapter);

        mEditPanel = findViewById(R.id.fence_edit_panel);
        mFenceName = (EditText) findViewById(R.id.fence_name_et);
        mRadiusText = (TextView) findViewById(R.id.fence_radius_tv);
        mRadiusBar = (SeekBar) findViewById(R.id.fence_radius_sb);
        mRadiusBar.setMax((int) (FenceItem.RADIUS_MAX - FenceItem.RADIUS_BASE));
        mRadiusBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showRadius(getEditRadius());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        findViewById(R.id.fence_edit_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEdit();
            }
        });
        findViewById(R.id.fence_edit_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopEdit();
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fence_map);
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        KidsWatchApp.getInstance().getEventBus().register(this);
    }

    @Override
    protected void onPause() {
        KidsWatchApp.getInstance().getEventBus().unregister(this);
        super.onPause();
    }

    /**
     * Centres the map on the kid, or on this phone when the kid has no location, then loads the
     * fences.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The circle is drawn in pixels, so it follows every zoom change.
        mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                showRadius(mShownRadius);
            }
        });

        LatLng centre = null;
        if (mKid.location != null && mKid.location.size() == 2) {
            centre = new LatLng(mKid.location.get(0), mKid.location.get(1));
            mMap.addMarker(new MarkerOptions().position(centre).title(mKid.nickname));
        } else {
            centre = KidsWatchApp.getInstance().getCurrentDeviceLocation();
        }
        if (centre != null) {
            moveCamera(centre, mZoom);
        }

        loadFences();
    }

    private void loadFences() {
        HttpClient.get().getFence(mKid.kid_id, KidsWatchApp.getInstance().getAccessToken(),
                new HttpResponseCallback<GetFenceResponse>(this, TAG) {
                    @Override
                    public void DoAfterSuccess(GetFenceResponse response) {
                        mAdapter.updateData(response.fences != null ? response.fences : new ArrayList<FenceItem>());
                        updateEmptyHint();
                    }

                    @Override
                    public void DoAfterFailure() {
                        CommonUtil.showMessage(getApplicationContext(), getString(R.string.fence_load_failed));
                    }
                });
    }

    /**
     * Sends the adapter's live list, which already holds the change. When the server refuses it,
     * the list is loaded again so the screen shows what the server keeps.
     */
    private void saveFences() {
        updateEmptyHint();
        SetFenceRequestBody body = new SetFenceRequestBody(mKid.kid_id,
                KidsWatchApp.getInstance().getAccessToken(), mAdapter.getFenceData());
        HttpClient.get().setFence(body, new HttpResponseCallback<BaseResponse>(this, TAG) {
            @Override
            public void DoAfterSuccess(BaseResponse response) {
                CommonUtil.showMessage(getApplicationContext(), getString(R.string.fence_saved));
            }

            @Override
            public void DoAfterFailure() {
                CommonUtil.showMessage(getApplicationContext(), getString(R.string.fence_save_failed));
                loadFences();
            }

            @Override
            public void handleErrorResponseMessage(int errorId, Response response) {
                super.handleErrorResponseMessage(errorId, response);
                loadFences();
            }
        });
    }

    /**
     * Events posted by ElectronicFenceAdapter: a row was tapped (its position), or a fence was
     * switched on or off (false) or deleted (true) in the adapter's list.
     */
    @Subscribe
    public void receiveEvent(BaseBusEvent event) {
        if (event.type.equals(Constants.SHOW_INDIVIDUAL_FENCE)) {
            startEdit((Integer) event.info);
        }

        if (event.type.equals(Constants.SET_FENCE)) {
            if ((Boolean) event.info) {
                // The adapter removed the item without telling its list, and the positions after
                // it have moved.
                mAdapter.notifyDataSetChanged();
                stopEdit();
            }
            saveFences();
        }
    }

    /**
     * Shows the fence at position (or a new one at the map's centre) and opens the edit panel.
     */
    private void startEdit(int position) {
        double radius = FenceItem.RADIUS_BASE;
        String name = "";
        if (position != NEW_FENCE) {
            FenceItem fence = mAdapter.getFenceData().get(position);
            name = fence.name;
            if (fence.isValid()) {
                radius = fence.radius * METRES_PER_DEGREE;
                if (mMap != null) {
                    moveCamera(new LatLng(fence.location.get(0), fence.location.get(1)),
                            mMap.getCameraPosition().zoom);
                }
            } else {
                Log.e(TAG, "can not show fence " + fence);
            }
        }
        mEditPosition = position;
        mFenceName.setText(name);
        radius = Math.max(FenceItem.RADIUS_BASE, Math.min(FenceItem.RADIUS_MAX, radius));
        mRadiusBar.setProgress((int) Math.round(radius - FenceItem.RADIUS_BASE));
        showRadius(getEditRadius());
        mEditPanel.setVisibility(View.VISIBLE);
    }

    private void stopEdit() {
        mEditPosition = NOT_EDITING;
        mEditPanel.setVisibility(View.GONE);
        showRadius(0);
    }

    /**
     * Stores the edited fence at the map's centre, then sends the list. A new fence starts on.
     */
    private void saveEdit() {
        String name = mFenceName.getText().toString().trim();
        if (name.isEmpty()) {
            CommonUtil.showMessage(getApplicationContext(), getString(R.string.fence_name_empty));
            return;
        }
        if (mMap == null || mMap.getCameraPosition().target == null) {
            return;
        }
        LatLng centre = mMap.getCameraPosition().target;
        List<Double> location = new ArrayList<>(2);
        location.add(centre.latitude);
        location.add(centre.longitude);
        String coordinates = String.format(Locale.US, "%.5f, %.5f", centre.latitude, centre.longitude);
        String address = AddressUtils.getAddressFromLatLng(this, centre.latitude, centre.longitude, coordinates);
        double radius = getEditRadius() / METRES_PER_DEGREE;

        List<FenceItem> fences = mAdapter.getFenceData();
        if (mEditPosition == NEW_FENCE) {
            fences.add(new FenceItem(name, location, address, radius, false));
        } else if (mEditPosition >= 0 && mEditPosition < fences.size()) {
            FenceItem fence = fences.get(mEditPosition);
            fences.set(mEditPosition, new FenceItem(name, location, address, radius, fence.disabled));
        } else {
            return;
        }
        mAdapter.notifyDataSetChanged();
        mEditPosition = NOT_EDITING;
        mEditPanel.setVisibility(View.GONE);
        saveFences();
    }

    /**
     * Radius chosen on the seek bar, in metres.
     */
    private double getEditRadius() {
        return FenceItem.RADIUS_BASE + mRadiusBar.getProgress();
    }

    /**
     * Draws the fence circle for a radius in metres at the map's zoom and latitude; 0 hides it.
     */
    private void showRadius(double metres) {
        mShownRadius = metres;
        if (mEditPosition != NOT_EDITING) {
            mRadiusText.setText(String.format(getString(R.string.fence_radius), (int) Math.round(metres)));
        }
        if (metres <= 0 || mMap == null || mMap.getCameraPosition().target == null) {
            mFenceDisplay.showStaticFence(false);
            return;
        }
        CameraPosition camera = mMap.getCameraPosition();
        double metresPerDp = METRES_PER_DP_AT_ZOOM_0 * Math.cos(Math.toRadians(camera.target.latitude))
                / Math.pow(2, camera.zoom);
        float density = getResources().getDisplayMetrics().density;
        mFenceDisplay.upDateFence((int) Math.round(metres / metresPerDp * density));
        mFenceDisplay.showStaticFence(true);
    }

    private void moveCamera(LatLng centre, float zoom) {
        CameraPosition cp = CameraPosition.builder().target(centre).zoom(zoom).build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
    }

    private void updateEmptyHint() {
        mEmptyHint.setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Back first hides a delete control, then closes the edit panel, then leaves.
     */
    @Override
    public void onBackPressed() {
        if (mAdapter.clearDeleteMark()) {
            return;
        }
        if (mEditPosition != NOT_EDITING) {
            stopEdit();
            return;
        }
        super.onBackPressed();
    }
}
