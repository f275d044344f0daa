/*
 * Parcelable pair of a kid id and that kid's update status string. The fragment reads it from the
 * NEED_FORCE_UPDATE extra, writes the download percentage into it, and passes it to KidsWatchApp's
 * update list.
 */
package com.cyrero.kidswatch.ui.update;

import android.os.Parcel;
import android.os.Parcelable;

public class UpdateDeviceBean implements Parcelable
{
    public String kid_id;
    // download progress of the watch update
    public String update_status;

    public String getKid_id()
    {
        return kid_id;
    }

    public void setKid_id(String kid_id)
    {
        this.kid_id = kid_id;
    }

    public String getUpdate_status()
    {
        return update_status;
    }

    public void setUpdate_status(String update_status)
    {
        this.update_status = update_status;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Written as kid_id then update_status. The Parcel constructor reads in the same order, so
        // the two must change together.
        dest.writeString(this.kid_id);
        dest.writeString(this.update_status);
    }

    public UpdateDeviceBean(){}

    public UpdateDeviceBean(String kid_id, String update_status){
        this.kid_id = kid_id;
        this.update_status = update_status;
    }

    protected UpdateDeviceBean(Parcel in)
    {
        this.kid_id = in.readString();
        this.update_status = in.readString();
    }

   public static final Parcelable.Creator<UpdateDeviceBean> CREATOR = new Parcelable.Creator<UpdateDeviceBean>()
        {
            @Override
            public UpdateDeviceBean createFromParcel(Parcel source)
            {
                return new UpdateDeviceBean(source);
            }

            @Override
            public UpdateDeviceBean[] newArray(int size)
            {
                return new UpdateDeviceBean[size];
            }
        };
}
