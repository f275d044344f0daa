/*
 * Backs a RecyclerView of kids: it holds a list of KidsListItem rows, binds each one to a
 * KidsListItemViewHolder and handles the row actions. When rows arrive through updateData or
 * insertOrUpdateData, each kid whose id was not already listed gets a watch-version request, and
 * the reply adds that kid to or removes it from the app-wide need-update list. Binding loads each
 * portrait through Glide. For web data it also saves the local file path in the content provider
 * and in DataManager. Tapping a row opens the update screen or the map, or shows a message. A long
 * press marks one row for deletion, which the delete dialog then sends to the server, and tapping
 * the portrait fetches that kid's details for AddNewKidActivity. The context has to be a
 * KidListActivity, because the handlers cast it to call setRefreshing and refreshKidData.
 */
package com.cyrero.kidswatch.ui.KidInfo;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.common.DataUti;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.dataservice.KidWatchDataContract;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.HttpResponseCallback;
import com.cyrero.kidswatch.httpservice.RequestBody.DeleteKidRequestBody;
import com.cyrero.kidswatch.httpservice.ResponseBody.BaseResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetIndividualKidInfoResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetKidLocationResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetVersionResponse;
import com.cyrero.kidswatch.type.kidItem;
import com.cyrero.kidswatch.ui.map.MapActivity;
import com.cyrero.kidswatch.ui.update.UpdateActivity;
import com.cyrero.kidswatch.ui.update.UpdateDeviceBean;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class KidsListAdapter extends RecyclerView.Adapter<KidsListItemViewHolder> {
    private final static String TAG = "KidsListAdapter";

    /**
     * Rows shown by the adapter. updateData replaces the whole list, while insertOrUpdateData and
     * the delete-mark toggles change it in place.
     */
    private List<KidsListItem> dataList;
    /**
     * True while one row is in delete mode after a long press. While it is set, a row tap only
     * leaves delete mode instead of opening the kid. removeMarkDeleteStatus or a successful delete
     * sets it back to false.
     */
    private boolean isDelete = false;
    private Context mContext;
    /**
     * Chooses how onBindViewHolder treats imageUrl. When true, a file from
     * DataUti.getKidPortraitFile is preferred and the URL is downloaded otherwise; when false,
     * imageUrl is loaded as a local file path.
     */
    private boolean isDataFromWeb = true;
    private boolean isDataChange = false;
    /**
     * Default shared preferences. A row tap writes CURRENT_KID_INDEX and CURRENT_KID_ID here, and
     * fetchCurrentLocation reads CURRENT_KID_ID back.
     */
    private SharedPreferences prefs;

    public KidsListAdapter(Context context){
        dataList = new ArrayList<KidsListItem>();
        mContext = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Returns the live list rather than a copy, so a caller's edits show up in the adapter. If the
     * list is null, an empty one is created first.
     */
    public List<KidsListItem> getDataList() {
        if (dataList == null) {
            dataList = new ArrayList<KidsListItem>();
        }
        return dataList;
    }

    /**
     * Replaces the rows with newList, treating null as an empty list. Only kids whose kid_id is
     * not in the current list are passed to checkAllDeviceInfo. For example, current ids {A,B} and
     * new ids {B,C} check only C, and when the current list is empty every new kid is checked.
     * Kids dropped from the list are left in the need-update list. The adapter is not notified
     * here.
     */
    public void updateData(List<KidsListItem> newList){
        if(newList == null){
            newList = new ArrayList<KidsListItem>();
        }

        List<KidsListItem> needUpdateList = new ArrayList<KidsListItem>();
        if(dataList == null || dataList.size() == 0) {
            needUpdateList.addAll(newList);
        }else {
            for (int i = 0; i < newList.size(); i++) {
                boolean bFound = false;
                for (int j = 0; j < dataList.size(); j++) {
                    if (newList.get(i).kid_id.equals(dataList.get(j).kid_id)) {
                        bFound = true;
                        break;
                    }
                }
                // A kid is new only if no current row has an equal kid_id; comparing ids rather
                // than objects means a changed row for the same kid is not checked again.
                if (!bFound) {
                    needUpdateList.add(newList.get(i));
                }
            }
        }

        if(needUpdateList.size() > 0) {
            checkAllDeviceInfo(needUpdateList);
        }
        // newList itself is kept without copying, so later changes the caller makes to it show
        // here as well.
        dataList = newList;
    }

    /**
     * Ignores items with a null or empty kid_id. A matching kid_id replaces that row in place and
     * keeps its position. Otherwise the item is appended and only that item gets a version check,
     * so replacing a kid never re-checks it. The adapter is not notified.
     */
    public void insertOrUpdateData(KidsListItem newKid){
        if(newKid != null && !TextUtils.isEmpty(newKid.kid_id)){
            boolean bFound = false;
            int i = 0;
            for(i = 0; i < dataList.size(); i ++){
                if(newKid.kid_id.equals(dataList.get(i).kid_id)){
                    bFound = true;
                    break;
                }
            }
            // After the loop, i is the matching index only when bFound is true; otherwise i equals
            // the list size.
            if(bFound)
                dataList.set(i, newKid);
            else {
                dataList.add(newKid);

                List<KidsListItem> newData = new ArrayList<KidsListItem>();
                newData.add(newKid);
                checkAllDeviceInfo(newData);
            }
        }
    }

    /**
     * Read only in onBindViewHolder, so the change affects rows bound after this call.
     */
    public void setDataType(boolean isDataFromWeb){
        this.isDataFromWeb = isDataFromWeb;
    }


    /**
     * Sends one watch-version request per kid, using the app's current access token. On success,
     * upgrade true adds an UpdateDeviceBean holding the kid id and the returned status to the
     * app-wide need-update list, and false removes one built the same way. A failure leaves the
     * list unchanged. The row tap reads this list to decide whether to open UpdateActivity.
     */
    private void checkAllDeviceInfo(List<KidsListItem> kidsListItems){
        for(int i = 0; i < kidsListItems.size(); i ++){
            final KidsListItem item = kidsListItems.get(i);
            Log.d(TAG, "checkAllDeviceInfo id=" + item.kid_id);

            HttpClient.get().getWatchVersionInfo(item.kid_id,
                    KidsWatchApp.getInstance().getAccessToken(), new HttpResponseCallback<GetVersionResponse>(mContext, TAG) {
                @Override
                public void DoAfterSuccess(GetVersionResponse response) {
                    if(response.upgrade) {
                        KidsWatchApp.insertNeedUpdateDataList(new UpdateDeviceBean(item.kid_id, response.status));
                    }
                    else
                        KidsWatchApp.removeNeedUpdateDataList(new UpdateDeviceBean(item.kid_id, response.status));
                }

                @Override
                public void DoAfterFailure() {

                }
            });
        }
    }

    /**
     * Queries the kid row for this kid id and user id through the content provider and returns its
     * local_profile column. It returns an empty string when the query gives no cursor or when any
     * exception is thrown. For example, with no matching row, moveToFirst finds nothing and
     * getString throws.
     */
    private String getKidPortraitLocalPath(String kidId, String userId){
        try {
            Cursor cursor = mContext.getContentResolver().query(
                    KidWatchDataContract.KidEntry.buildKidWithKidAndUserIdFromServer(
                            kidId, userId), null,
                    null, null, null);
            if (cursor == null)
                return "";
            cursor.moveToFirst();
            String localImagepath = cursor.getString(cursor.getColumnIndexOrThrow("local_profile"));
            cursor.close();
            return localImagepath;
        }catch(Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Leaves delete mode by clearing the mark on every row and redrawing them all. Returns true
     * only when delete mode was on, so the caller can tell whether anything changed.
     */
    public boolean removeMarkDeleteStatus(){
        if(isDelete){
            for(KidsListItem listItem : dataList){
                listItem.setMarkDelete(false);
            }     
            notifyDataSetChanged();
            isDelete = false;
            return true;
        }
        return false;
    }

    @Override
    public KidsListItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        // The row is inflated without a parent, so layout params on the root of kids_list_item are
        // not resolved against the RecyclerView.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.kids_list_item,null);
        KidsListItemViewHolder vh = new KidsListItemViewHolder(v);
        return vh;
    }

    /**
     * Requests the location of the kid stored under CURRENT_KID_ID, or of an empty id if none is
     * stored. All three handlers are empty, so the reply is not kept here. Error responses also
     * skip the base callback's own handling.
     */
    private void fetchCurrentLocation() {
        String kidId = prefs.getString("CURRENT_KID_ID", "");
        final String access_token = KidsWatchApp.getInstance().getAccessToken();
        HttpClient.get().getKidLocation(kidId, access_token, new HttpResponseCallback<GetKidLocationResponse>(mContext, KidsListAdapter.class.getSimpleName()) {
            @Override
            public void handleErrorResponseMessage(int errorCode, Response response) {

            }

            @Override
            public void DoAfterSuccess(GetKidLocationResponse getKidLocationResponse) {

            }

            @Override
            public void DoAfterFailure() {

            }
        });
    }

    /**
     * Fills one row from dataList at index and wires four listeners. Each listener keeps the index
     * and item from this bind. Binding ends by turning refreshing off on the activity, so each
     * bind stops a refresh started by a tap.
     */
    @Override
    public void onBindViewHolder(final KidsListItemViewHolder holder, final int index) {
        final KidsListItem individualData = dataList.get(index);
        holder.kidName.setText(individualData.kidName);
        holder.currentAddress.setText(individualData.currentAddress);

        // The delete strip follows the item's mark, so a recycled view shows it only for the
        // marked row.
        holder.deleteKidContainer.setVisibility(individualData.isMarkDelete() ? View.VISIBLE : View.GONE);

        // Web data: use an existing portrait file if there is one, otherwise download imageUrl,
        // otherwise show the default portrait.
        if(isDataFromWeb) {
            File imageFile = DataUti.getKidPortraitFile(individualData.getImageUrl());
            // A found file is shown, and its absolute path is stored in local_profile for this kid
            // and the current user, and in DataManager.
            if (imageFile != null && imageFile.exists()){
                try {
                    Glide.with(mContext).load(imageFile).asBitmap().placeholder(R.drawable.default_portrait).error(R.drawable.default_portrait).into(holder.kidImage);

                    //store the path to the database
                    ContentValues tmpValues = new ContentValues();
                    String filePath = imageFile.getAbsolutePath();
                    tmpValues.put("local_profile", filePath);
                    mContext.getContentResolver().update(KidWatchDataContract.KidEntry.CONTENT_URI, tmpValues, "kid.server_id = ? AND user_id = ? ",
                            new String[]{individualData.kid_id, KidsWatchApp.getInstance().getCurrentUserID()});
                    DataManager.getInstance().addLocalPortrait(individualData.kid_id, filePath);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            else if(!individualData.imageUrl.isEmpty()){
                try {
                    // This custom target both shows the bitmap and stores it with
                    // DataUti.StoreKidPortrait. A non-empty stored path is written to
                    // local_profile and DataManager, as in the file branch; a null or empty path
                    // skips both writes.
                    BitmapImageViewTarget target = new BitmapImageViewTarget(holder.kidImage) {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            holder.kidImage.setImageBitmap(bitmap);
                            String filePath = DataUti.StoreKidPortrait(bitmap, mContext, individualData.imageUrl);
                            if (filePath != null && filePath.length() > 0) {
                                ContentValues tmpValues = new ContentValues();
                                tmpValues.put("local_profile", filePath);
                                mContext.getContentResolver().update(KidWatchDataContract.KidEntry.CONTENT_URI, tmpValues, "kid.server_id = ? AND user_id = ? ",
                                        new String[]{individualData.kid_id, KidsWatchApp.getInstance().getCurrentUserID()});
                                DataManager.getInstance().addLocalPortrait(individualData.kid_id, filePath);
                            }
                        }

                        @Override
                        public void onLoadStarted(Drawable placeholder) {
                            holder.kidImage.setImageDrawable(placeholder);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            holder.kidImage.setImageDrawable(errorDrawable);
                        }
                    };

                    // SIZE_ORIGINAL makes Glide deliver the full-size bitmap, so the stored copy
                    // is not scaled down to the view's size.
                    Glide.with(mContext).load(individualData.imageUrl).asBitmap().override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).placeholder(R.drawable.default_portrait).error(R.drawable.default_portrait).into(target);
                }catch(IllegalArgumentException e){
                    e.printStackTrace();
                }
            }
            else
                Glide.with(mContext).load(R.drawable.default_portrait).asBitmap().into(holder.kidImage);
        }
        else
        {
            // Local data: imageUrl is a file path, and a null or empty path shows the default
            // portrait.
            if(individualData.imageUrl != null && !individualData.imageUrl.isEmpty()) {
                Glide.with(mContext).load(new File(individualData.imageUrl)).asBitmap().placeholder(R.drawable.default_portrait).error(R.drawable.default_portrait).into(holder.kidImage);
            }
            else
                Glide.with(mContext).load(R.drawable.default_portrait).asBitmap().into(holder.kidImage);
        }

        // A tap in delete mode only leaves delete mode. Otherwise the tap makes this kid current
        // in preferences and DataManager, turns refreshing on and checks these cases in order. It
        // opens UpdateActivity if the kid needs an update and the current user is its admin. It
        // shows no_kid_location and requests the location if no location is known. It opens
        // MapActivity if the location has exactly two entries, and otherwise shows the same
        // message. An invalid current kid shows kid_not_found.
        holder.kidInfoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View kidInfoContainer) {
                if (isDelete) {
                    removeMarkDeleteStatus();
                } else {
                    // Both the index and the id come from this bind, and they are saved with
                    // separate edits.
                    prefs.edit().putInt("CURRENT_KID_INDEX", index).apply();
                    prefs.edit().putString("CURRENT_KID_ID", individualData.kid_id).apply();

                    //change current view kid id
                    DataManager.getInstance().setCurrentKidIndex(index);
                    ((KidListActivity)mContext).setRefreshing(true);

                    if(DataManager.getInstance().isCurrentKidValid()) {
                        //check is this kid need update
                        for(int i = 0; i < KidsWatchApp.getNeedUpdateDataList().size(); i ++) {
                            String adminId = DataManager.getInstance().getKidInformation(individualData.kid_id).admin;
                            Log.i(TAG, "adminId=" + adminId +",current uid="+ KidsWatchApp.getInstance().getCurrentUserID());
                            // The forced update needs both a matching kid id and an admin id equal
                            // to the current user id. The return skips the location checks and
                            // leaves refreshing on.
                            if (individualData.kid_id.equals(((UpdateDeviceBean) KidsWatchApp.getNeedUpdateDataList().get(i)).kid_id) &&  KidsWatchApp.getInstance().getCurrentUserID().equals(adminId)) {
                                Intent intent = new Intent(mContext, UpdateActivity.class);
                                // The list entry is cast to Parcelable, so UpdateDeviceBean has to
                                // implement it to travel as the NEED_FORCE_UPDATE extra.
                                intent.putExtra("NEED_FORCE_UPDATE", (Parcelable) KidsWatchApp.getNeedUpdateDataList().get(i));
                                mContext.startActivity(intent);
                                return;
                            }
                        }

                        if (DataManager.getInstance().getCurrentKidInfo().location == null) {
                            ((KidListActivity)mContext).setRefreshing(false);
                            CommonUtil.showMessage(mContext, mContext.getString(R.string.no_kid_location));
                            fetchCurrentLocation();
                            return;
                        }

                        // Only a location with exactly two entries opens the map; any other size
                        // is handled like a missing location, but the location request is sent
                        // first.
                        if(DataManager.getInstance().getCurrentKidInfo().location.size() == 2){
                            Intent intent = new Intent(mContext, MapActivity.class);
                            mContext.startActivity(intent);
                        }
                        else {
                            fetchCurrentLocation();
                            ((KidListActivity)mContext).setRefreshing(false);
                            CommonUtil.showMessage(mContext, mContext.getString(R.string.no_kid_location));
                        }
                    }
                    else{
                        ((KidListActivity)mContext).setRefreshing(false);
                        CommonUtil.showMessage(mContext, mContext.getString(R.string.kid_not_found));
                    }
                }


            }
        });

        holder.kidInfoContainer.setLongClickable(true);
        // Keeps at most one row marked. It clears every mark, marks this item, fades this row's
        // delete strip in over 300 ms and enters delete mode. notifyDataSetChanged rebinds all
        // rows so that the other strips hide. Returning true consumes the long press, so no click
        // follows it.
        holder.kidInfoContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                for (KidsListItem listItem : dataList) {
                    listItem.setMarkDelete(false);
                }
                individualData.setMarkDelete(true);
                holder.deleteKidContainer.setVisibility(View.VISIBLE);

                ObjectAnimator dobjec = ObjectAnimator.ofFloat(holder.deleteKidContainer, "alpha", 0f, 1f);
                dobjec.setDuration(300);
                dobjec.start();

                isDelete = true;

                notifyDataSetChanged();

                return true;
            }
        });

        // Opens a confirm dialog. Cancel only leaves delete mode, and delete sends the removal
        // request for this row's kid.
        holder.deleteKidContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog addKidDialog = new Dialog(mContext);
                addKidDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                addKidDialog.setContentView(R.layout.dialog_delete_kid);
                TextView delete = (TextView) addKidDialog.findViewById(R.id.delete);
                TextView cancel = (TextView) addKidDialog.findViewById(R.id.cancel);

                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addKidDialog.dismiss();
                        // Handles a list that has shrunk since this row was bound: the activity
                        // reloads its data and nothing is deleted.
                        if(dataList.size() == 0 || index >= dataList.size()) {
                            ((KidListActivity)mContext).refreshKidData();

                            Log.e(TAG, "error, there are exception when try to delete kid");
                            return;
                        }

                        ((KidListActivity)mContext).setRefreshing(true);
                        // The id is taken from the kid that was bound to this row.
                        final String kidId = individualData.getKidId();

                        DeleteKidRequestBody body = new DeleteKidRequestBody(
                                kidId,
                                KidsWatchApp.getInstance().getAccessToken()
                        );

                        // On success, the kid is removed from DataManager, delete mode ends and
                        // the activity reloads the kid data.
                        HttpClient.get().deleteIndividualKid(body, new HttpResponseCallback<BaseResponse>(mContext, KidsListAdapter.class.getSimpleName()) {
                            @Override
                            public void DoAfterSuccess(BaseResponse deleteKidResponse) {
                                DataManager.getInstance().rmData(mContext, kidId);
                                isDelete = false;

                                // refresh
                                ((KidListActivity)mContext).refreshKidData();
                            }

                            @Override
                            public void handleErrorResponseMessage(int errorCode, Response response) {
                                // Error code 6 shows kid_info_empty, 11 shows can_not_delete_kid,
                                // and other codes go to the base handler. Refreshing is turned off
                                // for every error.
                                if (errorCode == 6)
                                    CommonUtil.showMessage(mContext, mContext.getString(R.string.kid_info_empty));
                                else if (errorCode == 11)
                                    CommonUtil.showMessage(mContext, mContext.getString(R.string.can_not_delete_kid));
                                else
                                    super.handleErrorResponseMessage(errorCode, response);

                                ((KidListActivity)mContext).setRefreshing(false);
                            }

                            @Override
                            public void DoAfterFailure() {
                                ((KidListActivity)mContext).setRefreshing(false);
                            }
                        });

                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addKidDialog.dismiss();
                        removeMarkDeleteStatus();

                    }
                });

                addKidDialog.show();
        }});

        // Fetches the kid's full details from the server and passes them as extras to
        // AddNewKidActivity, with request set to check.
        holder.kidImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(mContext, AddNewKidActivity.class);
                intent.putExtra("request", "check");

                // The id comes from DataManager's kid list at this row's index, cast to kidItem.
                // This relies on that list holding the same kid at the same position as dataList.
                kidItem item = (kidItem) DataManager.getInstance().getKidsData().get(index);

                ((KidListActivity)mContext).setRefreshing(true);
                HttpClient.get().getIndividualKidInfo(item.kid_id, KidsWatchApp.getInstance().getAccessToken(), new HttpResponseCallback<GetIndividualKidInfoResponse>(mContext, KidsListAdapter.class.getSimpleName()) {
                    @Override
                    public void DoAfterSuccess(GetIndividualKidInfoResponse getIndividualKidInfoResponse) {
                        intent.putExtra("id", getIndividualKidInfoResponse.kid_id);
                        intent.putExtra("name", getIndividualKidInfoResponse.nickname);
                        intent.putExtra("gender", getIndividualKidInfoResponse.gender);
                        intent.putExtra("birthday", getIndividualKidInfoResponse.birthday);
                        intent.putExtra("height", getIndividualKidInfoResponse.height);
                        intent.putExtra("weight", getIndividualKidInfoResponse.weight);
                        // The admin extra is a boolean that is true when the kid's admin id equals
                        // the current user id.
                        intent.putExtra("admin", getIndividualKidInfoResponse.admin.equals(KidsWatchApp.getInstance().getCurrentUserID()));
                        intent.putExtra("watch_imei", getIndividualKidInfoResponse.watch_imei);
                        intent.putExtra("watch_number", getIndividualKidInfoResponse.watch_number);
                        Log.v(KidsListAdapter.class.getSimpleName(),"number: "+getIndividualKidInfoResponse.watch_number);
                        intent.putExtra("location_icon", getIndividualKidInfoResponse.location_icon);
                        intent.putExtra("relationship", getIndividualKidInfoResponse.relationship);
                        intent.putExtra("phoneNum", getIndividualKidInfoResponse.phone);
                        intent.putExtra("portrait", getIndividualKidInfoResponse.profile_url);
                        intent.putExtra("portrait_id", getIndividualKidInfoResponse.profile);
                        ((KidListActivity)mContext).setRefreshing(false);
                        // On API 21 and later, the portrait is a shared element named by
                        // transition_check_kid_info; older versions start the activity with no
                        // transition.
                        if(Build.VERSION.SDK_INT >= 21){
                            String transitionName = mContext.getString(R.string.transition_check_kid_info);
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((KidListActivity) mContext, holder.kidImage, transitionName);
                            ActivityCompat.startActivity((KidListActivity) mContext, intent, options.toBundle());
                        } else {

                            mContext.startActivity(intent);
                        }
                    }

                    @Override
                    public void DoAfterFailure() {
                        ((KidListActivity)mContext).setRefreshing(false);
                    }

                    @Override
                    public void handleErrorResponseMessage(int errorCode, Response response) {
                        ((KidListActivity)mContext).setRefreshing(false);
                        // Code 6 shows kid_not_exist; other codes go to the base handler after
                        // refreshing is turned off.
                        if (errorCode == 6)
                            CommonUtil.showMessage(mContext, mContext.getString(R.string.kid_not_exist));
                        else
                            super.handleErrorResponseMessage(errorCode, response);
                    }
                });
            }
        });

        //stop refresh after binding
        ((KidListActivity)mContext).setRefreshing(false);
    }

    @Override
    public int getItemCount() {
        // Counts dataList directly, so after updateData(null) the list shows no rows.
        return dataList.size();
    }
}
