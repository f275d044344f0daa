/*
 * A single callback that receives the RecyclerView row whose drag should begin.
 */
package com.cyrero.kidswatch.ui.helper;

import android.support.v7.widget.RecyclerView;

public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
