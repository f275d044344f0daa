/*
 * Lets the user set their relationship to the new kid, their phone number and an optional custom
 * portrait, and passes each choice up to AddNewKidActivity. The portrait comes from the camera
 * (request 1005) or the gallery (1006). It is decoded against the window size, rotated by its
 * recorded degree and shown in a CropView; a CropImageEvent then crops it to a circle, stores it
 * and uploads it. Identity changes and crop requests arrive on the app event bus, which the
 * fragment joins in onCreateView and leaves in onDestroyView. The portrait path and identity name
 * are kept in fields so onViewStateRestored can redraw them.
 */
package com.cyrero.kidswatch.ui.KidInfo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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
import android.widget.EditText;
import android.widget.TextView;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.common.DataUti;
import com.cyrero.kidswatch.common.RegexTextWatcher;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.HttpResponseCallback;
import com.cyrero.kidswatch.httpservice.ResponseBody.UploadFileResponse;
import com.cyrero.kidswatch.ui.Indentity.IdentityChangeEvent;
import com.cyrero.kidswatch.ui.Indentity.IdentityDialog;
import com.cyrero.kidswatch.view.RoundedImageView;
import com.bumptech.glide.Glide;
import com.lyft.android.scissors.CropView;
import com.squareup.otto.Subscribe;

import java.io.File;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class AddIdentityFragment extends Fragment implements View.OnClickListener {
    /**
     * Path of the last uploaded portrait file. It is set only after a successful upload.
     */
    public String identityPortraitLocal = "";
    public String identityLocalName = "";
    /**
     * Static, so it is shared by every instance and outlives this fragment. Once it is true,
     * identity changes no longer replace the portrait with the default image.
     */
    public static boolean hasCustomIdentityPortrait = false;
    private CropView cropView;
    private RoundedImageView mIdentityImage;
    private TextView mIdentityTV;

    /**
     * Screen size in pixels, read in onCreateView and used as the target size when decoding a
     * captured or picked image.
     */
    private int WindowWidth;
    private int WindowHeight;
    private AddNewKidActivity mParentActivity;
    private EditText mPhoneNumber;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_identity, container, false);
        DisplayMetrics outMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        WindowHeight = outMetrics.heightPixels;
        WindowWidth = outMetrics.widthPixels;
        mParentActivity = (AddNewKidActivity) getActivity();
        cropView = (CropView) v.findViewById(R.id.crop_view);

        mIdentityImage = (RoundedImageView) v.findViewById(R.id.identity_image);
        mIdentityTV = (TextView) v.findViewById(R.id.identity_tv);
        mIdentityTV.setText(R.string.mother);
        mIdentityTV.setOnClickListener(this);
        mIdentityImage.setOnClickListener(this);
        // Registered here and unregistered in onDestroyView, so bus events reach this fragment
        // only while its view exists.
        KidsWatchApp.getInstance().getEventBus().register(this);

        mPhoneNumber = (EditText) v.findViewById(R.id.input_phone_number_et);
        // the phone and identity (relationship = identity index + 1) the activity holds
        String phone = getArguments().getString("phonenumber");
        // An absent or empty phone argument falls back to the activity's countryZipCode, so the
        // field starts with that prefix.
        mPhoneNumber.setText(phone == null || phone.isEmpty() ? mParentActivity.countryZipCode : phone);
        if (identityLocalName.isEmpty()) {
            // relationship must be a decimal string from 1 up to the list size, because it is
            // one-based: "1" picks index 0. The name is filled only when none is set yet, so a
            // name kept from before is not overwritten.
            identityLocalName = CommonUtil.getIdentityList().get(Integer.parseInt(getArguments().getString("relationship")) - 1);
        }
        // RegexTextWatcher gets a pattern of up to 20 characters drawn from digits, space and
        // ,N()/.-*#+.
        mPhoneNumber.addTextChangedListener(new RegexTextWatcher("[0-9 ,N()/\\.\\-*#+]{0,20}",mPhoneNumber));
        mPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text is not forwarded, so clearing the field leaves the activity holding
                // the previous number.
                if(!s.toString().isEmpty())
                    mParentActivity.setMyPhoneNumber(s.toString());
            }
        });
        return v;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A saved portrait file is reloaded only if it still exists; otherwise the image view is
        // left as it is.
        if (identityPortraitLocal != null && !identityPortraitLocal.isEmpty()) {
            File file = new File(identityPortraitLocal);
            if(file.exists()) {
                Glide.with(getContext()).load(file).asBitmap().into(mIdentityImage);
            }
        }
        if (identityLocalName != null && !identityLocalName.isEmpty() ) {
            mIdentityTV.setText(identityLocalName);
            // The default image for the identity is drawn only while no custom portrait has been
            // uploaded, so it never covers an uploaded one.
            if (!hasCustomIdentityPortrait) {
                mIdentityImage.setImageDrawable(ContextCompat.getDrawable(getContext(), CommonUtil.getIdentityImage(identityLocalName, false)));
            }
        }
    }

    @Override
    public void onDestroyView() {
        KidsWatchApp.getInstance().getEventBus().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.identity_image:
                showSelectPhotoDialog();
                break;
            case R.id.identity_tv:
                IdentityDialog mIdentityDialog = new IdentityDialog(getContext());
                // The dialog opens with the current name selected, and the choice comes back as an
                // IdentityChangeEvent.
                mIdentityDialog.setSelected(mIdentityTV.getText().toString());
                mIdentityDialog.showDialog(getString(R.string.identity));
                break;
        }
    }


    private void showSelectPhotoDialog() {
        final Dialog mSelectorDialog = new Dialog(getActivity());
        mSelectorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSelectorDialog.setContentView(R.layout.dialog_take_photo_or_select_from_gallery);

        TextView tv_take_photo = (TextView) mSelectorDialog.findViewById(R.id.take_photo);
        TextView tv_open_gallery = (TextView) mSelectorDialog.findViewById(R.id.open_gallery);

        tv_take_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectorDialog.dismiss();
                Intent mTakePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                String TEMP_PORTRAIT = "temp_portrait";
                File mTempKidPortrait = DataUti.getKidPortraitFile(TEMP_PORTRAIT);
                // The camera writes its full-size result into the temp_portrait file, which the
                // 1005 branch of onActivityResult reads back.
                mTakePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempKidPortrait));

                // The capture is started only if some app can handle it; otherwise the tap just
                // closes the dialog.
                if (mTakePhotoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    // Start the image capture intent to take photo
                    getActivity().startActivityForResult(mTakePhotoIntent, 1005);
                }
            }
        });

        tv_open_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectorDialog.dismiss();
                // CropView's extension opens the picker under request code 1006, which
                // onActivityResult handles below.
                cropView.extensions().pickUsing(getActivity(), 1006);
            }
        });
        mSelectorDialog.show();
    }

    private void upLoadImage(final String filePath) {
        final File file = new File(filePath);

        // The file is sent as a part named filedata, together with the access token.
        HttpClient.get().uploadImage(new TypedFile("filedata", file), KidsWatchApp.getInstance().
                getAccessToken(), new HttpResponseCallback<UploadFileResponse>(getContext(), AddKidInfoFragment.class.getSimpleName()) {


            @Override
            public void DoAfterSuccess(UploadFileResponse uploadFileResponse) {
                // The callbacks check isAdded before touching the activity or context, since the
                // reply can arrive after the fragment is detached.
                if (isAdded()) {
                    ((AddNewKidActivity) getActivity()).setIdentityID(uploadFileResponse.file_id);
                    mParentActivity.setWaiting(false);
                    identityPortraitLocal = filePath;
                    hasCustomIdentityPortrait = true;

                    Glide.with(getContext()).load(file).asBitmap().into(mIdentityImage);
                }
            }

            @Override
            public void handleRetrofitError(RetrofitError error) {
                if (isAdded()) {
                    CommonUtil.showMessage(getContext(), getString(R.string.failed_upload_image));
                    mParentActivity.setWaiting(false);
                }
            }

            @Override
            public void DoAfterFailure() {
                // show nothing
                mParentActivity.setWaiting(false);
            }

            @Override
            public void handleErrorResponseMessage(int messageId, Response response) {
                // Message id 5 goes to the base handling. Any other id shows the upload failure
                // message while the fragment is added.
                if (messageId != 5) {
                    if (isAdded()) {
                        CommonUtil.showMessage(getContext(), getString(R.string.failed_upload_image));
                    }
                } else {
                    super.handleErrorResponseMessage(messageId, response);
                }
                // Ends with setWaiting(false), as the other upload outcomes do.
                mParentActivity.setWaiting(false);
            }

        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        //Open Camera
        if (requestCode == 1005 && resultCode == Activity.RESULT_OK) {
            File mTempKidPortrait = DataUti.getKidPortraitFile("temp_portrait");
            // Decoded against the window width and height; null means no bitmap could be produced
            // from the temp file.
            Bitmap mKidPortrait = CommonUtil.getBitmapByViewSize(getActivity().getContentResolver(), Uri.fromFile(mTempKidPortrait), WindowWidth, WindowHeight);
            if (mKidPortrait != null) {
                int degree = DataUti.readPictureDegree(mTempKidPortrait.getPath());
                Log.e("degree", "onActivityResult degree: " + degree);
                // Rotation is skipped for 0 and 360, which leave the image unchanged; a reading of
                // 90, for example, is turned before the image reaches the crop view.
                if (degree != 0 && degree != 360) {
                    mKidPortrait = DataUti.rotaingImageView(degree, mKidPortrait);
                }
                // The activity is switched into crop mode and shows its save button only once a
                // bitmap is ready.
                mParentActivity.setCropIdentityImage(true);
                mParentActivity.setSaveButtonVisibility(true);
                cropView.setVisibility(View.VISIBLE);
                cropView.setImageBitmap(mKidPortrait);
            } else {
                // When decoding fails, the camera branch only asks for garbage collection and
                // shows image_error; crop mode is never entered.
                System.gc();
                CommonUtil.showMessage(getActivity(), getString(R.string.image_error));
            }
        }

        //Open Gallery
        if (requestCode == 1006 && resultCode == Activity.RESULT_OK) {
            final Uri uri = data.getData();
            // A gallery result without a URI is ignored.
            if (uri == null) {
                return;
            }
            // Here crop mode starts before decoding, so the failure branch below must hide the
            // crop view and leave crop mode again.
            mParentActivity.setCropIdentityImage(true);
            cropView.setVisibility(View.VISIBLE);
            mParentActivity.setSaveButtonVisibility(true);
            Bitmap mKidPortrait = CommonUtil.getBitmapByViewSize(getActivity().getContentResolver(), uri, WindowWidth, WindowHeight);

            if (mKidPortrait != null) {
                // The rotation is read from the file path resolved from the content URI.
                int degree = DataUti.readPictureDegree(DataUti.getImageAbsolutePath(getActivity(), uri));
                Log.e("degree", "onActivityResult degree: " + degree);
                if (degree != 0 && degree != 360) {
                    mKidPortrait = DataUti.rotaingImageView(degree, mKidPortrait);
                }
                cropView.setImageBitmap(mKidPortrait);
            } else {
                mParentActivity.setCropIdentityImage(false);
                cropView.setVisibility(View.GONE);
                mParentActivity.setSaveButtonVisibility(false);
                System.gc();
                CommonUtil.showMessage(getActivity(), getString(R.string.image_error));
            }
        }

    }

    public void disableCropView() {
        cropView.setVisibility(View.GONE);
    }

    @Subscribe
    public void receiveEvent(IdentityChangeEvent event) {
        // The name is stored so onViewStateRestored can show it again. The activity gets the
        // identity one-based: mIdentityId 0 becomes "1", the same offset that onCreateView
        // subtracts.
        identityLocalName = event.mIdentity;
        mIdentityTV.setText(event.mIdentity);
        if (!hasCustomIdentityPortrait) {
            mIdentityImage.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    CommonUtil.getIdentityImage(event.mIdentity, false)));
        }
        ((AddNewKidActivity)getActivity()).setIdentity(Integer.toString(event.mIdentityId+1));
    }

    @Subscribe
    public void receiveEvent(CropImageEvent event) {
        // Only events whose info is ADD_IDENTITY_CROP_IMAGE are handled, compared without regard
        // to case.
        if (event.getInfo().equalsIgnoreCase("ADD_IDENTITY_CROP_IMAGE")) {
            Bitmap croppedImage = cropView.crop();
            // The crop is made circular and saved, and the returned path is what gets uploaded.
            String fileUri = DataUti.storeImage(DataUti.getCircleBitmap(croppedImage), getContext());
            cropView.setVisibility(View.GONE);
            mParentActivity.setSaveButtonVisibility(false);
            if (croppedImage != null) {
                // The cropped bitmap is recycled once stored, since only the saved file is used
                // from here on.
                croppedImage.recycle();
            }
            if (fileUri != null) {
                upLoadImage(fileUri);
            } else {
                // With no stored file there is no upload, so waiting is cleared here instead of in
                // an upload callback.
                mParentActivity.setWaiting(false);
            }

        }
    }



}
