/*
 * Holds one voice mail entry of the list: its direction (sent or received), a transfer or playback
 * status, duration and time, remote URL and local file, and the unread, checked and from-kid
 * flags. One constructor builds an item from a local recording; the other builds it from a server
 * record and decides the direction by comparing the record's user id with the current user. The
 * URL and file accessors turn null into "", so callers can call isEmpty() on them without a null
 * check.
 */
package com.cyrero.kidswatch.ui.VoiceMail;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetVoiceMailsResponse;

/**
 * Description:
 * Data structure for voice mail list's item
 */
public class VoiceMailItem {
    /**
     * Status codes kept in mStatus. The adapter sets PLAYING while audio plays and NORMAL when it
     * completes, and shows a retry control only for SEND_ERROR and UPLOAD_ERROR.
     */
    public static final int NORMAL = 0;
    public static final int DOWNLOADING = 1;
    public static final int DOWNLOADED = 2;
    public static final int UPLOADING = 3;
    public static final int UPLOADED = 4;
    public static final int DOWLOAD_ERROR = 5;
    public static final int UPLOAD_ERROR = 6;
    public static final int PLAYING = 7;
    public static final int SENDING = 8;
    public static final int SEND_ERROR = 9;

    //voice mail type
    public static final int VOICE_MAIL_OUT = 0;
    public static final int VOICE_MAIL_RECEIVE =1;
    /**
     * Chooses the view set: the adapter draws VOICE_MAIL_RECEIVE in the receive views and any
     * other value in the out views.
     */
    private int mType = VOICE_MAIL_RECEIVE;

    private int mStatus = NORMAL;

    private String mIdentity;
    private int mDuration = 0;
    private long mTime = 0;
    private String mVoiceMailUrl;
    private String mVoiceMailFile;

    private boolean mSendBroadcast;

    private boolean mUnread;
    private String mUserId;
    private String mVoiceId;
    private boolean mFromKid;
    private String mVoiceFileId;
    /**
     * Selection flag used only in the list's edit mode; the check boxes read and write it.
     */
    private boolean mblChecked;

    /**
     * Used for a locally made mail: a null file or url becomes "", and identity, user id, voice id
     * and file id start empty.
     */
    public VoiceMailItem(String voiceMailFile, String url, int duration, long time, int type) {
        this.mType = type;
        this.mStatus = NORMAL;
        mIdentity = "";
        this.mDuration = duration;
        this.mTime = time;
        this.mUnread = false;
        this.mUserId = "";
        mVoiceId = "";
        mFromKid = false;
        if (null != url) {
            this.mVoiceMailUrl = url;
        } else {
            this.mVoiceMailUrl = "";
        }

        if (null != voiceMailFile) {
            this.mVoiceMailFile = voiceMailFile;
        } else {
            this.mVoiceMailFile = "";
        }
        mSendBroadcast = false;
        mVoiceFileId = "";
        mblChecked = false;
    }

    public VoiceMailItem(GetVoiceMailsResponse.VoiceMailRecord record) {
        // A record is RECEIVE when it is from the kid, or when it carries a user id other than the
        // current user's. It is OUT otherwise, which includes a null user id on a record not from
        // the kid. Example: user_id "a" with current user "b" gives RECEIVE.
        if (record.from_kid
                || (record.user_id != null && !record.user_id.equals(KidsWatchApp.getInstance().getCurrentUserID()))) {
            //messages from others only shows in receive area.
            mType = VOICE_MAIL_RECEIVE;
        } else {
            mType = VOICE_MAIL_OUT;
        }

        mFromKid = record.from_kid;
        // The record's time is in seconds and is stored in milliseconds. The 1000L makes the
        // product long, so 1,500,000,000 s becomes 1,500,000,000,000 ms instead of overflowing
        // int.
        mTime = record.time * 1000L;
        mDuration = record.duration;
        // Stored as given; getVoiceMailUrl replaces a null with "" on first read.
        mVoiceMailUrl = record.voice;
        mStatus = NORMAL;
        mIdentity = "";
        mVoiceMailFile = "";
        mUnread = record.unread;
        // May be null here; the adapter treats a null or empty user id like a mail from the kid.
        mUserId = record.user_id;
        mVoiceId = record.voice_id;
        mSendBroadcast = false;
        mVoiceFileId = "";
        mblChecked = false;
    }

    public int getVoiceMailType() {
        return mType;
    }

    public void setVoiceMailType(int type) {
        this.mType = type;
    }

    public String getIdentity() {
        return mIdentity;
    }

    public void setIdentity(String identity) {
        mIdentity = identity;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        this.mTime = time;
    }

    public String getVoiceMailUrl() {
        // The value is normalized lazily because the record constructor and setIdentity-style
        // paths can leave it null.
        if (null == mVoiceMailUrl) {
            mVoiceMailUrl = "";
        }
        return mVoiceMailUrl;
    }

    public void setVoiceMailUrl(String url) {
        if (null == url) {
            this.mVoiceMailUrl = "";
        } else {
            this.mVoiceMailUrl = url;
        }
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    public String getVoiceMailFile() {
        if (null == mVoiceMailFile) {
            mVoiceMailFile = "";
        }
        return mVoiceMailFile;
    }

    public void setVoiceMailFile(String voiceMailFile) {
        if (null == voiceMailFile) {
            this.mVoiceMailFile = "";
        } else {
            this.mVoiceMailFile = voiceMailFile;
        }
    }

    public boolean getBroadcast() {
        return mSendBroadcast;
    }

    public void setBroadcast(boolean broadcast) {
        mSendBroadcast = broadcast;
    }

    public boolean getUnread() {
        return mUnread;
    }

    public void setUnread(boolean read) {
        mUnread = read;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public String getVoiceId() {
        return mVoiceId;
    }

    public void setVoiceId(String voiceId) {
        this.mVoiceId = voiceId;
    }

    public boolean getFromKid() {
        return mFromKid;
    }

    public String getVoiceFileId() {
        return mVoiceFileId;
    }

    public void setVoiceFileId(String voiceFileId) {
        this.mVoiceFileId = voiceFileId;
    }

    public boolean getChecked() {
        return mblChecked;
    }

    public void setChecked(boolean blChecked) {
        mblChecked = blChecked;
    }
}
