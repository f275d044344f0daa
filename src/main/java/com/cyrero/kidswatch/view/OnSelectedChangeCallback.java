package com.cyrero.kidswatch.view;

/**
 * Callback when user select item
 */
public interface OnSelectedChangeCallback {
    /**
     * item is null when the series is replaced by an empty list.
     */
    public void onSelectedChange(StatisticsItem item);
}
