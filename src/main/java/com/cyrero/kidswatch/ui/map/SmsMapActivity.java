/*
 * Shows a kid's position on a Google map from a link carried in an SMS and delivered as the intent
 * data. doGetDataFromServer reads the link in one of two forms: a cell and Wi-Fi report with an
 * LBS segment, or an IMEI followed by latitude and longitude. It takes coordinates from
 * getLocationViaLBS or from the link itself, then getKidInfo fetches the nickname and portrait.
 * updateMapLocation draws only once both mbMapReady, set in onMapReady, and mbDataReady, set by
 * the kid info or history reply, are true, so whichever arrives last triggers the drawing. For the
 * LBS form, getLastLocation then looks up the location history around the SMS time and redraws.
 */
package com.cyrero.kidswatch.ui.map;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.HttpResponseCallback;
import com.cyrero.kidswatch.httpservice.RequestBody.LBSRequestBody;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetIndividualKidInfoResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetKidLocationsResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.LBSResponse;
import com.cyrero.kidswatch.type.LocationType;
import com.cyrero.kidswatch.ui.BaseActivity;
import com.cyrero.kidswatch.view.RoundedImageView;
import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.client.Response;

public class SmsMapActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {
    private static final String TAG = "SmsMapActivity";
    private GoogleMap mGoogleMap;
    private TextView mNickname;
    private TextView mNavigate;
    private RoundedImageView mRoundedPortrait;
    private TextView mSosCall;
    private TextView mLocationType;
    private TextView mLocationAccuracy;

    private Circle mCircle = null;
    private Marker mKidMarker;
    private String mKidProfileUrl;
    private double mLatitude;
    private double mLongitude;
    /**
     * -1 means no UTC value was found in the link; getLastLocation skips the history lookup in
     * that case.
     */
    private long mSmsTimeStamp = -1;
    private String mImei;
    private int mRadius = 0;
    /**
     * Shown through LocationType.getLocationTypeText; set to 1 whenever the link's own GPS
     * coordinates are drawn without a server answer.
     */
    private int mLocType = 0;

    /**
     * Both flags must be true before updateMapLocation draws; they are set from separate
     * asynchronous callbacks whose order is not fixed.
     */
    private boolean mbMapReady = false;
    private boolean mbDataReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_map);

        mNickname = (TextView) findViewById(R.id.tv_sos_nickname);
        mSosCall = (TextView) findViewById(R.id.tv_sos_call);
        mLocationType = (TextView) findViewById(R.id.location_type);
        mLocationAccuracy = (TextView) findViewById(R.id.location_accuracy);
        mNavigate = (TextView) findViewById(R.id.tv_navigate);
        mRoundedPortrait = (RoundedImageView) findViewById(R.id.riv_sos_portrait);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.sos_map);

        findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // doGetDataFromServer parses link fields with valueOf, so a malformed number throws here.
        // The screen then stays up without data, since mbDataReady never becomes true.
        try {
            doGetDataFromServer();
        } catch (NumberFormatException e) {
            Log.e(TAG, "the intent data contains a malformed number", e);
        }
        // The map is requested after the network calls have started, so onMapReady may come before
        // or after the data; updateMapLocation handles both orders.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        mGoogleMap.setOnMarkerClickListener(this);
        mbMapReady = true;
        updateMapLocation();
    }

    /**
     * Reads the link and starts the request chain. The link is split on "/", and String.split
     * drops trailing empty parts.
     */
    private void doGetDataFromServer() {
        Uri uri = getIntent().getData();
        if (uri == null) {
            return;
        }
        uri.getPathSegments();

        String smsContent = uri.toString().trim();
        Log.v(TAG, smsContent);
        String[] values = smsContent.split("/");

        // LBS form: the timestamp is taken from the last /UTC:digits/ match. The UTC: prefix is
        // then removed so the split parts hold plain values, but btsMatcher and wifiMatcher keep
        // searching the unmodified text.
        if (smsContent.contains("LBS")) {
            //get location via LBS
            LBSRequestBody lbsRequestBody = new LBSRequestBody();
            //pattern UTC
            String utcRegex = "/UTC:([0-9]*)/";
            Pattern p = Pattern.compile(utcRegex);
            Matcher m = p.matcher(smsContent);
            //BTS
            String btsRegex = "LBS/(.*)/UTC";
            Pattern btsPattern = Pattern.compile(btsRegex);
            Matcher btsMatcher = btsPattern.matcher(smsContent);
            //WIFI
            String wifiRegex = "/(SSID:.*)";
            Pattern wifiPattern = Pattern.compile(wifiRegex);
            Matcher wifiMatcher = wifiPattern.matcher(smsContent);

            while (m.find()) {
                mSmsTimeStamp = Long.valueOf(m.group(1));
                Log.v(TAG, "UTC = " + mSmsTimeStamp);
            }

            if (smsContent.contains("UTC:")) {
                smsContent = smsContent.replace("UTC:", "");
                Log.e(TAG, smsContent);
            }

            values = smsContent.split("/");

            Log.v(TAG, "len = " + values.length);
            int index = 0;
            //find LBS
            for (; index < values.length; index++) {
                if (values[index].equals("LBS")) {
                    break;
                }
            }

            // LBS must be followed by five parts: IMEI, mnc, mcc, cellid and lac. With LBS at
            // index 3 the array needs at least 9 elements, indices 3 to 8.
            if (values.length < index + 6) {
                Log.e(TAG, "the intent data can not contain enough information");
                return;
            }

            index++;
            Log.e(TAG, "Base station information start index " + index);
            mImei = values[index++];
            String mnc = values[index++];
            String mcc = values[index++];
            String cellid = values[index++];
            String lac = values[index++];
            Log.v(TAG, "mnc = " + mnc + "mcc = " + mcc + "cellid = " + cellid + " lac = " + lac + "imei = " + mImei);
            lbsRequestBody.imei = mImei;
            lbsRequestBody.bts = new LBSRequestBody.BtsBean();
            lbsRequestBody.bts.mnc = Integer.valueOf(mnc);
            lbsRequestBody.bts.mcc = Integer.valueOf(mcc);
            lbsRequestBody.bts.cellid = Integer.valueOf(cellid);
            lbsRequestBody.bts.lac = Integer.valueOf(lac);
            lbsRequestBody.time = mSmsTimeStamp;

            String m1 = null;
            // The greedy group runs from after the first LBS/ to the last /UTC, so it begins with
            // the serving cell fields already read above.
            while (btsMatcher.find()) {
                m1 = btsMatcher.group(1);
                Log.v(TAG, "m = " + m1);
            }

            if (m1 != null) {
                lbsRequestBody.nearbts = new ArrayList<>();
                values = m1.split("/");
                Log.v(TAG, "base num = " + values.length);
                Log.v(TAG, "stations = " + m1);
                // The first six parts of the group are skipped and the rest are read in groups of
                // five: mnc, mcc, cellid, lac and signal. The test index < length - 4 needs five
                // parts left; for 16 parts it reads 6 to 10 and 11 to 15, then stops at 16.
                index = 6;
                for (; index < values.length - 4; ) {
                    LBSRequestBody.NearBts nearbts = new LBSRequestBody.NearBts();
                    nearbts.mnc = Integer.valueOf(values[index++]);
                    nearbts.mcc = Integer.valueOf(values[index++]);
                    nearbts.cellid = Integer.valueOf(values[index++]);
                    nearbts.lac = Integer.valueOf(values[index++]);
                    nearbts.signal = Integer.valueOf(values[index++]);
                    Log.v(TAG, "mnc = " + nearbts.mnc + "mcc = " + nearbts.mcc + "cellid = " + nearbts.cellid + " lac = " + nearbts.lac + "signal = " + nearbts.signal);
                    lbsRequestBody.nearbts.add(nearbts);
                }
            }

            String k = null;
            while (wifiMatcher.find()) {
                k = wifiMatcher.group(1);
                Log.v(TAG, "wifi = " + k);
            }

            if (k != null) {
                lbsRequestBody.nearwifi = new ArrayList<>();
                values = k.split("/");
                // Each Wi-Fi entry spans three key:value parts: ssid, mac and signal. The two
                // inner index++ steps plus the loop's own step advance by three, and index <
                // length - 2 requires all three to exist; for 6 parts, entries start at 0 and 3. A
                // part without a colon yields an empty string or 0.
                for (index = 0; index < values.length - 2; index++) {
                    LBSRequestBody.NearWifi wifi = new LBSRequestBody.NearWifi();
                    if (values[index].split(":").length > 1) {
                        // Element [1] of a plain split keeps only the text between the first and
                        // second colon.
                        wifi.ssid = values[index++].split(":")[1];
                    } else {
                        wifi.ssid = "";
                        index++;
                    }

                    if (values[index].split(":").length > 1) {
                        // Limit 2 keeps every colon after the key, so a part such as x:aa:bb
                        // yields aa:bb.
                        wifi.mac = values[index++].split(":", 2)[1];
                    } else {
                        wifi.mac = "";
                        index++;
                    }

                    if (values[index].split(":").length > 1) {
                        wifi.signal = Integer.valueOf(values[index].split(":")[1]);
                    } else {
                        wifi.signal = 0;
                    }
                    lbsRequestBody.nearwifi.add(wifi);
                    Log.v(TAG, "ssid = " + wifi.ssid + " mac = " + wifi.mac + " rssi = " + wifi.signal);
                }
            }

            // On success the server's coordinates, radius and type replace the fields, and
            // getKidInfo(true) also asks for the location history. On failure only a toast is
            // shown and nothing is drawn.
            HttpClient.get().getLocationViaLBS(lbsRequestBody, new HttpResponseCallback<LBSResponse>(this,
                    SmsMapActivity.class.getSimpleName()) {

                @Override
                public void DoAfterSuccess(LBSResponse lbsResponse) {
                    mLatitude = lbsResponse.lat;
                    mLongitude = lbsResponse.lng;
                    mRadius = lbsResponse.radius;
                    mLocType = lbsResponse.loc_type;
                    //getKidInfo & update map
                    getKidInfo(true);

                    Log.v(TAG, "location with base station information " + mLatitude + ":" + mLongitude + ", radius " + mRadius);
                }

                @Override
                public void DoAfterFailure() {
                    Log.e(TAG, "getLocationViaLBS fail");
                    Toast.makeText(getApplication(), getResources().getString(R.string.kid_not_found), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            String replaceString = null;
            Log.d(TAG, "url  contain elements " + values.length);
            int startIndex = 4;
            if (values.length < 8) {
                if (values.length < 7) {
                    Log.d(TAG, "we can not support this url");
                    return;
                }

                startIndex = 3;
            }

            mImei = values[startIndex++];
            String strLat = values[startIndex++];
            String strLong = values[startIndex++];

            mLatitude = Double.valueOf(strLat);
            mLongitude = Double.valueOf(strLong);

            LBSRequestBody lbsRequestBody = new LBSRequestBody();

            String regex = "/UTC:([0-9]*)/";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(smsContent);
            while (m.find()) {
                replaceString = m.group(1);
                Log.v(TAG, "UTC = " + replaceString);
            }

            // With a UTC value, the link's coordinates are sent as gps with 0 as the third
            // argument and the reply replaces them. Without one, or when the request fails, the
            // link's coordinates are drawn as they are, with type 1 and radius 0. Each GPS-form
            // path calls getKidInfo(false), which skips the history lookup.
            if (replaceString != null) {
                mSmsTimeStamp = Long.valueOf(replaceString);
                lbsRequestBody.time = mSmsTimeStamp;
                lbsRequestBody.imei = mImei;
                lbsRequestBody.gps = new LBSRequestBody.GPS(mLatitude, mLongitude, 0);
                HttpClient.get().getLocationViaLBS(lbsRequestBody, new HttpResponseCallback<LBSResponse>(this, 
                        SmsMapActivity.class.getSimpleName()) {

                    @Override
                    public void DoAfterSuccess(LBSResponse lbsResponse) {
                        // This logs the values from before the reply is applied.
                        Log.v(TAG, "location with base station information " + mLatitude + ":" + mLongitude + ", radius " + mRadius);
                        mLatitude = lbsResponse.lat;
                        mLongitude = lbsResponse.lng;
                        mRadius = lbsResponse.radius;
                        mLocType = lbsResponse.loc_type;
                        //getKidInfo & update map
                        getKidInfo(false);
                    }

                    @Override
                    public void DoAfterFailure() {
                        mLocType = 1;
                        mRadius = 0;
                        getKidInfo(false);
                        Log.e(TAG, "getLocationViaLBS fail");
                    }
                });
            } else {
                Log.e(TAG, "There are not UTC data in the SMS");
                mLocType = 1;
                mRadius = 0;
                getKidInfo(false);
            }
        }
    }

    /**
     * Looks the kid up by mImei. Success fills mKidProfileUrl and the nickname, which
     * updateMapLocation reads for the marker icon and title, then sets the data flag and draws.
     * Failure leaves mbDataReady false, so nothing is drawn.
     */
    private void getKidInfo(final boolean needGetNativeLocation) {
        HttpClient.get().getIndividualKidInfoByImei(mImei, KidsWatchApp.getInstance().getAccessToken(), new HttpResponseCallback<GetIndividualKidInfoResponse>(this,
                SmsMapActivity.class.getSimpleName()) {

            @Override
            public void DoAfterSuccess(GetIndividualKidInfoResponse inIndividualKidInfoResponse) {
                mKidProfileUrl = inIndividualKidInfoResponse.profile_url;
                mNickname.setText(inIndividualKidInfoResponse.nickname);
                Log.e(TAG, "get kid info success, updateMap ");
                mbDataReady = true;
                updateMapLocation();

                //get last location from the location history
                if (needGetNativeLocation) {
                    getLastLocation(inIndividualKidInfoResponse.kid_id);
                }
            }

            @Override
            public void DoAfterFailure() {
            }

        });
    }

    /**
     * Redraws everything from the fields. Clearing the map removes the previous marker and circle;
     * then the camera moves to zoom 16 and a marker titled with the nickname is added, followed by
     * a circle of mRadius metres and the accuracy and type texts.
     */
    private void updateMapLocation() {
        if (!mbMapReady || !mbDataReady) {
            Log.e(TAG, "Map or data is not ready");
            return;
        }

        mGoogleMap.clear();

        LatLng location = new LatLng(mLatitude, mLongitude);
        CameraPosition cameraPosition = CameraPosition.builder()
                .target(location)
                .zoom(16)
                .build();
        mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        mKidMarker = mGoogleMap.addMarker(new MarkerOptions().position(location).title(mNickname.getText().toString()));

        if (mRadius >= 0) {
            CircleOptions circleOptions = new CircleOptions()
                    .center(mKidMarker.getPosition())
                    .radius(mRadius) // In meters
                    .strokeColor(Color.BLUE)
                    .strokeWidth(3.0f)
                    .fillColor(0xd0ffffff);

            if (mCircle != null) {
                mCircle.remove();
            }

            mCircle = mGoogleMap.addCircle(circleOptions);
            //set accuracy
            mLocationAccuracy.setText(String.format(getString(R.string.location_accuracy), mRadius));
            mLocationType.setText(LocationType.getLocationTypeText(this, mLocType));
        }

        try {
            // MarkerTarget sets the marker icon from the Glide load at 80x80. The portrait view is
            // loaded only when a profile URL exists; otherwise the marker alone gets the default
            // portrait.
            final MarkerTarget target = new MarkerTarget(80, 80, mKidMarker);
            if (!TextUtils.isEmpty(mKidProfileUrl)) {
                Glide.with(this)
                        .load(mKidProfileUrl)
                        .asBitmap()
                        .placeholder(R.drawable.default_portrait)
                        .error(R.drawable.default_portrait)
                        .fitCenter()
                        .into(target);

                Glide.with(this)
                        .load(mKidProfileUrl)
                        .asBitmap()
                        .placeholder(R.drawable.default_portrait)
                        .error(R.drawable.default_portrait)
                        .fitCenter()
                        .into(mRoundedPortrait);
            } else {
                Glide.with(this)
                        .load(R.drawable.default_portrait)
                        .asBitmap()
                        .placeholder(R.drawable.default_portrait)
                        .error(R.drawable.default_portrait)
                        .fitCenter()
                        .into(target);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // The listener reads the fields when clicked, so it uses the latest coordinates even after
        // later replies change them.
        mNavigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToLocation(mLatitude, mLongitude);
            }
        });
    }

    /**
     * Builds a maps directions link whose destination is latitude,longitude in Double.toString
     * form, such as daddr=22.5,114.0, and hands it to whichever app handles ACTION_VIEW.
     */
    private void navigateToLocation(double latitude, double longitude) {
        Intent navigateIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?daddr="
                        + Double.toString(latitude) + "," + Double.toString(longitude)));
        startActivity(navigateIntent);
    }

    /**
     * Queries the history from 300 before to 300 after the SMS UTC value, in the same units; for
     * 1000 that is 700 to 1300.
     */
    private void getLastLocation(String kidId) {
        long fitTime = mSmsTimeStamp;

        if (mSmsTimeStamp == -1) {
            Log.e(TAG, "There are not invalid timestamp");
            return;
        }
        //default 5 min interval
        long fromTime = fitTime - 300;
        long toTime = fitTime + 300;
        Log.v(TAG, "Time from " + fromTime + " to " + toTime);
        HttpClient.get().getKidLocations(kidId, fromTime, toTime, KidsWatchApp.getInstance().getAccessToken(), new HttpResponseCallback<GetKidLocationsResponse>(this,
                SmsMapActivity.class.getSimpleName()) {

            @Override
            public void DoAfterSuccess(GetKidLocationsResponse getKidLocationsResponse) {
                if (getKidLocationsResponse.locations == null || getKidLocationsResponse.locations.size() == 0) {
                    Log.e(TAG, "can not get last location from location history.");
                    return;
                }

                Log.v(TAG, "Get last " + getKidLocationsResponse.locations.size() + " location from location history.");

                // The first entry with exactly two coordinates, latitude then longitude, replaces
                // the position, radius and type; later entries are ignored. If none qualifies, the
                // map is redrawn with the unchanged values.
                for (GetKidLocationsResponse.LocationListItem item : getKidLocationsResponse.locations) {
                    if (item.location != null && item.location.size() == 2) {
                        mLatitude = item.location.get(0);
                        mLongitude = item.location.get(1);
                        mRadius = item.radius;
                        mLocType = item.loc_type;
                        Log.e(TAG, "getKidLocations return " + item.time + "  Lat:Lng = " + mLatitude + ":" + mLongitude + ", radius" + mRadius);
                        break;
                    }
                }

                mbDataReady = true;
                updateMapLocation();
            }

            @Override
            public void DoAfterFailure() {
                Log.e(TAG, "getKidLocations failed");
            }

            @Override
            public void handleErrorResponseMessage(int code, Response response) {
                super.handleErrorResponseMessage(code, response);
                Log.e(TAG, "getKidLocations return error");
            }
        });
    }

    /**
     * Returning true consumes the click, so the map's default behaviour of showing an info window
     * and centring on the marker does not happen.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // No info window
        return true;
    }
}
