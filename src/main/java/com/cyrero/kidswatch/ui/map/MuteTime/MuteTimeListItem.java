/*
 * Holds one row of the mute period list: an enabled flag and start and end times as hour:minute
 * text. It starts disabled with empty strings until the setters run.
 */
package com.cyrero.kidswatch.ui.map.MuteTime;

public class MuteTimeListItem {

    private boolean mMuteTimeEnable = false;
    private String mTimeStart = "";
    private String mTimeEnd = "";

    public void setMuteTimeEnable(boolean on)
    {
        mMuteTimeEnable = on;
    }
    public void setTimeStart(String start)
    {
        mTimeStart = start;
    }
    public void setTimeEnd(String end)
    {
        mTimeEnd = end;
    }
    public boolean getMuteTimeEnable()
    {
        return mMuteTimeEnable;
    }
    public String getTimeStart()
    {
        return mTimeStart;
    }
    public String getTimeEnd()
    {
        return mTimeEnd;
    }

}
