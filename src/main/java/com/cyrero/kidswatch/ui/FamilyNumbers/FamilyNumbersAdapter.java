/*
 * Feeds a RecyclerView of a kid's family phone numbers. Row 0 shows the emergency number, each
 * following row shows one entry read from FamilyNumbersManager for DataManager's current kid, and
 * the last row is a footer. A row position maps to a manager index by subtracting HEADER_COUNT.
 * Every delete, admin transfer, save and move goes to the manager with that index and refreshes
 * rows in its success callback. checkAdmin decides whether the user is admin, which gates edit
 * icons, long-press dragging and clicks, so it has to run after the numbers are loaded; drags are
 * tracked in mDragPosition and mDropPosition from the long press through onItemMove to
 * onItemClear.
 */
package com.cyrero.kidswatch.ui.FamilyNumbers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.dataservice.DataManagerCallback;
import com.cyrero.kidswatch.ui.Dialog.PromptDialog;
import com.cyrero.kidswatch.ui.KidInfo.QRCodeActivity;
import com.cyrero.kidswatch.ui.helper.ItemTouchHelperAdapter;
import com.cyrero.kidswatch.ui.helper.OnStartDragListener;

/**
 * Serves as the click listener for its item holders, the button callback for the delete dialog and
 * the adapter side of the drag helper.
 */
public class FamilyNumbersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements FamilyNumbersItemViewHolder.OnClickedFamilyItemListener, PromptDialog.OnBtnClickedCallback, ItemTouchHelperAdapter {
    private Context mRootContext;
    private final OnStartDragListener mDragStartListener;
    /**
     * Only stored and returned here; every lookup in this class uses DataManager's current kid id
     * instead.
     */
    private String mKidId = "";
    private OnClickedFamilyAdapterListener mListener;
    /**
     * Set by checkAdmin; gates the edit and invite icons, dragging, and clicks on other members'
     * rows.
     */
    private boolean mIsAdmin = false;
    /**
     * Both this and mIsAdmin must be true before the emergency row shows its edit icon or reacts
     * to clicks.
     */
    private boolean mPermitEditEmergency = true;
    /**
     * Row waiting for the delete dialog's answer, or -1 when no delete is pending.
     */
    private int mSelectedPosition = -1;
    /**
     * One emergency row sits before the numbers and one footer after them, so position minus
     * HEADER_COUNT gives the manager index.
     */
    private static final int HEADER_COUNT = 1;
    private static final int FOOTER_COUNT = 1;
    private static final int NORMAL_TYPE = 0;
    private static final int EMERGENCY_TYPE = 1;
    private static final int FOOTER_TYPE = 2;

    /**
     * Where the current drag started and where it last hovered; both are -1 outside a drag and are
     * reset in onItemClear.
     */
    private int mDragPosition = -1;
    private int mDropPosition = -1;
    private String mEmergencyNumber = "";

    public FamilyNumbersAdapter(Context context, OnStartDragListener dragStartListener) {
        mRootContext = context;
        mDragStartListener = dragStartListener;
    }

    public void setEditEmergencyPermission(boolean hasPermission) {
        mPermitEditEmergency = hasPermission;
    }

    public String getEmergencyNumber() {
        return mEmergencyNumber;
    }

    /**
     * Rebinds only row 0, where the emergency number is shown.
     */
    public void setEmergencyNumber(String emergencyNumber) {
        mEmergencyNumber = emergencyNumber;
        notifyItemChanged(0);
    }

    /**
     * Counts the numbers of DataManager's current kid, not of mKidId.
     */
    private int getFamilyNumberCount() {
        return FamilyNumbersManager.getInstance().getFamilyNumberCount(DataManager.getInstance().getCurrentKidId());
    }

    /**
     * The member in the first number row (position HEADER_COUNT) is the admin, so the user is
     * admin only when that member's user id matches the current user's; with no numbers, getItem
     * returns null and the user is not admin.
     */
    public void checkAdmin(){
        FamilyNumbersItem item = getItem(HEADER_COUNT);
        if (item != null && item.getUserId().equals(KidsWatchApp.getInstance().getCurrentUserID())){
            mIsAdmin = true;
        }
        else {
            mIsAdmin = false;
        }
    }

    public boolean allowEmergencyEdit() {
        return mIsAdmin && mPermitEditEmergency;
    }

    public void setKidId(String kidId) {
        mKidId = kidId;
    }

    public String getKidId() {
        return mKidId;
    }

    /**
     * Returns null for the emergency row, the footer and any out-of-range position; e.g. position
     * 1 reads manager index 0.
     */
    public FamilyNumbersItem getItem(int position) {
        if (!isFamilyNumberItem(position))
            return null;
        return FamilyNumbersManager.getInstance().getFamilyNumberItem(DataManager.getInstance().getCurrentKidId(), position - HEADER_COUNT);
    }

    public void setListener(OnClickedFamilyAdapterListener listener) {
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        RecyclerView.ViewHolder holder = null;
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (type == NORMAL_TYPE) {
            view = inflater.inflate(R.layout.family_numbers_item, parent, false);
            FamilyNumbersItemViewHolder familyHolder = new FamilyNumbersItemViewHolder(view);
            familyHolder.setmListener(this);
            holder = familyHolder;
        }
        else if (type == FOOTER_TYPE) {
            view = inflater.inflate(R.layout.footer_item, parent, false);
            FooterViewHolder footerHolder = new FooterViewHolder(view);
            holder = footerHolder;
        }
        else if (type == EMERGENCY_TYPE) {
            view = inflater.inflate(R.layout.emergency_item, parent, false);
            EmergencyViewHolder emergencyHolder = new EmergencyViewHolder(view);
            // The edit icon's visibility is set when the holder is created and again on each bind.
            emergencyHolder.mIvEditable.setVisibility(allowEmergencyEdit() ? View.VISIBLE : View.INVISIBLE);
            holder = emergencyHolder;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder_calc, int position) {
        // The footer and any position past the numbers have nothing to bind.
        if (position >= getFamilyNumberCount() + HEADER_COUNT) {
            return;
        }

        // Row 0 holds the emergency number; its click handler checks allowEmergencyEdit again when
        // clicked, since the permission can change after binding.
        if (position < HEADER_COUNT && position >= 0) {
            EmergencyViewHolder holder = (EmergencyViewHolder)holder_calc;
            holder.mNumber.setText(mEmergencyNumber);
            holder.mIvEditable.setVisibility(allowEmergencyEdit() ? View.VISIBLE : View.INVISIBLE);
            holder.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!allowEmergencyEdit())
                        return;
                    // Posts event code 5 on the app's event bus for whoever edits the emergency
                    // number.
                    KidsWatchApp.getInstance().getEventBus().post(new FamilyBusEvent(0, null, 5));
                }
            });
            return;
        }

        final FamilyNumbersItemViewHolder holder = (FamilyNumbersItemViewHolder)holder_calc;
        String format = mRootContext.getResources().getString(R.string.family_identity_format);
        FamilyNumbersItem item = getItem(position);

        // The shown index works out to position itself, e.g. the first number at position 1 shows
        // 1.
        holder.mIdentity.setText(String.format(format, position - HEADER_COUNT + HEADER_COUNT, item.getIdentity()));
        holder.mName.setText(item.getName());
        holder.mNumber.setText(item.getNumber());

        // The action text chosen by the branches below is applied once at the end; the edit icon
        // starts hidden, and only an empty slot can show it.
        String actionText = "";
        holder.mIvEditable.setVisibility(View.INVISIBLE);
        // The admin row gets a grey label, can never be dragged, and shows the key icon whenever
        // key_count is nonzero.
        if (item.getType() == FamilyNumbersItem.TYPE_ADMIN) {
            actionText = mRootContext.getResources().getString(R.string.administrator);
            holder.mAction.setTextColor(ContextCompat.getColor(mRootContext, R.color.common_text_color_grey));
            holder.itemView.setLongClickable(false);
            holder.itemView.setOnLongClickListener(null);
            holder.mKey.setVisibility(mRootContext.getResources().getInteger(R.integer.key_count) != 0 ? View.VISIBLE : View.GONE);
            holder.mAction.setVisibility(View.VISIBLE);
            holder.mAction.setText(actionText);
            holder.mIvInvite.setVisibility(View.INVISIBLE);
        } else {
            // An empty slot shows its invite and edit icons to admins only.
            if (item.getType() == FamilyNumbersItem.TYPE_EMPTY) {
                actionText = mRootContext.getResources().getString(R.string.invite_member);
                holder.mAction.setTextColor(ContextCompat.getColor(mRootContext, R.color.blue_two));
                holder.mAction.setVisibility(View.GONE);
                holder.mIvEditable.setVisibility(mIsAdmin ? View.VISIBLE : View.INVISIBLE);
                holder.mIvInvite.setVisibility(mIsAdmin ? View.VISIBLE : View.INVISIBLE);
                holder.mKey.setVisibility(View.GONE);
            } else {
                actionText = mRootContext.getResources().getString(R.string.delete);
                holder.mAction.setTextColor(ContextCompat.getColor(mRootContext, R.color.blue_two));
                holder.mIvInvite.setVisibility(mIsAdmin ? View.VISIBLE : View.INVISIBLE);
                holder.mAction.setVisibility(View.GONE);
                // Among member rows, the key icon marks positions 1 to key_count, e.g. with
                // key_count 2 only positions 1 and 2 get it.
                if (position - HEADER_COUNT < mRootContext.getResources().getInteger(R.integer.key_count)) {
                    holder.mKey.setVisibility(View.VISIBLE);
                } else {
                    holder.mKey.setVisibility(View.GONE);
                }
            }

            // Only admins can long-press non-admin rows to drag them; the listener is cleared
            // otherwise, because a recycled holder may still carry one from an earlier bind.
            if (mIsAdmin) {
                holder.itemView.setLongClickable(true);
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Start dragging this item on long press
                        mDragStartListener.onStartDrag(holder);
                        // Remember where the drag began, used when the drag ends
                        mDragPosition = holder.getAdapterPosition();
                        return false;
                    }
                });
            } else {
                holder.itemView.setLongClickable(false);
                holder.itemView.setOnLongClickListener(null);
            }
        }

        holder.mAction.setText(actionText);
    }

    @Override
    public int getItemCount() {
        // E.g. 3 numbers give 5 rows: emergency at 0, numbers at 1 to 3, footer at 4.
        return getFamilyNumberCount() + HEADER_COUNT + FOOTER_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return EMERGENCY_TYPE;
        // The last position is the footer; every position between it and row 0 is a number row.
        return (position >= getItemCount() - FOOTER_COUNT) ? FOOTER_TYPE : NORMAL_TYPE;
    }

    private boolean isFamilyNumberItem(int position) {
        return position >= HEADER_COUNT && position < getFamilyNumberCount() + HEADER_COUNT;
    }

    @Override
    public void onClicked(RecyclerView.ViewHolder holder, View view){
        // The action text and invite icon start the invite or delete flow, while a click on the
        // row layout goes to mListener; the emergency row and footer are ignored.
        final int position = holder.getAdapterPosition();

        if (!isFamilyNumberItem(position))
            return;

        final FamilyNumbersItem item = getItem(position);

        if (item == null)
            return;

        if (view.getId() == R.id.family_member_action_tv || view.getId() == R.id.iv_action_invite){
            // An empty slot opens the QR code screen; the kid's id and nickname are added only
            // when the id is not empty.
            if (item.getType() == FamilyNumbersItem.TYPE_EMPTY) {
                Intent intent = new Intent(mRootContext, QRCodeActivity.class);
                String kid_id = DataManager.getInstance().getCurrentKidInfo().kid_id;
                String nickname = DataManager.getInstance().getCurrentKidInfo().nickname;
                if(!kid_id.isEmpty()) {
                    intent.putExtra("kidId", kid_id);
                    intent.putExtra("kidName", nickname);
                }
                mRootContext.startActivity(intent);
            } else {
                if (item.getType() == FamilyNumbersItem.TYPE_NORMAL) {
                    // Remembered until the dialog answers through onBtnClicked.
                    mSelectedPosition = position;
                    PromptDialog.getInstance(mRootContext).showDeleteDialog(mRootContext.getString(R.string.delete_title), mRootContext.getString(R.string.delete_description), this);
                }
            }
        }
        else if (view.getId() == R.id.family_number_item_layout) {
            // Admins may open any number row; other users may open only their own member entry.
            if (!mIsAdmin && !(item.getType() == FamilyNumbersItem.TYPE_NORMAL && item.getUserId().equals(KidsWatchApp.getInstance().getCurrentUserID())))
                return;

            if (mListener != null)
                mListener.onClicked(item, position, mIsAdmin);
        }
    }

    // 0: delete confirmed, 1: cancelled
    @Override
    public void onBtnClicked(int which){
        if (which == 0){
            // Deletes the remembered row with blEdit false, so no bus event follows.
            deleteFamilyNumber(mSelectedPosition, false);
        }
        else if (which == 1) {
            mSelectedPosition = -1;
        }
    }

    /**
     * Only member entries can be deleted. On success the row at the same position is rebound, not
     * removed, and when blEdit is true event code 2 is posted on the bus.
     */
    public void deleteFamilyNumber(final int position, final boolean blEdit)
    {
        FamilyNumbersItem item = getItem(position);

        if (item.getType() != FamilyNumbersItem.TYPE_NORMAL)
            return;

        FamilyNumbersManager.getInstance().deleteFamilyNumberItem(DataManager.getInstance().getCurrentKidId(), position - HEADER_COUNT, FamilyNumbersAdapter.class.getSimpleName(), new DataManagerCallback() {
            @Override
            public void doSuccess() {
                notifyItemChanged(position);
                if (blEdit)
                    KidsWatchApp.getInstance().getEventBus().post(new FamilyBusEvent(0, null, 2));
            }

            @Override
            public boolean doFail() {
                return false;
            }
        });
    }

    public void transferFamilyNumber(final int position)
    {
        // Hands the admin role to the entry at position. On success, admin status is worked out
        // again before a full rebind, because the first row and every row's icons may change; then
        // event code 2 is posted.
        FamilyNumbersManager.getInstance().transferAdmin(DataManager.getInstance().getCurrentKidId(), position - HEADER_COUNT, FamilyNumbersAdapter.class.getSimpleName(), new DataManagerCallback() {
            @Override
            public void doSuccess() {
                checkAdmin();
                notifyDataSetChanged();
                KidsWatchApp.getInstance().getEventBus().post(new FamilyBusEvent(0, null, 2));
            }

            @Override
            public boolean doFail() {
                return false;
            }
        });
    }

    public void setFamilyNumber(final int position, FamilyNumbersItem item){
        // Admins save through updateFamilyNumbers and other users through setFamilyNumber; on
        // success, both paths show a saved message, rebind the row and post event code 2.
        if (mIsAdmin) {
            FamilyNumbersManager.getInstance().updateFamilyNumbers(DataManager.getInstance().getCurrentKidId(), position - HEADER_COUNT, item, FamilyNumbersAdapter.class.getSimpleName(), new DataManagerCallback() {
                @Override
                public void doSuccess() {
                    CommonUtil.showMessage(mRootContext, mRootContext.getString(R.string.save_success));
                    notifyItemChanged(position);
                    KidsWatchApp.getInstance().getEventBus().post(new FamilyBusEvent(0, null, 2));
                }

                @Override
                public boolean doFail() {
                    return false;
                }
            });
            return;
        }

        FamilyNumbersManager.getInstance().setFamilyNumber(DataManager.getInstance().getCurrentKidId(), position - HEADER_COUNT, item, FamilyNumbersAdapter.class.getSimpleName(), new DataManagerCallback() {
            @Override
            public void doSuccess() {
                CommonUtil.showMessage(mRootContext, mRootContext.getString(R.string.save_success));
                notifyItemChanged(position);
                KidsWatchApp.getInstance().getEventBus().post(new FamilyBusEvent(0, null, 2));
            }

            @Override
            public boolean doFail() {
                return false;
            }
        });
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // The row shifts on screen only when the target is a number row whose item type is not 0,
        // the value TYPE_ADMIN holds. mDropPosition is updated on every call so onItemClear sees
        // the last target.
        if (isFamilyNumberItem(toPosition) && getItem(toPosition).getType() != NORMAL_TYPE) {
            notifyItemMoved(fromPosition, toPosition);
        }
        mDropPosition = toPosition;

        return true;
    }

    /**
     * Swiping a row away does nothing.
     */
    @Override
    public void onItemDismiss(int position) {

    }

    @Override
    public void onItemClear(int position) {
        // The drag's positions are taken and cleared at once, so the next drag starts afresh.
        final int dragPosition = mDragPosition, dropPosition = mDropPosition;
        mDragPosition = -1;
        mDropPosition = -1;

        // A drop outside the number rows, or on an item of type 0, rebinds everything so any shift
        // shown during the drag is undone.
        if (!isFamilyNumberItem(dropPosition)) {
            notifyDataSetChanged();
            return;
        }

        if (getItem(dropPosition).getType() == NORMAL_TYPE) {
            notifyDataSetChanged();
            return;
        }


        // A real move is shown at once and then saved; success and failure both rebind everything
        // from the manager, so the list matches its stored order.
        if (dropPosition != dragPosition) {
            notifyItemMoved(dragPosition, dropPosition);
            FamilyNumbersManager.getInstance().moveFamilyNumber(DataManager.getInstance().getCurrentKidId(), dragPosition - HEADER_COUNT, dropPosition - HEADER_COUNT, FamilyNumbersAdapter.class.getSimpleName(), new DataManagerCallback() {
                @Override
                public void doSuccess() {
                    notifyDataSetChanged();
                }

                @Override
                public boolean doFail() {
                    notifyDataSetChanged();
                    return false;
                }
            });
        }
    }

    /**
     * Holder for the single footer row; nothing in this adapter binds its text.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {
        public TextView mText;

        public FooterViewHolder(View view) {
            super(view);
            mText = (TextView) view.findViewById(R.id.footer_item_text);
        }
    }

    /**
     * Holder for the emergency row at position 0.
     */
    public class EmergencyViewHolder extends RecyclerView.ViewHolder {
        public TextView mNumber;
        public LinearLayout mLayout;
        public ImageView mIvEditable;

        public EmergencyViewHolder(View view) {
            super(view);
            mNumber = (TextView) view.findViewById(R.id.emergency_item_number);
            mLayout = (LinearLayout) view.findViewById(R.id.emergency_item_layout);
            mIvEditable = (ImageView) view.findViewById(R.id.iv_editable);
        }
    }

    /**
     * Receives clicks on number rows that pass the check in onClicked, together with the row
     * position and whether the user is admin.
     */
    public interface OnClickedFamilyAdapterListener {
        void onClicked(FamilyNumbersItem item, int position, boolean isAdmin);
    }
}
