/*
 * Lets a row's view holder react when it becomes the touched item and when that ends.
 */
package com.cyrero.kidswatch.ui.helper;

public interface ItemTouchHelperViewHolder {
    //当item被选择的时候,比如，改变背景的颜色，新增底部阴影等
    void onItemSelected();
    //当拖拽结束 就恢复Item的状态
    void onItemClear();
}
