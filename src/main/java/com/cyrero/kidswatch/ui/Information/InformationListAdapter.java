/*
 * Backs a RecyclerView of information items for one kid. It fetches pages from the server, merges
 * them into mDataset while dropping items already shown, and binds each row with open and delete
 * handling. getInformationList either appends an older page after mPageLastId or puts a refresh at
 * the top, and reports the outcome through OnRefreshInformationListener. Deleting runs as a chain:
 * when each delete request succeeds or fails, the next item still marked for deletion is sent.
 * Opening an item sends a read request, and its row is redrawn once the server accepts it.
 */
package com.cyrero.kidswatch.ui.Information;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.Logger.CommonFunction;
import com.cyrero.kidswatch.common.Logger.Logger;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.HttpResponseCallback;
import com.cyrero.kidswatch.httpservice.RequestBody.DeleteInformationRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.SetInformationReadRequestBody;
import com.cyrero.kidswatch.httpservice.ResponseBody.BaseResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetInformationListResponse;
import com.cyrero.kidswatch.ui.Dialog.PromptDialog;

import java.util.ArrayList;

import retrofit.client.Response;

public class InformationListAdapter extends RecyclerView.Adapter<InformationItemViewHolder> {
    public static final String TAG = "Information";
    /**
     * Paging cursors taken from server replies; an empty string means none is known yet. Only
     * mPageLastId is sent back to the server, as the after id of a next-page request.
     */
    private String mPageFirstId ;
    private String mPageLastId ;
    private String mKidId;
    /**
     * Rows in display order. Positions given to the view holders, setInformationUnread and
     * deleteInformation(int) all index into this list.
     */
    private ArrayList<InformationItem> mDataset;
    private OnItemClickedListener mListener;
    private Context mRootContext;
    /**
     * Optional. After a failed delete it gets updateDeleteBtn(true), and once no marked items are
     * left it is sent back if its fragment back stack has an entry.
     */
    private InformationActivity mInformationActivity;
    private Logger mLogger = Logger.getInstance();

    private OnRefreshInformationListener mRefreshListener;

    public void setParentActivity(InformationActivity activity){
        mInformationActivity = activity;
    }

    public void setRefreshListener(OnRefreshInformationListener listener){
        mRefreshListener = listener;
    }

    /**
     * Both cursors start empty, so the first getInformationList call sends no after id, whichever
     * direction it asks for.
     */
    public InformationListAdapter(final Context context, String kidId) {
        mRootContext = context;
        mPageFirstId = "";
        mPageLastId = "";
        mDataset = new ArrayList<>();
        mKidId = kidId;
        mLogger.setTag(TAG);
        mLogger.setDebug(true);
    }

    @Override
    public InformationItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.information_list_item, null);
        return new InformationItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final InformationItemViewHolder holder, final int position) {

        // An out-of-range position is only logged, and the holder keeps whatever it showed before.
        if(position >= 0 && position < mDataset.size()) {
            InformationItem item = mDataset.get(position);
            holder.setData(item);

            Log.v(TAG,"bind item "+ item.getInformationId());

            holder.mItemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A visible delete button means the row is in delete mode, so this tap leaves
                    // that mode and unmarks the item instead of opening it.
                    if (holder.mDelete.getVisibility() == View.VISIBLE) {
                        holder.mDelete.setVisibility(View.GONE);
                        holder.mSpace.setVisibility(View.VISIBLE);

                        holder.getData().setMarkDelete(false);

                        ObjectAnimator mThumbAnimator = ObjectAnimator.ofFloat(holder
                                .mDelete, "alpha", 0, 1);
                        mThumbAnimator.setDuration(300L);
                        mThumbAnimator.start();
                    } else {
                        if (mListener != null) { // if not in deleting mode
                            mListener.onItemClicked(mDataset.get(position), position);
                            // Opening also sends the read request, but the unread indicator is
                            // hidden at once rather than after the server replies.
                            setInformationUnread(position);
                            holder.mIndicator.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });

            holder.setOnClickDeleteListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    PromptDialog.getInstance(mRootContext).showDeleteDialog(mRootContext.getString(R.string.delete_message),
                            mRootContext.getString(R.string.delete_message_confirm), new PromptDialog.OnBtnClickedCallback() {
                                @Override
                                public void onBtnClicked(int btn) {
                                    // Button 0 deletes only this holder's item; deleteInformation
                                    // then carries on with any other items still marked.
                                    if(btn == 0) { // click delete btn
                                         deleteInformation(holder.getData());

                                    } else if(btn == 1){ // click cancel btn
                                        // remove the delete marker of all items
                                        clearDeleteMarker();
                                    }
                                }
                            });
                }
            });

        } else {
            mLogger.e( CommonFunction._LINE_() +"invalid position, "+position );
            Log.e("TAG","invalid position, "+position);
        }
    }

    /**
     * remove all delete marker
     * @return true:  have some item marked delete
     *         false:  no item marked delete
     */
    public boolean clearDeleteMarker(){
        boolean markExist = false;

        for (InformationItem item :mDataset){
            if(item.isMarkDelete()) {
                markExist = true;
                item.setMarkDelete(false);
            }
        }

        // The list is redrawn only when a mark was really cleared, so a call with nothing marked
        // rebinds no rows.
        if(markExist) notifyDataSetChanged();

        return markExist;
    }

    @Override
    public int getItemCount() {
        if(mDataset != null) {
            return mDataset.size();
        } else {
            return 0;
        }
    }

    public interface OnItemClickedListener {
        void onItemClicked(InformationItem item, int position);
    }

    public void getInformationList(final boolean bNext){

        String beforeId = "";
        String afterId = "";

        // A next-page request sends mPageLastId as the after id; a refresh sends both ids empty.
        if(bNext){
            afterId = mPageLastId;
        } else {
            beforeId = "";
        }

        Log.v(TAG,"getInformationList, lastId "+afterId+", firstId ");



        HttpClient.get().getInformationList(mKidId, beforeId, afterId,
                KidsWatchApp.getInstance().getAccessToken(), new HttpResponseCallback<GetInformationListResponse>(mRootContext,
                        InformationListAdapter.class.getSimpleName()) {
            @Override
            public void DoAfterSuccess(GetInformationListResponse response) {
                // The listener hears success before the body is checked, so an empty reply still
                // ends the refresh as successful and leaves both cursors unchanged.
                if(mRefreshListener != null)
                    mRefreshListener.onRefreshEnd(true);

                if(response.informs == null || response.informs.isEmpty()){
                    Log.e(TAG,"server return empty response or null information item");
                    mLogger.e(CommonFunction._LINE_()+"server return empty response or null information item");
                    return;
                }
                ArrayList<InformationItem> dataset = new ArrayList<>();
                for (GetInformationListResponse.InformationResponseItem it : response.informs){

                    InformationItem item = new InformationItem(it.inform_id,it.title,it.text,it.time
                                                            ,it.unread, it.kid);

                    // Items that InformationItem reports as invalid are dropped before the
                    // duplicate check.
                    if(item.isInvalid()) continue;   // skip this item

                    boolean addItem = true;
                    // search in current list
                    for (InformationItem raw : mDataset){
                        if (raw.equals(item)){
                            // same item, drop it
                            Log.v(TAG,CommonFunction._LINE_()+"Drop duplicate item : " + item);
                            addItem = false;
                            break;
                        }
                    }

                    if(addItem) {
                        dataset.add(item);
                        Log.v(TAG,"Add item :" + item);
                    }

                }

                // Loading on keeps the first cursor once it is set and moves the last cursor
                // forward; a refresh does the reverse. Example: after a refresh sets first F1 and
                // last L1, a next page that replies F2 and L2 leaves first at F1 and moves last to
                // L2.
                if(bNext) {
                    if(mPageFirstId.isEmpty() && !response.page_first_id.isEmpty() )
                        mPageFirstId = response.page_first_id;
                    if(!response.page_last_id.isEmpty())
                        mPageLastId   = response.page_last_id;

                    mDataset.addAll(dataset);

                } else {
                    if(!response.page_first_id.isEmpty() )
                        mPageFirstId = response.page_first_id;
                    if(mPageLastId.isEmpty() && !response.page_last_id.isEmpty())
                        mPageLastId   = response.page_last_id;

                    // Refresh results go to the top: with three rows shown and two new items, the
                    // new ones take indexes 0 and 1 and the old rows move to 2 to 4.
                    mDataset.addAll(0, dataset);
                }

                // dataset is a local scratch list. addAll has already copied its references into
                // mDataset, so clearing it leaves the shown rows untouched.
                dataset.clear();

                notifyDataSetChanged();
            }

            @Override
            public void handleErrorResponseMessage(int errorCode, Response response) {
                super.handleErrorResponseMessage(errorCode, response);
                Log.e(TAG, CommonFunction._LINE_()+"getInformationList fail:" + "messageId = " + errorCode
                        + "ResponseReason = " + response.getReason());
                // Both error paths end the refresh with false, so the listener is told the load is
                // over whatever went wrong.
                if(mRefreshListener != null)
                    mRefreshListener.onRefreshEnd(false);
            }

            @Override
            public void DoAfterFailure() {
                Log.e(TAG, CommonFunction._LINE_()+"getInformationList fail");
                if(mRefreshListener != null)
                    mRefreshListener.onRefreshEnd(false);
            }
        });
    }

    public void deleteInformation(int position){
        // position must be a current index into mDataset, since ArrayList.get throws otherwise.
        InformationItem item =  mDataset.get(position);
        deleteInformation(item);
    }

    public void deleteInformation(final InformationItem item){
        Log.w(TAG,"send request to delete item "+item.getInformationId());

        DeleteInformationRequestBody body = new DeleteInformationRequestBody(item.getInformationId(), KidsWatchApp.getInstance().getAccessToken());
        HttpClient.get().deleteInformation(body, new HttpResponseCallback<BaseResponse>(mRootContext, InformationListAdapter.class.getSimpleName()) {
            @Override
            public void DoAfterSuccess(BaseResponse response) {
                if(mDataset == null ) {
                    mLogger.e(CommonFunction._LINE_()+"mDataset is null, may be activity is exit");
                    Log.e(TAG, "mDataset is null, may be activity is exit");
                    return ;
                }
                // Removal uses InformationItem.equals, so it takes out the first row equal to the
                // deleted item.
                mDataset.remove(item);

                notifyDataSetChanged();

                Log.v(TAG,"delete item \"" + item.getInformationId()+"\" successfully");

                // Chain step: the next marked item is sent and this callback returns, so the
                // back-stack step below runs only after the last marked item has been handled.
                for(InformationItem it : mDataset){
                    if(it.isMarkDelete()) { // there is still other item have deleting mark.
                        deleteInformation(it);// then delete it
                        return;
                    }
                }

                if(mInformationActivity != null
                        && mInformationActivity.getSupportFragmentManager().getBackStackEntryCount() > 0){
                    mInformationActivity.onBackPressed();
                }
            }

            @Override
            public void DoAfterFailure() {
                mLogger.e(TAG, CommonFunction._LINE_()+"deleteInformation server return failure.");
                // The failed item is not sent again at once: the user may try again.
                item.setMarkDelete(false);
                notifyDataSetChanged();
                if (mInformationActivity != null) {
                    mInformationActivity.updateDeleteBtn(true);
                }
                if(mDataset == null ) {
                    Log.e(TAG, "mDataset in empty, may be activity is exit");
                    mLogger.e(CommonFunction._LINE_()+"mDataset in empty, may be activity is exit");
                    return ;
                }
                // On failure the chain also moves on to the next item still marked.
                for(InformationItem it : mDataset){
                    if(it.isMarkDelete()) { // there is still other item have deleting mark.
                        deleteInformation(it);// then delete it
                        return;
                    }
                }
            }
        });
    }

    public void setInformationUnread(final int position){
        // Sends a read flag of true for the item. It returns early for a position outside the list
        // or for an item whose unread flag is already false.
        if(position < 0 || position >= mDataset.size()) return;

        final InformationItem item =  mDataset.get(position);
        if(!item.getUnread()) {
            return;
        }

        SetInformationReadRequestBody body = new SetInformationReadRequestBody(item.getInformationId(), true, KidsWatchApp.getInstance().getAccessToken());
        HttpClient.get().setInformationRead(body, new HttpResponseCallback<BaseResponse>(mRootContext, InformationListAdapter.class.getSimpleName()) {
            @Override
            public void DoAfterSuccess(BaseResponse response) {
                item.setUnread(false);
                // The row is looked up again by equality because the list may have shifted while
                // the request was pending; if the item was removed meanwhile, nothing is redrawn.
                int index = mDataset.indexOf(item);
                if (index >= 0) notifyItemChanged(index);
            }

            @Override
            public void DoAfterFailure() {
                mLogger.e(TAG, CommonFunction._LINE_()+"setInformationRead failure.");

            }
        });

    }

    public void setOnItemClickedListener( OnItemClickedListener listener) {
        mListener = listener;
    }

    /**
     * Called with true when a list reply arrives, even an empty one, and with false on an error
     * response or a failure.
     */
    public interface OnRefreshInformationListener{
        void onRefreshEnd(boolean result);
    }
}
