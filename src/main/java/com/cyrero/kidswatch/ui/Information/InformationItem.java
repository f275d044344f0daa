/*
 * Models one information message for the list: id, title, text, formatted time, unread flag, kid
 * id and a delete marker set by a long press in the list. The time is turned into a display string
 * once, when the item is built, and that string also takes part in equality. isInvalid checks that
 * the time, message and id are all non-empty.
 */
package com.cyrero.kidswatch.ui.Information;

import com.cyrero.kidswatch.common.Logger.CommonFunction;
import com.cyrero.kidswatch.common.Logger.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class InformationItem {
    private static final String TAG         = "InformationItem";
    private Logger mLogger                  = Logger.getInstance();

    private String          mId;
    private String          mTitle;
    private String          mMessage;
    private String          mTime;
    private boolean         mUnread;
    private String          mKidId;
    private boolean         mMarkDelete;

    public InformationItem(String informationId, String title, String message, long time, boolean unread, String kidId) {

        mId  = informationId;
        mTitle = title;
        mMessage = message;
        Calendar calendar = new GregorianCalendar();
        // The time argument is in seconds and is scaled to milliseconds; 90 becomes 90000, which
        // is 90 seconds after the epoch.
        calendar.setTimeInMillis(time * 1000L);

        // Formatted day first, to whole seconds, using the device's default time zone and locale.
        mTime = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(calendar.getTime());

        mUnread = unread;
        mKidId = kidId;
        mMarkDelete = false;

        mLogger.setTag(TAG);
    }

    @Override
    public boolean equals(Object obj) {
        if ( obj == null )
            return false;

        if ( !(obj instanceof InformationItem) )
            return false;

        InformationItem item= (InformationItem)obj;
        // Two items are equal when their ids match or when their formatted times match, even if
        // the ids differ. For example, two items with different ids built from the same seconds
        // value compare equal. Kid id is not compared. An item whose own id or time is null is
        // equal to nothing.
        if ( ( mId != null ) && ( mTime != null ) ) {
            boolean equal = mId.equals(item.getInformationId());

            // if the information id is same , then check the time.
            if ( equal && !mTime.equals(item.getTime()) ) {
                mLogger.v(TAG, "Information id and kid id are both equal , but the time stamp is not equal: " + mTime + " != " + item.getTime());
            } else if ( mTime.equals(item.getTime()) ) {
                mLogger.v(TAG, "Me:" + this);
                mLogger.v(TAG, "Other:" + item);
                mLogger.v(TAG, "we now treat the same time message as same message while kid id is also equal.");
                equal = true;
            }
            return equal;
        }

        mLogger.e(TAG, " mId or mTime is invalid.");

        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("Id ");
        sb.append(mId);

        if ( mKidId != null ) {
            sb.append(", Kid Id ");
            sb.append(mKidId);
        }

        sb.append(", Time ");
        sb.append(mTime);
        sb.append(", Title ");
        sb.append(mTitle);
        sb.append(", Message ");
        sb.append(mMessage);

        return sb.toString();
    }

    public boolean isMarkDelete() {
        return mMarkDelete;
    }

    public void setMarkDelete(boolean mark) {
        mMarkDelete = mark;
    }

    /**
     * Returns true for the first of time, message or id found null or empty, logging which one;
     * title and kid id may be empty.
     */
    public boolean isInvalid() {
        if ( mTime == null || mTime.length() == 0 ) {
            mLogger.e(TAG, CommonFunction._LINE_() + "message time stamp invalid ");
            return true;
        }

        if ( mMessage == null || mMessage.length() == 0 ) {
            mLogger.e(TAG, CommonFunction._LINE_() + "message data invalid ");
            return true;
        }

        if ( mId == null || mId.length() == 0 ) {
            mLogger.e(TAG, CommonFunction._LINE_() + "message identity invalid ");
            return true;
        }

        return false;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getTime() {
        return mTime;
    }

    public boolean getUnread() {
        return mUnread;
    }

    public void setUnread(boolean unread) {
        this.mUnread = unread;
    }

    public String getInformationId() {
        return mId;
    }

    public String getKidId() {
        return mKidId;
    }
}
