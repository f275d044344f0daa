/*
 * Declares position-based callbacks for moving an item (returning a boolean result), dismissing
 * it, or clearing it.
 */
package com.cyrero.kidswatch.ui.helper;

public interface ItemTouchHelperAdapter {
    boolean onItemMove(int fromPosition, int toPosition);
    void onItemDismiss(int position);

    void onItemClear(int position);
}
