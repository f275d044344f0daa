/*
 * Shows one kid's profile (portrait, name, watch number, gender, height, birthday) inside
 * AddNewKidActivity, which it casts its host to and treats as the store for every edit. Starting
 * values come from the arguments bundle; onViewStateRestored then fills any empty value from the
 * parent's fields and redraws the views. Each picker writes its result back through a parent
 * setter. A portrait is taken with the camera (request 1001) or picked from the gallery (request
 * 1003) and shown in the CropView. A CropImageEvent arriving on the event bus crops, stores and
 * uploads that image. The fragment listens on the bus only between onCreateView and onDestroyView.
 */
package com.cyrero.kidswatch.ui.KidInfo;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.common.DataUti;
import com.cyrero.kidswatch.common.RegexTextWatcher;
import com.cyrero.kidswatch.dataservice.WatchSettingManager;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.HttpResponseCallback;
import com.cyrero.kidswatch.httpservice.ResponseBody.UploadFileResponse;
import com.cyrero.kidswatch.type.WatchConfig;
import com.cyrero.kidswatch.ui.Settings.SetTimeZoneActivity;
import com.cyrero.kidswatch.ui.map.WatchPowerModeActivity;
import com.cyrero.kidswatch.view.RoundedImageView;
import com.bumptech.glide.Glide;
import com.lyft.android.scissors.CropView;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Acts as the single click listener for the portrait, gender, height, birthday, QR code and time
 * zone views; onClick tells them apart by view id.
 */
public class AddKidInfoFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "AddKidInfoFragment";

    /**
     * Screen size in pixels, read in onCreateView and passed as the target bounds when a picked or
     * captured photo is decoded.
     */
    int WindowHeight;
    int WindowWidth;

    private RoundedImageView mKidPortrait;
    private ImageView mSelectGender;
    private ImageView mSetHeight;
    private ImageView mSetBirth;
    private ImageView mShowORcode;
    private ImageView mSetTimeZone;
    private TextView mGenderTV;
    private TextView mHeightTV;
    private TextView mBirthTV;
    private LinearLayout mWatchTimeIcon;
    private LinearLayout mWatchTimeInfo;
    private Dialog mSelectorDialog;
    private EditText mInputKidName;
    private EditText mInputWatchNumber;
    /**
     * These profile fields hold the values read from the arguments. A value of -1 or an empty
     * string means unset, and setKidInfo treats any value <= 0 or any empty text as missing.
     */
    private String kid_id = "";
    private String name= "";
    private String gender  = "";
    private String watch_number = "";
    /**
     * Birthday is kept in seconds; it is multiplied by 1000 before formatting, and the date picker
     * hands the parent milliseconds / 1000.
     */
    private long birthday = -1;
    /**
     * Height is kept in centimetres; displayHeight converts it only for display.
     */
    private int height = -1;
    private int weight = -1;

    private AddNewKidActivity mParentActivity;

    /**
     * The admin flag and the "check"/"add" method string from the arguments decide which controls
     * can be edited.
     */
    private boolean isAdmin = false;
    private String portrait  = "";
    private String method = "";

    private SharedPreferences prefs;
    private ImageView centerDivider ;
    private TextView admin_desc;

    /**
     * These values match the spinner positions in showHeightSelection, where cm, inch and ft are
     * added in that order (0, 1, 2).
     */
    private final int UNIT_INCH = 1;
    private final int UNIT_CM = 0;
    private final int UNIT_FT = 2;
    /**
     * The default here is replaced in inti by the unit saved for this kid, which falls back to 0
     * (cm).
     */
    int mCurrentUnit = UNIT_INCH;
    /**
     * Stays hidden until a camera or gallery image is loaded, and is hidden again after cropping.
     */
    private CropView cropView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root_view = inflater.inflate(R.layout.fragment_add_kid_info, container, false);

        // The default display's metrics give the pixel bounds that onActivityResult later uses to
        // decode images.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowHeight = dm.heightPixels;
        WindowWidth = dm.widthPixels;
        // The cast requires the host to be AddNewKidActivity; any other host fails here with a
        // ClassCastException.
        mParentActivity = (AddNewKidActivity) getActivity();
        mKidPortrait = (RoundedImageView) root_view.findViewById(R.id.add_kid_kid_portrait);
        mSelectGender = (ImageView) root_view.findViewById(R.id.kid_gender_selector);
        mSetHeight = (ImageView) root_view.findViewById(R.id.kid_height_selector);
        mSetBirth = (ImageView) root_view.findViewById(R.id.kid_birth_selector);
        mShowORcode = (ImageView) root_view.findViewById(R.id.qr_code_button);
        mSetTimeZone = (ImageView) root_view.findViewById(R.id.watch_time_button);
        mGenderTV = (TextView) root_view.findViewById(R.id.kid_gender_tv);
        mHeightTV = (TextView) root_view.findViewById(R.id.kid_height_tv);
        mBirthTV = (TextView) root_view.findViewById(R.id.kid_birth_tv);
        mWatchTimeIcon = (LinearLayout) root_view.findViewById(R.id.watch_time_and_qr_code_icons);
        mWatchTimeInfo = (LinearLayout) root_view.findViewById(R.id.watch_time_and_qr_code_info);

        mInputKidName = (EditText) root_view.findViewById(R.id.input_name);
        mInputWatchNumber = (EditText) root_view.findViewById(R.id.input_watch_number);
        admin_desc = (TextView) root_view.findViewById(R.id.admin_desc);
        cropView = (CropView)root_view.findViewById(R.id.crop_view);
        // Must run after every view above is looked up, because it wires listeners on those views
        // and fills them.
        inti(root_view);
        // Registration lets receiveEvent get CropImageEvent; onDestroyView removes it, so events
        // are delivered only while the view exists.
        KidsWatchApp.getInstance().getEventBus().register(this);
        return root_view;
    }

    @Override
    public void onDestroyView(){
        // Unregistering here keeps the bus from calling receiveEvent once the CropView and other
        // views are gone.
        KidsWatchApp.getInstance().getEventBus().unregister(this);
        super.onDestroyView();
    }
    /**
     * Reads the arguments, fills the views and sets which controls are enabled for admin or
     * non-admin users. getArguments() is used without a null check, so the fragment must be
     * created with a bundle.
     */
    private void inti(View root_view){

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        Bundle extra =  getArguments();
        name = extra.getString("name");
        gender = extra.getString("gender");
        birthday =  extra.getLong("birthday");
        height = extra.getInt("height");
        weight =  extra.getInt("weight");
        portrait = extra.getString("portrait");
        isAdmin = extra.getBoolean("admin");
        method = extra.getString("method");
        kid_id = extra.getString("id");
        // The display unit is saved per kid under the key "unit" plus the kid id. With no saved
        // value it defaults to 0, which is cm.
        mCurrentUnit  = prefs.getInt("unit"+kid_id,0);
        watch_number = extra.getString("watch_number");
         centerDivider = (ImageView) root_view.findViewById(R.id.center_divider);


        mKidPortrait.setOnClickListener(this);

        mSelectGender.setOnClickListener(this);

        mSetHeight.setOnClickListener(this);

        mSetBirth.setOnClickListener(this);

        mShowORcode.setOnClickListener(this);

        mSetTimeZone.setOnClickListener(this);

        // Any exception while filling the views is only printed, which leaves the views after the
        // failing one unfilled.
        try {

            if(name != null && name.length() > 0){
                mInputKidName.setText(name);
                mInputKidName.setSelection(name.length());
            }

            if( watch_number != null && watch_number.length() > 0)
            {
                mInputWatchNumber.setText(watch_number);
            }
            else
            {
                // With no stored watch number, the field starts with the parent's country code.
                mInputWatchNumber.setText(mParentActivity.countryZipCode);
            }


            // A gender other than male or female, in any letter case, leaves the label and icon as
            // the layout sets them; an empty gender shows a blank label with the boy icon.
            if(gender != null && gender.length() > 0){

                if(gender.equalsIgnoreCase("male")){
                    mGenderTV.setText(getString(R.string.boy));
                    mSelectGender.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.boy));
                }
                else if(gender.equalsIgnoreCase("female")){
                    mGenderTV.setText(getString(R.string.girl));
                    mSelectGender.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.girl));
                }
            }
            else{
                mGenderTV.setText(" ");
                mSelectGender.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.boy));
            }

            if(birthday > 0){
                // Converts seconds to milliseconds for formatting; for example, 1262304000 becomes
                // 1262304000000.
                mBirthTV.setText(DataUti.convertUnitTimeToDate(birthday*1000));
            }

            if(height > 0){

                displayHeight();
            }

            // Admins can edit everything. Non-admins get read-only pickers and fields, the time
            // zone and QR rows are hidden, and admin_desc is shown.
            if (isAdmin) {
                centerDivider.setVisibility(View.GONE);
                admin_desc.setVisibility(View.GONE);
                mKidPortrait.setEnabled(true);
                mSelectGender.setEnabled(true);
                mSetHeight.setEnabled(true);
                mSetBirth.setEnabled(true);
            } else {
                centerDivider.setVisibility(View.VISIBLE);
                mWatchTimeIcon.setVisibility(View.GONE);
                mWatchTimeInfo.setVisibility(View.GONE);
                mKidPortrait.setEnabled(false);
                mKidPortrait.setClickable(false);
                mSelectGender.setEnabled(false);
                mSelectGender.setClickable(false);
                mSetHeight.setEnabled(false);
                mSetHeight.setClickable(false);
                mSetBirth.setEnabled(false);
                mSetBirth.setClickable(false);
                mInputKidName.setFocusable(false);
                mInputWatchNumber.setFocusable(false);
                admin_desc.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        // Every edit to the name is sent to the parent at once, so the parent always holds the
        // latest text.
        mInputKidName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mParentActivity.setKidName(s.toString());
            }
        });
        // Added before the forwarding watcher below. The pattern allows up to 20 characters from
        // digits, space, comma, N, parentheses, slash, dot, hyphen, asterisk, hash and plus.
        mInputWatchNumber.addTextChangedListener(new RegexTextWatcher("[0-9 ,N()/\\.\\-*#+]{0,20}",mInputWatchNumber));

        mInputWatchNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text is not forwarded, so clearing the field leaves the parent holding the
                // last number that was not empty.
                if (!s.toString().isEmpty())
                    mParentActivity.setWatchNumber(s.toString());
            }
        });
    }
    /**
     * Fills only the fields still missing from the arguments using the parent's current values, so
     * values from the arguments win. Choices made earlier through parent setters show up again
     * when the view is rebuilt.
     */
    private void setKidInfo()
    {
        if(name==null || name.length()<=0)
        {
            name = mParentActivity.nickName;
        }

        if( watch_number==null || watch_number.length()<=0)
        {
            watch_number = mParentActivity.watchNumber;
        }

        if(gender==null || gender.length()<=0)
        {
            gender = mParentActivity.kidGender;
        }

        if(birthday<=0)
        {
            birthday = mParentActivity.kidBirthday;
        }

        if(portrait==null || portrait.length()<=0)
        {
            portrait = mParentActivity.kidPortrait;
        }

        if(height<=0)
        {
            height = mParentActivity.kidHeight;
        }

        if(weight<=0)
        {
            weight = mParentActivity.kidWeight;
        }
    }
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        try {
            // Must run first, because every check below reads the merged fields.
            setKidInfo();

            // The name is written only on a fresh start. On restore, the EditText's own saved text
            // is kept and not overwritten.
            if(savedInstanceState == null && name != null && name.length() > 0){
                mInputKidName.setText(name);
                mInputKidName.setSelection(name.length());
            }

            if(gender != null && gender.length() > 0){
                if(gender.equalsIgnoreCase("male")){
                    mSelectGender.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.boy));
                    mGenderTV.setText(getString(R.string.boy));
                }

                else if(gender.equalsIgnoreCase("female")) {
                    mSelectGender.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.girl));
                    mGenderTV.setText(getString(R.string.girl));
                }
                else {
                    mSelectGender.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.boy));
                    mGenderTV.setText(" ");
                }
            }

            if(birthday > 0){
                mBirthTV.setText(DataUti.convertUnitTimeToDate(birthday*1000));
            }

            // Loads the cached local file for this portrait value if one exists; otherwise Glide
            // loads the value itself as a path or URL. A failed load shows the add_new drawable.
            if(portrait != null &&  portrait.length() > 0 ){

                File f = DataUti.getKidPortraitFile(portrait);
                if( f != null && f.exists() ){
                    Glide.with(getContext()).load(f).asBitmap().error(ContextCompat.getDrawable(getContext(), R.drawable.add_new)).into(mKidPortrait);
                }
                else {
                    Glide.with(getContext()).load(portrait).asBitmap().error(ContextCompat.getDrawable(getContext(), R.drawable.add_new)).into(mKidPortrait);
                }
            }

            if (height > 0) {

                displayHeight();
            }

             // Since && binds tighter than ||, this reads as (isAdmin and method "check") or
             // method "add". An "add" call enables editing even for a non-admin, and this result
             // replaces the enabled state set in inti.
             if (isAdmin && method != null && method.equals("check") || (method != null && method.equals("add"))) {
                 centerDivider.setVisibility(View.GONE);
                mKidPortrait.setEnabled(true);
                mSelectGender.setEnabled(true);
                mSetHeight.setEnabled(true);
                mSetBirth.setEnabled(true);
            } else {
                centerDivider.setVisibility(View.VISIBLE);
                mWatchTimeIcon.setVisibility(View.GONE);
                mWatchTimeInfo.setVisibility(View.GONE);
                mKidPortrait.setEnabled(false);
                mSelectGender.setEnabled(false);
                mSetHeight.setEnabled(false);
                mSetBirth.setEnabled(false);
                mInputKidName.setFocusable(false);
                 
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Converts the stored centimetre height for display. For example, 120 cm shows as "47.24"
     * inches (120 * 0.393701) or "3.94" ft (120 * 0.0328084). The default branch covers cm and any
     * other saved unit value.
     */
    private void displayHeight(){

        // "#.##" keeps at most two decimals and drops trailing zeros.
        DecimalFormat df1 = new DecimalFormat("#.##");
        float fin = 0;
        switch (mCurrentUnit) {
            default:
                mHeightTV.setText(String.format("%s %s", Integer.toString(height), getString(R.string.unit_cm)));
                break;
            case UNIT_INCH:
                fin = height * 0.393701f;
                mHeightTV.setText(String.format("%s %s", df1.format(fin), getString(R.string.unit_inch)));
                break;
            case UNIT_FT:
                fin = height * 0.0328084f;
                mHeightTV.setText(String.format("%s %s", df1.format(fin), getString(R.string.unit_ft)));
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.add_kid_kid_portrait:
                showSelectPhotoDialog();
                break;
            case R.id.kid_gender_selector:
                showGenderSelection();
                break;
            case R.id.kid_height_selector:
                showHeightSelection();
                break;
            case R.id.kid_birth_selector:
                showDateSelection();
                break;
            case R.id.qr_code_button:
                Intent i = new Intent(getActivity(), QRCodeActivity.class);
                // Each extra is added only when it has a value.
                if(kid_id != null && kid_id.length() > 0)
                    i.putExtra("kidId", kid_id);
                if ( name != null && name.length() > 0 )
                    i.putExtra("kidName", name);
                // On Lollipop and later, the QR button acts as a shared element in the transition
                // to QRCodeActivity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String transitionName = getActivity().getString(R.string.qr_code_transition);
                    ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), mShowORcode, transitionName);
                    ActivityCompat.startActivity(getActivity(), i, optionsCompat.toBundle());
                } else {
                    getActivity().startActivity(i);
                }
                break;
            case R.id.watch_time_button:
                // Disabled until getWatchConfig's callback re-enables it, so repeated taps do not
                // start parallel config requests.
                mSetTimeZone.setEnabled(false);
                getWatchConfig();
                break;
            default:
                break;
        }
    }

    /**
     * Public so the host can hide the crop view without cropping.
     */
    public void disableCropView(){
        cropView.setVisibility(View.GONE);
    }
    /**
     * Both requests are started through the activity, not the fragment, so their results reach
     * this method only when the host activity passes them on. Codes 1001 and 1003 must match those
     * used in showSelectPhotoDialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001: photo taken with the camera
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            // The camera wrote its image into this temp file through EXTRA_OUTPUT. The image is
            // decoded scaled to the screen bounds.
            File cameraTempFile = DataUti.getKidPortraitFile("temp_portrait");

            Bitmap b = CommonUtil.getBitmapByViewSize(getActivity().getContentResolver(), Uri.fromFile(cameraTempFile),WindowWidth,WindowHeight);

            // When decoding fails, only a message is shown; the crop view stays hidden and the
            // parent's crop state is not changed.
            if (b == null) {
                System.gc();
                CommonUtil.showMessage(getActivity(), getString(R.string.image_error));
            } else {
                // Reads the EXIF rotation of the photo so the bitmap can be turned upright before
                // cropping.
                int degree = DataUti.readPictureDegree(cameraTempFile.getPath());
                Log.e("degree","onActivityResult degree: " +degree);
                Bitmap bb = b;
                if(degree != 0 || degree != 360) {
                    bb = DataUti.rotaingImageView(degree,b);
                }

                // Tells the parent that crop mode is on and shows its save button; saving leads to
                // the CropImageEvent handled in receiveEvent.
                mParentActivity.setCropImage(true);
                mParentActivity.setSaveButtonVisibility(true);
                cropView.setVisibility(View.VISIBLE);
                cropView.setImageBitmap(bb);
            }
        }
        // 1003: image picked from the gallery
        if (requestCode == 1003 && resultCode == Activity.RESULT_OK) {
            // The gallery returns a content Uri; without one the result is ignored.
            Uri galleryUrl = data.getData();
            if (galleryUrl == null) return;

            // The crop UI is shown before decoding, and the null branch below undoes all three
            // changes.
            mParentActivity.setCropImage(true);
            cropView.setVisibility(View.VISIBLE);
            mParentActivity.setSaveButtonVisibility(true);
            Bitmap b = CommonUtil.getBitmapByViewSize(getActivity().getContentResolver(), galleryUrl,WindowWidth,WindowHeight);
            if (b == null) {
                mParentActivity.setCropImage(false);
                cropView.setVisibility(View.GONE);
                mParentActivity.setSaveButtonVisibility(false);
                System.gc();
                CommonUtil.showMessage(getActivity(), getString(R.string.image_error));
            } else {
                // The Uri is resolved to a file path because the rotation is read from a path.
                String path = DataUti.getImageAbsolutePath(getActivity(), galleryUrl);
                int degree = DataUti.readPictureDegree(path);
                Log.e("degree","onActivityResult degree: " +degree);
                Bitmap bb = b;
                if(degree != 0 || degree != 360){
                    bb = DataUti.rotaingImageView(degree,b);
                }
                cropView.setImageBitmap(bb);
            }
        }
    }

    /**
     * Uploads the cropped file under the multipart field "filedata" with the app access token. On
     * success the parent gets the returned file id and URL, and the local file is renamed to the
     * cache name for that URL. Every callback path clears the parent's waiting state.
     */
    private void upLoadImage(final String filePath) {
        final File file = new File(filePath);
        HttpClient.get().uploadImage(new TypedFile("filedata", file), KidsWatchApp.getInstance().getAccessToken(),
                new HttpResponseCallback<UploadFileResponse>(getContext(), AddKidInfoFragment.class.getSimpleName()) {
                    @Override
                    public void DoAfterSuccess(UploadFileResponse responseBody) {
                        // The reply can arrive after the fragment is detached, when getActivity()
                        // would be null, so the UI work runs only while added.
                        if(isAdded())
                        {
                            ((AddNewKidActivity)getActivity()).setKidPortraitId(responseBody.file_id);
                            ((AddNewKidActivity) getActivity()).setKidPortrait(responseBody.file_url);
                            final File newFile = DataUti.getKidPortraitFile(responseBody.file_url);
                            // If the rename fails, the original temp path is kept as the portrait
                            // and shown instead.
                            if (file.renameTo(newFile)) {
                                Log.e(TAG, "remove file " + filePath + " to " + newFile.getAbsolutePath());
                                portrait = newFile.getAbsolutePath();
                                Glide.with(AddKidInfoFragment.this.getContext()).load(newFile).asBitmap().into(mKidPortrait);
                            } else {
                                portrait = filePath;
                                Glide.with(AddKidInfoFragment.this.getContext()).load(file).asBitmap().into(mKidPortrait);
                                Log.e(TAG, "failed to remove file " + filePath + " to " + newFile.getAbsolutePath());
                            }
                            mParentActivity.setWaiting(false);
                        }
                    }

                    @Override
                    public void handleRetrofitError(RetrofitError e) {
                        if (isAdded()) {
                            CommonUtil.showMessage(AddKidInfoFragment.this.getContext(), getString(R.string.failed_upload_image));
                            mParentActivity.setWaiting(false);
                        }
                    }

                    @Override
                    public void DoAfterFailure() {
                        // Unlike the other callbacks, this one clears the waiting state without
                        // checking isAdded.
                        mParentActivity.setWaiting(false);
                    }

                    @Override
                    public void handleErrorResponseMessage(int errorCode, Response response) {
                        // Error code 5 is handed to the shared handler; every other code only
                        // shows the upload failure message here, while the fragment is added.
                        if (errorCode != 5) {
                            if (isAdded())
                                CommonUtil.showMessage(AddKidInfoFragment.this.getContext(), getString(R.string.failed_upload_image));
                        } else
                            super.handleErrorResponseMessage(errorCode, response);
                        mParentActivity.setWaiting(false);
                    }
                });
    }

    /**
     * Writes "Male" or "Female" to the parent; these are the same strings inti and
     * onViewStateRestored compare without regard to case.
     */
    private void showGenderSelection(){

        // All three selector dialogs share this field; each new dialog replaces the reference to
        // the previous one.
        mSelectorDialog = new Dialog(getActivity());
        mSelectorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSelectorDialog.setContentView(R.layout.dialog_gender_selector);

        TextView male = (TextView) mSelectorDialog.findViewById(R.id.male_selector);
        TextView female = (TextView) mSelectorDialog.findViewById(R.id.female_selector);

        male.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AddNewKidActivity)getActivity()).setKidGender("Male");
                mGenderTV.setText(getString(R.string.boy));
                mSelectGender.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.boy));
                mSelectorDialog.dismiss();
            }
        });

        female.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AddNewKidActivity)getActivity()).setKidGender("Female");
                mGenderTV.setText(getString(R.string.girl));
                mSelectGender.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.girl));
                mSelectorDialog.dismiss();
            }
        });
        mSelectorDialog.show();
    }

    /**
     * Lets the user enter a height in cm, inch or ft, converts the text when the unit changes, and
     * on OK stores the height in whole centimetres.
     */
    private void showHeightSelection(){

        mSelectorDialog = new Dialog(getActivity());
        mSelectorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSelectorDialog.setContentView(R.layout.dialog_height_selector);
        TextView ok = (TextView) mSelectorDialog.findViewById(R.id.height_ok);

        final EditText heightEdit = (EditText) mSelectorDialog.findViewById(R.id.select_height);
        final Spinner sp = (Spinner) mSelectorDialog.findViewById(R.id.unit_selector);
        List<String> unitlist = new ArrayList<String>();

        // LATAM-customized watches offer only cm. setSelection below clamps the saved unit to the
        // last list index, so a saved ft (2) selects position 0 there.
        if(WatchSettingManager.getInstance().getWatchConfig().isLATAMCustomized()){
            unitlist.add(getString(R.string.unit_cm));
        }
        else {
            unitlist.add(getString(R.string.unit_cm));
            unitlist.add(getString(R.string.unit_inch));
            unitlist.add(getString(R.string.unit_ft));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.unit_selector_item, unitlist);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);
        sp.setSelection(Math.min(mCurrentUnit, unitlist.size() - 1));
        // Converts the text in the field from the previous unit to the new one. For example, 100
        // cm to inch gives 39.37, inch to ft gives 3.28, and ft back to cm gives 3.28 / 0.0328084
        // = 99.97, truncated to 99.
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int selectedUnit, long arg3) {

                // 获取用户输入
                String heightString = heightEdit.getText().toString();

                // The old unit is captured before mCurrentUnit is replaced. The unit changes even
                // when the field is empty and nothing is converted.
                int lastUnit = mCurrentUnit;
                mCurrentUnit = selectedUnit;

                if(heightString == null || heightString.trim().length() <= 0)
                    return;
                // Text that is not a number makes parseFloat throw a NumberFormatException.
                float tHeight = Float.parseFloat(heightString);
                DecimalFormat df1 = new DecimalFormat("#.##");

                // Choosing the unit already in use matches no inner case, so the text stays as it
                // is.
                switch (selectedUnit) {

                    case UNIT_CM://cm
                        switch (lastUnit) {

                            case UNIT_INCH:
                                tHeight = tHeight / 0.393701f;
                                heightEdit.setText(Integer.toString((int)tHeight));
                                break;
                            case UNIT_FT:
                                tHeight = tHeight / 0.0328084f;
                                heightEdit.setText(Integer.toString((int)tHeight));
                                break;
                        }
                        break;
                    case UNIT_INCH://inch
                        switch (lastUnit) {

                            case UNIT_CM:
                                tHeight = (float) (tHeight / 2.54f);
                                heightEdit.setText(String.format("%s", df1.format(tHeight)));
                                break;
                            case UNIT_FT:
                                tHeight = (float) (tHeight / 0.0833333f);
                                heightEdit.setText(String.format("%s", df1.format(tHeight)));
                                break;
                        }
                        break;
                    case UNIT_FT://ft
                        switch (lastUnit) {

                            case UNIT_INCH:
                                tHeight = (float) (tHeight / 12.0f);
                                heightEdit.setText(String.format("%s", df1.format(tHeight)));
                                break;
                            case UNIT_CM:
                                tHeight = (float) (tHeight / 30.48f);
                                heightEdit.setText(String.format("%s", df1.format(tHeight)));
                                break;
                        }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        // Converts the entry to whole centimetres by truncation; for example, 4 ft gives 4 * 30.48
        // = 121.92, stored as 121. The dialog closes and the unit is saved only when the result is
        // 31 to 299 cm.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String heightString = heightEdit.getText().toString();
                if(heightString == null || heightString.trim().length() <= 0)
                    return;
                float tHeight = Float.parseFloat(heightString);

                if(heightString.length() > 0){
                    int h = 0;
                    switch (mCurrentUnit) {
                        case UNIT_CM:
                            h = (int) tHeight;
                            mHeightTV.setText(String.format("%s %s", heightString, getString(R.string.unit_cm)));
                            break;
                        case UNIT_INCH:
                            h = (int) ((tHeight) * 2.54);
                            mHeightTV.setText(String.format("%s %s", heightString, getString(R.string.unit_inch)));
                            break;
                        case UNIT_FT:
                            h = (int) ((tHeight) * 30.48);
                            mHeightTV.setText(String.format("%s %s", heightString, getString(R.string.unit_ft)));
                            break;
                    }
                    // Results outside this open range show height_invalid and keep the dialog open
                    // for another try.
                    if(h > 30 && h < 300) {
                        ((AddNewKidActivity)getActivity()).setKidHeight(h);
                        switch (mCurrentUnit) {
                            case UNIT_CM:
                                mHeightTV.setText(String.format("%s %s", heightString, getString(R.string.unit_cm)));
                                break;
                            case UNIT_INCH:
                                mHeightTV.setText(String.format("%s %s", heightString, getString(R.string.unit_inch)));
                                break;
                            case UNIT_FT:
                                mHeightTV.setText(String.format("%s %s", heightString, getString(R.string.unit_ft)));
                                break;
                        }
                        mSelectorDialog.dismiss();
                        // Saves the unit for this kid so displayHeight shows heights in it next
                        // time.
                        prefs.edit().putInt("unit"+kid_id,mCurrentUnit).apply();
                    }
                    else{
                        CommonUtil.showMessage(getActivity().getApplicationContext(),getString(R.string.height_invalid));
                    }
                }
            }
        });
        mSelectorDialog.show();
    }

    /**
     * Opens a date picker that starts on today. Dates before the Unix epoch cannot be picked, and
     * only dates earlier than now are accepted. The parent receives the birthday in seconds.
     */
    private void showDateSelection(){

        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int date = c.get(Calendar.DATE);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth,
                new DatePickerDialog.OnDateSetListener(){

                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        Calendar c = Calendar.getInstance();
                        long currentTime  = System.currentTimeMillis();
                        // Only year, month and day are set, so the time of day comes from the
                        // moment this Calendar was created.
                        c.set(year, month, day);
                        long selectedTime = c.getTimeInMillis();
                        // 只接受早于当前时间的日期
                        if (currentTime > selectedTime) {
                            mBirthTV.setText(DataUti.convertUnitTimeToDate(selectedTime));
                            // 保存生日数据
                            ((AddNewKidActivity) getActivity()).setKidBirthday(selectedTime / 1000);
                        }
                    }
                },
                year,month,date);
        // Minimum 0 is the Unix epoch, 1 January 1970 UTC.
        datePickerDialog.getDatePicker().setMinDate(0);

        datePickerDialog.show();

    }

    /**
     * Offers the camera or the gallery for the portrait; both results come back through
     * onActivityResult.
     */
    private void showSelectPhotoDialog(){

        mSelectorDialog = new Dialog(getActivity());
        mSelectorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSelectorDialog.setContentView(R.layout.dialog_take_photo_or_select_from_gallery);

        TextView camera = (TextView) mSelectorDialog.findViewById(R.id.take_photo);
        TextView gallery = (TextView) mSelectorDialog.findViewById(R.id.open_gallery);


        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectorDialog.dismiss();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // 启动系统相机
                // Same temp file that onActivityResult decodes for request 1001.
                File cameraTempFile = DataUti.getKidPortraitFile("temp_portrait"); // 该file内容未图片内容
                Uri fileUri = Uri.fromFile(cameraTempFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                // The camera starts only when some app can handle the intent; otherwise the dialog
                // just closes.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    getActivity().startActivityForResult(intent, 1001);
                }
            }
        });

        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectorDialog.dismiss();
                // Gallery picking goes through the CropView extension with request code 1003.
                cropView.extensions().pickUsing(getActivity(),1003);
            }
        });

        mSelectorDialog.show();
    }

    /**
     * Shows the parent's progress bar and fetches the kid's watch config. On success it opens
     * SetTimeZoneActivity with the current time zone; on failure it shows unknown_error. Both
     * paths re-enable the time zone button and hide the progress bar.
     */
    public void getWatchConfig()
    {
        mParentActivity.setProgressBarVisible(View.VISIBLE);
        WatchSettingManager.getInstance().getWatchConfig(kid_id, getActivity().getApplicationContext(), WatchPowerModeActivity.class.getSimpleName(), new WatchSettingManager.WatchSettingCallback() {
            @Override
            public void doSuccess(WatchConfig config) {
                // The callback can arrive after detachment; returning early then leaves the button
                // and progress bar as they were.
                if (!isAdded())
                    return;
                mSetTimeZone.setEnabled(true);
                mParentActivity.setProgressBarVisible(View.GONE);
                Intent i = new Intent(getActivity(),SetTimeZoneActivity.class);
                i.putExtra("kid_id",kid_id);
                i.putExtra("timezone",config.getTimezone());
                getActivity().startActivity(i);
            }

            @Override
            public boolean doFail() {
                if (!isAdded())
                    return false;
                mSetTimeZone.setEnabled(true);
                mParentActivity.setProgressBarVisible(View.GONE);
                CommonUtil.showMessage(getActivity().getApplicationContext(),getString(R.string.unknown_error));
                return false;
            }
        });
    }
    /**
     * Handles only events whose info is "ADD_KID_CROP_IMAGE". It crops the visible image, stores
     * it, hides the crop UI, then uploads the stored file.
     */
    @Subscribe
    public void receiveEvent(CropImageEvent event) {
        if(event.getInfo().equalsIgnoreCase("ADD_KID_CROP_IMAGE")){
            Bitmap newb = cropView.crop();
            String path = DataUti.storeImage(newb,getContext());
            cropView.setVisibility(View.GONE);
            mParentActivity.setSaveButtonVisibility(false);
            // The bitmap is recycled after storeImage has used it, because only the stored file is
            // needed from here on.
            if (newb != null)
                newb.recycle();
            // When storing fails there is no upload whose callbacks would clear the parent's
            // waiting state, so it is cleared here.
            if (path != null)
                upLoadImage(path);
            else
                mParentActivity.setWaiting(false);
        }
    }
}
