/*
 * Edits one family-number entry, showing its identity, portrait, account name and phone number. An
 * admin viewing a type-1 entry also gets delete and, for named entries, transfer-admin buttons.
 * setFamilyNumbersItem must supply a copy of the item before the view is built, because updateView
 * fills the widgets through a Handler message 100 ms after inflation. Results leave only as
 * FamilyBusEvent posts on the app event bus, with code 0 delete, 1 transfer, 2 missing item and 3
 * save. Identity choices and crop requests come back as bus events, which arrive only between
 * onResume and onPause. A new portrait goes from the selector dialog to the camera or gallery,
 * then through onActivityResult into the CropView, then to a crop event, an upload, and finally
 * the file id and url stored on the item.
 */
package com.cyrero.kidswatch.ui.FamilyNumbers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.common.DataUti;
import com.cyrero.kidswatch.common.RegexTextWatcher;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.HttpResponseCallback;
import com.cyrero.kidswatch.httpservice.ResponseBody.UploadFileResponse;
import com.cyrero.kidswatch.ui.Dialog.PromptDialog;
import com.cyrero.kidswatch.ui.Dialog.RefreshDialog;
import com.cyrero.kidswatch.ui.Indentity.IdentityChangeEvent;
import com.cyrero.kidswatch.ui.Indentity.IdentityDialog;
import com.cyrero.kidswatch.ui.KidInfo.CropImageEvent;
import com.cyrero.kidswatch.view.RoundedImageView;
import com.bumptech.glide.Glide;
import com.lyft.android.scissors.CropView;
import com.squareup.otto.Subscribe;

import java.io.File;

import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class FamilyEditFragment extends Fragment implements View.OnClickListener, PromptDialog.OnBtnClickedCallback {
    /**
     * Working copy that every edit lands on; saveFamilyNumber and the confirm dialogs post this
     * object, not the caller's original.
     */
    private FamilyNumbersItem mItem;
    /**
     * Remembers which confirm dialog is open, because onBtnClicked receives only the action and
     * this fragment is the callback for both dialogs; cleared after every answer.
     */
    private Button mActionBtn = null;
    private RoundedImageView mImage;
    private TextView mUserName;
    private TextView mIdentity;
    private EditText mPhoneNumber;
    private Button mTransferBtn;
    private Button mDeleteBtn;
    /**
     * Country code prefilled into an empty phone field; saveFamilyNumber treats a number equal to
     * it as no number.
     */
    private String mCountryZipCode;
    /**
     * Identity id chosen most recently, written to the item on each identity change and again on
     * save.
     */
    private int mIdentityId = 0;

    /**
     * Same value as the literal passed to obtainMessage in onCreateView; the handler ignores
     * msg.what, so any message triggers updateView.
     */
    private static final int UPDATE_MSG = 1;

    /**
     * Screen size in pixels, used as the bound when decoding a photo so a large image is scaled
     * down before it reaches the crop view.
     */
    private int mWindowWidth;
    private int mWindowHeight;
    /**
     * Becomes true after an upload succeeds; from then on an identity change keeps the uploaded
     * portrait instead of loading that identity's default image.
     */
    private boolean mTakeCustomLogo = false;
    private CropView mCropView;
    /**
     * List index of the entry, sent back in every FamilyBusEvent so the receiver knows which row
     * the result belongs to.
     */
    private int mPosition;
    /**
     * Created lazily for each upload and set to null once hidden, so the next upload builds a
     * fresh dialog.
     */
    private RefreshDialog mRefreshDlg;
    private boolean mIsAdmin;

    /**
     * Created with no looper argument, so it is bound to the thread that constructs the fragment;
     * each message it receives runs updateView there.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            updateView();
        }
    };

    private static final String TAG= FamilyEditFragment.class.getSimpleName();
    /**
     * Call this before the view is created, because updateView reads these fields 100 ms after
     * inflation. The item must be non-null here, since its identity id is read at once. The editor
     * works on a copy: the listed item changes only when the server has saved the edit.
     */
    public void setFamilyNumbersItem(FamilyNumbersItem item, int position, boolean isAdmin) {
        mItem = new FamilyNumbersItem(item);
        mIdentityId = mItem.getIdentityId();
        mPosition = position;
        mIsAdmin = isAdmin;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means the @Subscribe methods receive
        // events only while the fragment is resumed.
        KidsWatchApp.getInstance().getEventBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        KidsWatchApp.getInstance().getEventBus().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_family_edit, container, false);

        // updateView runs after this method has returned and the widget fields below are assigned;
        // it relies on setFamilyNumbersItem having been called by then.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(1), 100);

        mCountryZipCode = KidsWatchApp.getInstance().GetCountryZipCode();

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        mWindowHeight = dm.heightPixels;
        mWindowWidth = dm.widthPixels;

        mIdentity = (TextView)view.findViewById(R.id.family_edit_identity_tv);
        mImage = (RoundedImageView) view.findViewById(R.id.family_edit_identity_iv);
        mUserName = (TextView)view.findViewById(R.id.family_edit_account_value_tv);
        mPhoneNumber = (EditText)view.findViewById(R.id.family_edit_number_value_et);
        /* set default country code */
        if(mCountryZipCode != null && !mCountryZipCode.isEmpty()) {
            mPhoneNumber.setText(mCountryZipCode);
        }

        // The watcher gets a pattern of up to 20 characters from digits, space, comma, N,
        // parentheses, slash, dot, hyphen, star, hash and plus. The check on save is stricter: a
        // plus sign is allowed only in first place. So "86+1" fits this pattern but fails
        // saveFamilyNumber.
        RegexTextWatcher phoneRegex = new RegexTextWatcher("[0-9 ,N()/\\.\\-*#+]{0,20}",mPhoneNumber);

        mPhoneNumber.addTextChangedListener(phoneRegex);

        mPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        mTransferBtn = (Button)view.findViewById(R.id.family_edit_transfer_btn);
        mDeleteBtn = (Button)view.findViewById(R.id.family_edit_delete_btn);

        mCropView = (CropView)view.findViewById(R.id.crop_view);

        return  view;
    }

    private void updateView() {
        // With no item, the host is told through code 2, the position and a null item, and no
        // widget is filled.
        if(mItem == null) {
            KidsWatchApp.getInstance().getEventBus().post(new FamilyBusEvent(mPosition, mItem, 2));
            return;
        }

        mIdentity.setOnClickListener(this);
        mImage.setOnClickListener(this);

        // Admin controls appear only for an admin viewing a type-1 entry. Transfer is offered only
        // when the entry has an account name; otherwise the delete button gets wrap-content width
        // and match-parent height.
        if(mIsAdmin && (mItem.getType() == 1)) {

            if(mItem.getName()!= null && !mItem.getName().isEmpty()) {
                mTransferBtn.setVisibility(View.VISIBLE);
                mTransferBtn.setOnClickListener(this);
            } else {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                mDeleteBtn.setLayoutParams(layoutParams);
            }

            mDeleteBtn.setVisibility(View.VISIBLE);
            mDeleteBtn.setOnClickListener(this);

            // For a named entry in admin view, the identity and portrait listeners set just above
            // are removed again, so neither can be changed here.
            if(mItem.getName() != null && !mItem.getName().isEmpty()){
                mIdentity.setOnClickListener(null);
                mImage.setOnClickListener(null);
                mPhoneNumber.setOnClickListener(null);
            }

        } else {
            mTransferBtn.setVisibility(View.GONE);
            mDeleteBtn.setVisibility(View.GONE);
            mTransferBtn.setOnClickListener(null);
            mDeleteBtn.setOnClickListener(null);
        }

        // getIdentity() must be non-null. An empty identity shows placeholder text, which
        // saveFamilyNumber treats as unset. A profile URL loads with the identity's default image
        // as the error fallback; without a URL the default loads directly.
        if(mItem.getIdentity().isEmpty()) {
            mIdentity.setText(getString(R.string.identity_empty));
        } else {
            mIdentity.setText(mItem.getIdentity());

            if(mItem.getProfileUrl() != null && !mItem.getProfileUrl().isEmpty()) {
                Glide.with(getContext()).load(mItem.getProfileUrl())
                        .asBitmap()
                        .placeholder(R.drawable.default_portrait)
                        .error(CommonUtil.getIdentityImage(mItem.getIdentity(),false))
                        .into(mImage);
            } else {
                Glide.with(getContext()).load(CommonUtil.getIdentityImage(mItem.getIdentity(),false))
                        .asBitmap()
                        .into(mImage);
            }
        }

        mUserName.setText(mItem.getName());

        // A stored number takes priority over the country-code prefill.
        if(mItem.getNumber() != null && mItem.getNumber().length() > 0) {
            mPhoneNumber.setText(mItem.getNumber());
        } else {
            if(mCountryZipCode != null && !mCountryZipCode.isEmpty()) {
                mPhoneNumber.setText(mCountryZipCode);
            }
        }

        // close soft keyboard when focus changed
        mPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus) {
                    hideSoftInput();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.family_edit_transfer_btn) {

            // Transfer requires an account name on the entry; without one the user gets a message
            // and no dialog opens.
            if((mItem.getName() == null) || mItem.getName().isEmpty()) {
                CommonUtil.showMessage(getContext(),getString(R.string.not_transfer_admin));
                return;
            }

            // Set before showing the dialog so onBtnClicked can tell the transfer answer from the
            // delete answer.
            mActionBtn = mTransferBtn;
            PromptDialog.getInstance(getContext()).showConfirmDialog(getContext(). getString(R.string.transfer_admin),
                    getContext().getString(R.string.transfer_admin_message),this);
        } else if (v.getId() == R.id.family_edit_delete_btn) {
            // delete action
            mActionBtn = mDeleteBtn;
            PromptDialog.getInstance(getContext()).showDeleteDialog(getContext(). getString(R.string.delete_title),
                    getContext().getString(R.string.delete_description),this);
        } else if(v.getId() == R.id.family_edit_identity_tv) {
            // choose identity
            IdentityDialog identityDialog = new IdentityDialog(getContext());
            //set selected
            identityDialog.setSelected(mIdentity.getText().toString());
            // The choice does not come back from this call; it arrives as an IdentityChangeEvent
            // handled by receiveEvent.
            identityDialog.showDialog(getString(R.string.identity));
        } else if(v.getId() == R.id.family_edit_identity_iv) {

            showSelectPhotoDialog();

        }
    }

    @Override
    public void onBtnClicked(int action) {
        // process delete or transfer admin action
        if(mActionBtn == mDeleteBtn) {
            // Only action 0 posts an event, code 0 for delete and 1 for transfer. The item sent
            // may already hold a new identity id or uploaded portrait, but the phone number only
            // if saved or set through setPhoneNumber.
            if(action == 0) {
                KidsWatchApp.getInstance().getEventBus().post(new FamilyBusEvent(mPosition, mItem, 0));
            }
        } else if(mActionBtn == mTransferBtn) {
            if(action == 0) {
                KidsWatchApp.getInstance().getEventBus().post(new FamilyBusEvent(mPosition, mItem, 1));
            }
        }
        mActionBtn = null;
    }

    @Subscribe
    public void receiveEvent(IdentityChangeEvent event) {
        // update identity
        mIdentity.setText(event.mIdentity);
        // The id is kept both in the field and on the item, so a delete or transfer posted before
        // saving carries the new identity.
        mIdentityId = event.mIdentityId;
        mItem.setIdentityId(mIdentityId);

        if(mTakeCustomLogo == false) {
            Glide.with(getContext()).load(CommonUtil.getIdentityImage(event.mIdentity,false))
                    .asBitmap()
                    .into(mImage);
        }
    }

    /**
     * Updates both the field and the item; it needs the view to exist, since mPhoneNumber is read
     * without a null check.
     */
    public void setPhoneNumber(String number) {
        mPhoneNumber.setText(number);
        mItem.setNumber(number);
    }

    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        // Request codes 0 (camera) and 1 (gallery) match those used in showSelectPhotoDialog; any
        // other code, or a cancelled result, is ignored.
        if(result != Activity.RESULT_OK)
            return;

        Bitmap photo = null;
        int degree = 0;
        if (requestCode == 0) {
            // The camera intent was told to write to the temp_portrait file, so the photo is read
            // from that file rather than from data. Its rotation is read, and it is decoded within
            // the window size and rotated.
            File file = DataUti.getKidPortraitFile("temp_portrait");
            degree = DataUti.readPictureDegree(file.getPath());
            Log.e("degree", "onActivityResult degree: " + degree);
            photo = CommonUtil.getBitmapByViewSize(getActivity().getContentResolver(), Uri.fromFile(file), mWindowWidth, mWindowHeight); // resize to window size, avoid OOM
            if (degree != 0 || degree != 360) {//rotation photo

                photo =  DataUti.rotaingImageView(degree, photo);
            }
        } else if (requestCode == 1) {
            // The gallery returns a content uri in data. A null uri ends handling silently;
            // otherwise the real path is resolved to read the rotation.
            Uri uri = data.getData();
            if (uri == null)
                return;
            photo = CommonUtil.getBitmapByViewSize(getActivity().getContentResolver(), uri, mWindowWidth, mWindowHeight);
            String imagePath = DataUti.getImageAbsolutePath(getActivity(), uri);
            degree = DataUti.readPictureDegree(imagePath);
            Log.e("degree", "onActivityResult degree: " + degree);
            if (degree != 0 || degree != 360) {//rotation photo
                photo =  DataUti.rotaingImageView(degree, photo);
            }

        } else {
            return;
        }

        // A decoded photo opens the crop view over the form and hides the admin buttons; the crop
        // event handler shows them again.
        if (photo != null) {
            // show cropview
            mCropView.setVisibility(View.VISIBLE);
            mCropView.setImageBitmap(photo);

            //hide delete and transfer buttons
            if(mIsAdmin && mItem.getType() == 1) {
                mTransferBtn.setVisibility(View.GONE);
                mDeleteBtn.setVisibility(View.GONE);
            }

        } else {
            System.gc();
            CommonUtil.showMessage(getActivity(), getString(R.string.image_error));
        }
    }
    
    public void saveFamilyNumber() {
        // save info
        if(mIdentity.getText().toString().isEmpty() ||
                mIdentity.getText().toString().equals(getString(R.string.identity_empty))) {
            CommonUtil.showMessage(getContext(),getString(R.string.identity_empty));
            return;
        }

        // check phone
        String number = mPhoneNumber.getText().toString();
        // Example: with country code "+86", a field holding just "+86" saves as an empty number,
        // while "+86 138" is kept and validated.
        if (number.equals(mCountryZipCode)) {
            number = "";
        }
        // An empty number is accepted; a non-empty one needs an optional leading plus followed by
        // 1 to 19 allowed characters.
        if(!number.matches("^\\+?[0-9 ,N()/\\.\\-*#]{1,19}") && !number.isEmpty()){
            CommonUtil.showMessage(getContext(),getString(R.string.phone_invalid));
            return;
        }

        // set back to item
        mItem.setName(mUserName.getText().toString());
        mItem.setIdentityId(mIdentityId);
        number = DataUti.trimInputPhoneNumber(number);
        mItem.setNumber(number);

        // A type-2 entry is saved as type 1, the same type that enables the admin buttons in
        // updateView.
        if(mItem.getType() == 2){
            mItem.setType(1);
        }

        // Saving posts code 3; the fragment itself sends nothing to the server here.
        KidsWatchApp.getInstance().getEventBus().post(new FamilyBusEvent(mPosition, mItem, 3));
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPhoneNumber.getWindowToken(),0);
    }

    private void showSelectPhotoDialog() {
        final Dialog mSelectorDialog = new Dialog(getActivity());
        mSelectorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSelectorDialog.setContentView(R.layout.dialog_take_photo_or_select_from_gallery);
        TextView tv_takephoto = (TextView) mSelectorDialog
                .findViewById(R.id.take_photo);
        TextView tv_selectfromgallery = (TextView) mSelectorDialog
                .findViewById(R.id.open_gallery);

        tv_takephoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSelectorDialog.dismiss();
                Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(DataUti.getKidPortraitFile("temp_portrait")));
                // The capture intent starts only if some app can handle it; otherwise the tap just
                // closes the dialog.
                if (photoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    getActivity().startActivityForResult(photoIntent, 0);
                }
            }
        });

        tv_selectfromgallery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSelectorDialog.dismiss();
                // The gallery pick goes through the CropView extension with request code 1, the
                // code onActivityResult expects for gallery images.
                mCropView.extensions().pickUsing(getActivity(), 1);
            }
        });
        mSelectorDialog.show();
    }

    @Subscribe
    public void receiveEvent(CropImageEvent event) {
        // Only crop events tagged "ADD_IDENTITY_CROP_IMAGE", compared ignoring case, are handled
        // here.
        if (event.getInfo().equalsIgnoreCase("ADD_IDENTITY_CROP_IMAGE")) {

            // The cropped bitmap is stored to a file and then recycled, since only the file is
            // used afterwards. A null path skips the upload and leaves the portrait unchanged.
            Bitmap bitmap = mCropView.crop();
            String path = DataUti.storeImage(bitmap,getContext());
            mCropView.setVisibility(View.GONE);
            if (bitmap != null)
                bitmap.recycle();
            if (path != null) {
                upLoadImage(path);
            }

            // Restores the admin buttons hidden in onActivityResult, following the same name-based
            // rules as updateView.
            if(mIsAdmin && mItem.getType() == 1) {
                if(mItem.getName()!= null && !mItem.getName().isEmpty()) {
                    mTransferBtn.setVisibility(View.VISIBLE);
                } else {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    mDeleteBtn.setLayoutParams(layoutParams);
                }
                mDeleteBtn.setVisibility(View.VISIBLE);
            }

        }
    }

    private void upLoadImage(String file) {
        File photoFile = new File(file);

        // The local file is shown at once. Success keeps it and records the server file id and url
        // on the item; failure or an error response reloads the identity's default image.
        showProgressDlg();
        // reload image
        Glide.with(getContext()).load(photoFile)
                .asBitmap()
                .into(mImage);

        HttpClient.get().uploadImage(new TypedFile("filedata", photoFile), KidsWatchApp.getInstance().getAccessToken(),
                new HttpResponseCallback<UploadFileResponse>(getContext(), FamilyEditFragment.class.getSimpleName()) {
                    @Override
                    public void DoAfterSuccess(UploadFileResponse uploadFileResponse) {
                        // Callbacks can arrive after the fragment is detached, so the item and
                        // views are touched only while it is added; the progress dialog is hidden
                        // in every case.
                        if (isAdded()) {
                            mItem.setProfile(uploadFileResponse.file_id);
                            mItem.setProfileUrl(uploadFileResponse.file_url);

                            mTakeCustomLogo = true;
                        }
                        hideProgressDlg();
                    }

                    @Override
                    public void DoAfterFailure() {
                        if (isAdded()) {
                            //reset image to default
                            CommonUtil.showMessage(getContext(),getString(R.string.failed_upload_image));
                            Glide.with(getContext())
                                    .load(CommonUtil.getIdentityImage(mItem.getIdentity(),false))
                                    .asBitmap()
                                    .into(mImage);
                        }
                        hideProgressDlg();
                    }

                    @Override
                    public void handleErrorResponseMessage(int errorMessageId, Response response) {
                        if (!isAdded()) {
                            hideProgressDlg();
                            return;
                        }

                        // Error id 5 is passed to the base callback's handling; every other id
                        // shows the generic upload-failure message.
                        if(errorMessageId != 5)
                            CommonUtil.showMessage(getContext(),getString(R.string.failed_upload_image));
                        else
                            super.handleErrorResponseMessage(errorMessageId,response);

                        //reset image to default
                        Glide.with(getContext())
                                .load(CommonUtil.getIdentityImage(mItem.getIdentity(),false))
                                .asBitmap()
                                .into(mImage);
                        hideProgressDlg();
                    }
                });

    }

    private void showProgressDlg() {

        if(mRefreshDlg == null)
            mRefreshDlg = new RefreshDialog(getContext());

        mRefreshDlg.show();
    }

    private void hideProgressDlg() {
        if(mRefreshDlg != null) {
            // Hidden rather than dismissed and then dropped, so showProgressDlg always builds a
            // new dialog.
            mRefreshDlg.hide();
            mRefreshDlg = null;
        }
    }

    /**
     * Reports whether a crop is in progress, meaning a photo is loaded in the crop view and not
     * yet confirmed.
     */
    public boolean isCropShow() {
        return ((mCropView.getVisibility() == View.VISIBLE) ? true:false);
    }

    public int getPosition() {
        return  mPosition;
    }

    /**
     * Returns an empty string when no item has been set.
     */
    public String getIdentity() {
        if(mItem != null)
            return mItem.getIdentity();

        return "";
    }

}
