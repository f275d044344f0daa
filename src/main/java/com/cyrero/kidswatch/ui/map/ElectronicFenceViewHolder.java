/*
 * Holds one fence row's views and tracks whether its delete panel is currently revealed, which the
 * adapter reads when handling taps.
 */
package com.cyrero.kidswatch.ui.map;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.kidswatch.R;

public class ElectronicFenceViewHolder extends RecyclerView.ViewHolder {
    ImageView switchButton;
    TextView deleteButton;
    View deleteContainer;
    View container;
    TextView fenceName;
    TextView fenceAddress;
    /**
     * Kept in step with the visibility of deleteContainer by setDeleteStatus.
     */
    boolean isDeleteStatus;
    public ElectronicFenceViewHolder(View itemView) {
        super(itemView);
        switchButton = (ImageView) itemView.findViewById(R.id.electronic_fence_switch);
        deleteButton = (TextView) itemView.findViewById(R.id.delete_fence);
        deleteContainer = itemView.findViewById(R.id.fence_delete_container);
        container = itemView.findViewById(R.id.fence_item_container);
        fenceName  = (TextView) itemView.findViewById(R.id.fence_name);
        fenceAddress = (TextView) itemView.findViewById(R.id.fence_address);
        isDeleteStatus = false;
    }
    /**
     * Uses GONE rather than INVISIBLE, so a hidden panel takes no layout space; the flag is set in
     * the same call so getDeleteStatus matches what is on screen.
     */
    public void setDeleteStatus(boolean markDelete) {
        if (markDelete){
            deleteContainer.setVisibility(View.VISIBLE);
        }else {
            deleteContainer.setVisibility(View.GONE);
        }
        isDeleteStatus = markDelete;
    }
    public boolean getDeleteStatus() {
        return isDeleteStatus;
    }

}
