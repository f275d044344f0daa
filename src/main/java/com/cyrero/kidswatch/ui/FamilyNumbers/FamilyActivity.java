/*
 * Hosts the family number list and swaps editing screens over it with back-stacked fragment
 * transactions, keeping the toolbar title and save button in step with whichever screen is on top.
 * mFragmentStatue records that screen: each setTo method sets it, commits a replace onto the back
 * stack and adjusts the toolbar, and onBackPressed pops the stack and restores the toolbar from
 * the state. The toolbar save button acts on that state, either saving the edited family number or
 * validating the emergency number and sending it through the list fragment's saveConfig. Storage
 * and camera permissions are checked on every resume, and the activity closes if any is denied.
 */
package com.cyrero.kidswatch.ui.FamilyNumbers;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.dataservice.WatchSettingManager;
import com.cyrero.kidswatch.ui.BaseActivity;
import com.cyrero.kidswatch.ui.KidInfo.CropImageEvent;

public class FamilyActivity extends BaseActivity {

    private Toolbar familyToolbar;
    private RelativeLayout mLayout;

    private FamilyActivityFragment familyFragment;
    private FamilyEditFragment editFragment = null;
    private EditPhoneFragment mEditPhoneFragment = null;
    private EmergencyEditFragment editEmergencyFragment = null;

    public static final int IDENTITY_TAKE_PHOTO_REQUEST = 0;
    public static final int IDENTITY_PICK_IMAGE_FROM_GALLERY_REQUEST = 1;

    private TextView mToolbarTitle;
    private TextView mToolbarSave;
    /**
     * Possible values of mFragmentStatue, which decide what the save button and a back press do.
     */
    private static final int NUMBER_LIST = 0;
    private static final int EDIT_NUMBER = 1;
    private static final int EDIT_EMERGENCY = 2;
    private static final int CONFIRM_PASSWORD = 3;
    private int mFragmentStatue = NUMBER_LIST;
    private ImageView mImageBack;

    private static final int REQUEST_STORAGE_AND_CAMERA = 101;
    /**
     * The three permissions asked for together under REQUEST_STORAGE_AND_CAMERA; onResume checks
     * the same three one by one.
     */
    private static String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family);

        familyToolbar = (Toolbar)findViewById(R.id.family_numbers_toolbar);
        setSupportActionBar(familyToolbar);
        // getSupportActionBar can return null, so the title and up arrow are only turned off when
        // a bar exists; the layout's own TextViews stand in for the title.
        if(null != getSupportActionBar()){
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        mLayout = (RelativeLayout) findViewById(R.id.family_layout);

        familyFragment = (FamilyActivityFragment)getSupportFragmentManager().findFragmentById(R.id.family_number_fragment);
        mFragmentStatue = NUMBER_LIST;

        mToolbarTitle = (TextView)findViewById(R.id.toolbar_title);
        mToolbarTitle.setText(R.string.address_book);

        mToolbarSave = (TextView)findViewById(R.id.toolbar_text);
        mToolbarSave.setText(R.string.save);
        // The list screen has nothing to save, so the button starts hidden; setToEditFragment and
        // setToEditEmergencyFragment show it again.
        mToolbarSave.setVisibility(View.GONE);
        mToolbarSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFragmentStatue == EDIT_NUMBER) {//保存编辑的家庭号码

                    // While the edit screen is cropping a picture, save posts a crop event on the
                    // app bus instead of saving the number.
                    if (editFragment.isCropShow()) {
                        KidsWatchApp.getInstance().getEventBus().post(new CropImageEvent("ADD_IDENTITY_CROP_IMAGE"));

                    } else {
                        editFragment.saveFamilyNumber();
                    }
                } else if (mFragmentStatue == EDIT_EMERGENCY) {//保存紧急联系号码

                    String emergencyNumber = editEmergencyFragment.getNumber();

                    // An empty number is accepted and clears the emergency number; otherwise the
                    // whole string must be 3 to 12 digits. For example "112" passes, while "12"
                    // (too short), "11a" (not a digit) and a 13-digit number are rejected.
                    if (!emergencyNumber.isEmpty() && ((!emergencyNumber.matches("[0-9]{0,12}") || emergencyNumber.length() < 3))) {
                        CommonUtil.showMessage(FamilyActivity.this, getString(R.string.emergency_number_invalid));
                        return;
                    }

                    // The in-memory config is updated first, because saveConfig sends that config
                    // and leaves the screen only on success; a failed save puts the old number back.
                    WatchSettingManager.getInstance().getWatchConfig().setEmergencyNumber(emergencyNumber);
                    familyFragment.saveConfig();
                }
            }
        });
        mImageBack = (ImageView)findViewById(R.id.toolbar_back);
        mImageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so permissions denied earlier are asked for again each time the
        // screen comes back.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            requestPermission();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed pops the back stack first; the toolbar is then set for the screen
        // that pop reveals, and on the list screen nothing more is done.
        super.onBackPressed();
        if (mFragmentStatue == EDIT_NUMBER || mFragmentStatue == EDIT_EMERGENCY) {
            mFragmentStatue = NUMBER_LIST;
            mToolbarSave.setVisibility(View.GONE);
            mToolbarTitle.setText(R.string.address_book);
        } else if (mFragmentStatue == CONFIRM_PASSWORD) {
            mFragmentStatue = EDIT_NUMBER;
            mToolbarSave.setVisibility(View.VISIBLE);
            String format = getString(R.string.family_identity_format);
            mToolbarTitle.setText(String.format(format, editFragment.getPosition(), ""));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // Only camera and gallery results are passed on, and only once an edit fragment exists;
        // any other result is dropped here.
        if ((requestCode == IDENTITY_TAKE_PHOTO_REQUEST || requestCode == IDENTITY_PICK_IMAGE_FROM_GALLERY_REQUEST) && editFragment != null) {
            editFragment.onActivityResult(requestCode, resultCode, returnedIntent);
        }
    }

    /**
     * Returning to the list reuses the back-press path, so the stack pop and the toolbar reset
     * stay in one place.
     */
    public void setFamilyNumbersFragment() {
        onBackPressed();
    }

    public void setToEditFragment(FamilyNumbersItem item, int position, boolean isAuthorization) {
        mFragmentStatue = EDIT_NUMBER;

        // One editor instance is reused for every item, so the item, its position and the
        // authorisation flag are set on it before each replace.
        if (editFragment == null) {
            editFragment = new FamilyEditFragment();
        }
        editFragment.setFamilyNumbersItem(item, position, isAuthorization);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        transaction.replace(R.id.family_layout_fragment, editFragment, FamilyEditFragment.class.getSimpleName());
        transaction.addToBackStack(null);
        transaction.commit();

        // On an authorised edit, an item of type 1 that already has a non-empty name cannot be
        // saved, so the button is hidden; in every other case it is shown.
        if (isAuthorization && item.getType() == 1 && item.getName() != null && !item.getName().isEmpty()) {
            mToolbarSave.setVisibility(View.GONE);
        } else {
            mToolbarSave.setVisibility(View.VISIBLE);
        }

        String format = getString(R.string.family_identity_format);
        // The title is the item's identity when it has one; otherwise the format is filled with
        // the position and an empty string.
        mToolbarTitle.setText(TextUtils.isEmpty(editFragment.getIdentity()) ? String.format(format, position, "") : editFragment.getIdentity());

    }

    public void setToConfirmFragment() {
        mFragmentStatue = CONFIRM_PASSWORD;

        // The confirmation fragment is created once and reused; its result comes back through
        // backToEditFragment.
        if (mEditPhoneFragment == null) {
            mEditPhoneFragment = new EditPhoneFragment();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        transaction.replace(R.id.family_layout_fragment, mEditPhoneFragment, FamilyEditFragment.class.getSimpleName());
        transaction.addToBackStack(null);
        transaction.commit();

        // The confirmation screen has no save action here, so the button is hidden and the title
        // names the phone number.
        mToolbarSave.setVisibility(View.GONE);
        mToolbarTitle.setText(R.string.phone_number);

    }
    /**
     * Shows the emergency editor pre-filled with number, and adds it to the back stack so a back
     * press or a successful save returns to the list.
     */
    public void setToEditEmergencyFragment(String number){
        mFragmentStatue = EDIT_EMERGENCY;

        if(editEmergencyFragment == null){
            editEmergencyFragment = new EmergencyEditFragment();
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        transaction.replace(R.id.family_number_fragment, editEmergencyFragment);
        transaction.addToBackStack(null);
        transaction.commit();

        mToolbarSave.setVisibility(View.VISIBLE);
        mToolbarTitle.setText(getString(R.string.emergency_number));

        editEmergencyFragment.setNumber(number);

        // Only when the watch config sets the limit flag is the input length capped to the
        // emergency_number_length resource; otherwise no cap is set here.
        boolean  emergencyLimit3Digital = WatchSettingManager.getInstance().getWatchConfig().getEmergencyLimit3Digital();
        if(emergencyLimit3Digital){
            editEmergencyFragment.setEditMaxLength(getResources().getInteger(R.integer.emergency_number_length));
        }
    }

    /**
     * Hands the confirmed number to the number editor and pops back to it; nothing happens if the
     * editor has never been opened.
     */
    public void backToEditFragment(String phoneNumber) {
        if (editFragment != null) {
            editFragment.setPhoneNumber(phoneNumber);
            onBackPressed();
        }
    }

    private void requestPermission() {
        // The request goes out at once unless the system asks for a rationale for any of the three
        // permissions; in that case an indefinite snackbar explains and its OK action makes the
        // same request.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_STORAGE_AND_CAMERA);
        } else {

            Snackbar.make(mLayout, R.string.permission_add_kids, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityCompat.requestPermissions(FamilyActivity.this, PERMISSIONS, REQUEST_STORAGE_AND_CAMERA);
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_STORAGE_AND_CAMERA) {
            boolean permissionGranted = true;
            // A single denied result shows the message and closes the activity. An empty result
            // array, as when the request is cancelled, leaves permissionGranted true and the
            // activity stays open.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    CommonUtil.showMessage(getApplicationContext(), getString(R.string.permission_not_granted));
                    permissionGranted = false;
                    break;
                }
            }
            if (!permissionGranted) {
                finish();
            }

        }
    }
}
