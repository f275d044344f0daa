/*
 * Binds a list of FenceItem rows (name, address and an on/off switch) into a RecyclerView and
 * reports user actions on the app event bus instead of returning them. mMarkDelete holds the one
 * position whose delete panel is revealed. A long press sets it and rebinds every row. Tapping a
 * marked row clears the mark, while tapping any other row clears the mark and posts
 * SHOW_INDIVIDUAL_FENCE with its position. The switch flips the item's disabled flag in place and
 * posts SET_FENCE with false, and a confirmed delete removes the item and posts SET_FENCE with
 * true. getFenceData exposes the same list these handlers edit.
 */
package com.cyrero.kidswatch.ui.map;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.sync.BaseBusEvent;
import com.cyrero.kidswatch.type.FenceItem;

import java.util.ArrayList;
import java.util.List;

public class ElectronicFenceAdapter extends RecyclerView.Adapter<ElectronicFenceViewHolder> {
    /**
     * Backing list for the rows; the switch and delete handlers change it in place, and
     * getFenceData hands out this same instance.
     */
    List<FenceItem> data= new ArrayList<>();

    /**
     * Position of the single row showing its delete panel, or -1 for none; only one can show
     * because setting it is followed by a full rebind.
     */
    int mMarkDelete;
    Context context;
    public ElectronicFenceAdapter(Context context){
        this.context = context;
        mMarkDelete = -1;
    }
    @Override
    public ElectronicFenceViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.electronic_fence_item, null);
        ElectronicFenceViewHolder holder =  new ElectronicFenceViewHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ElectronicFenceViewHolder holder, final int position) {
        // Each rebind resets the panel, including on recycled holders; with mMarkDelete = 2, only
        // row 2 shows it and every other row hides it.
        holder.setDeleteStatus(mMarkDelete == position);
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on a row that already shows its panel only hides it and drops the mark; it
                // does not open the fence.
                if (holder.getDeleteStatus()) {
                    holder.setDeleteStatus(false);
                    mMarkDelete = -1;
                } else {
                    // When a different row is marked, the rebind hides that row's panel before
                    // this fence is opened.
                    if (mMarkDelete != -1) {
                        mMarkDelete = -1;
                        notifyDataSetChanged();
                    }
                    // The position captured at bind time is the payload, used as the index of the
                    // fence to show.
                    KidsWatchApp.getInstance().getEventBus().post(new BaseBusEvent(position, "SHOW_INDIVIDUAL_FENCE"));
                }
            }
        });
        holder.container.setLongClickable(true);
        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Marking first and then rebinding hides any previously revealed panel. The holder
                // is then set directly so this row's panel shows at once, and the button fades in
                // from alpha 0 to 1 over 300 ms.
                mMarkDelete = position;
                notifyDataSetChanged();
                holder.setDeleteStatus(true);
                ObjectAnimator animator = ObjectAnimator.ofFloat(holder.deleteButton, "alpha", 0, 1);
                animator.setDuration(300);
                animator.start();
                return true;
            }
        });
        holder.fenceName.setText(data.get(position).name);
        holder.fenceAddress.setText(data.get(position).addr);
        // The icon follows the disabled flag: disabled shows switch_off, enabled shows switch_on.
        if (data.get(position).disabled){
            holder.switchButton.setImageDrawable(context.getResources().getDrawable(R.drawable.switch_off));
        }else{
            holder.switchButton.setImageDrawable(context.getResources().getDrawable(R.drawable.switch_on));
        }
        holder.switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping the shared FenceItem directly means getFenceData already reflects the
                // change; the icon is updated here, so no rebind is needed.
                data.get(position).disabled = !data.get(position).disabled;
                if (data.get(position).disabled) {
                    holder.switchButton.setImageDrawable(context.getResources().getDrawable(R.drawable.switch_off));
                } else {
                    holder.switchButton.setImageDrawable(context.getResources().getDrawable(R.drawable.switch_on));
                }
                // The false payload marks a toggle; the delete path posts the same tag with true.
                KidsWatchApp.getInstance().getEventBus().post(new BaseBusEvent(false, "SET_FENCE"));
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A title-less confirmation dialog is built on every press, with delete and cancel
                // text views from dialog_delete_fence.
                final Dialog deleteFenceDialog = new Dialog(context);
                deleteFenceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                deleteFenceDialog.setContentView(R.layout.dialog_delete_fence);
                TextView deleteView = (TextView) deleteFenceDialog.findViewById(R.id.delete);
                TextView cancelView = (TextView) deleteFenceDialog.findViewById(R.id.cancel);
                deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the fence at the bound position and clears the mark before the
                        // bus post, so listeners see the shortened list.
                        data.remove(position);
                        mMarkDelete =-1;
                        KidsWatchApp.getInstance().getEventBus().post(new BaseBusEvent(true, "SET_FENCE"));
                        deleteFenceDialog.dismiss();
                    }
                });
                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteFenceDialog.dismiss();
                    }
                });
                deleteFenceDialog.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Stores a shallow copy, so later changes to the caller's list do not alter the rows; any
     * delete mark is dropped too.
     */
    public void updateData(List<FenceItem> data){
        mMarkDelete = -1;
        this.data = new ArrayList<>(data);
        notifyDataSetChanged();
    }
    public List<FenceItem> getFenceData(){
        return data;
    }
    /**
     * Returns true only when a delete panel was showing and has now been hidden, so a caller can
     * tell whether anything was cleared.
     */
    public boolean clearDeleteMark(){
        if (mMarkDelete == -1)
            return false;
        else {
            mMarkDelete = -1;
            notifyDataSetChanged();
            return true;
        }
    }
}
