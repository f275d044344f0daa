/*
 * Caches voice messages per kid in memory and drives their server life cycle through HttpClient.
 * An outgoing message goes first through uploadVoiceMail, which stores the returned file id and
 * url on the item. It then goes through sendVoiceMail, which sends that file id and afterwards
 * renames the local recording to the server voice id. Incoming audio is fetched by
 * downloadVoiceMail into the audio directory under the same voiceId.amr name. getVoiceEmailList
 * pages the server list with cursors kept per kid, and deleteVoiceMail removes all or checked
 * entries from the server, the cache and local storage. Network calls report through an optional
 * DataManagerCallback and move a numeric status on the item, while two boolean settings per kid
 * live in a local settings content provider.
 */
package com.cyrero.kidswatch.ui.VoiceMail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.dataservice.DataManagerCallback;
import com.cyrero.kidswatch.dataservice.KidWatchDataContract;
import com.cyrero.kidswatch.httpservice.Download_API;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.HttpResponseCallback;
import com.cyrero.kidswatch.httpservice.RequestBody.DeleteVoiceMessageBody;
import com.cyrero.kidswatch.httpservice.RequestBody.SendVoiceMailRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.SetVoiceMailReadRequestBody;
import com.cyrero.kidswatch.httpservice.ResponseBody.BaseResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.DownloadFileResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetVoiceMailsResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.SendVoiceMailResponseBody;
import com.cyrero.kidswatch.httpservice.ResponseBody.UploadFileResponse;
import com.cyrero.kidswatch.ui.FamilyNumbers.FamilyNumbersManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * One instance serves every kid; methods that need a kid but take no kid id read the current kid
 * from DataManager when called, so switching kids changes which cache entry they touch.
 */
public class VoiceMailDataManager {
    private static final String TAG = "VoiceMailDataManager";

    /**
     * Per-kid page state: mPageFirstId is sent when asking for the previous page and mPageLastId
     * for the next page, and an empty string means no cursor yet.
     */
    public class VoiceMailInfo {
        public String mPageFirstId = "";
        public String mPageLastId = "";
        /**
         * Older pages are appended to the end of this list and newer pages are inserted at index
         * 0, so positions shift after every next-page load.
         */
        public ArrayList<VoiceMailItem> mDataset = new ArrayList<>();
        public String mKidId = "";
    }

    /**
     * Keys in the local settings store; values are written as the strings produced by
     * String.valueOf(boolean) and read back with Boolean.parseBoolean.
     */
    private static final String SEND_BROADCAST = "Broadcast";
    private static final String TURN_OFF_SPEAKER = "Turn_off_speaker";
    /**
     * Loaded once in the constructor for whichever kid is current then; the getters return these
     * copies without reading the store again.
     */
    private boolean mSendBroadcast;
    private boolean mTurnoffSpeaker;
    /**
     * Keyed by kid id; an entry is created lazily by a successful list call, by addVoiceMailItem
     * or by a database read.
     */
    private Map<String, VoiceMailInfo> mDataMap = new HashMap<>();
    private Context mRootContext;
    /**
     * Both flags come from getSettingValue, which yields false when no row exists or the query
     * fails.
     */
    public VoiceMailDataManager(Context context) {
        mRootContext = context;
        mSendBroadcast = getSettingValue(DataManager.getInstance().getCurrentKidId(), SEND_BROADCAST);
        mTurnoffSpeaker = getSettingValue(DataManager.getInstance().getCurrentKidId(), TURN_OFF_SPEAKER);
    }

    /**
     * Updates the cached flag first, then persists it for the current kid, updating an existing
     * row or inserting a new one.
     */
    public void setSendBroadcast(boolean value) {
        mSendBroadcast = value;
        setSettingValue(DataManager.getInstance().getCurrentKidId(), SEND_BROADCAST, mSendBroadcast);
    }
    public boolean getSendBroadcast() {
        return mSendBroadcast;
    }

    public void setTurnoffSpeaker(boolean value) {
        mTurnoffSpeaker = value;
        setSettingValue(DataManager.getInstance().getCurrentKidId(), TURN_OFF_SPEAKER, mTurnoffSpeaker);
    }
    public boolean getTurnoffSpeaker() {
        return mTurnoffSpeaker;
    }

    /**
     * blGetPre true sends only page_first_id to fetch older records, false sends only page_last_id
     * for newer ones; with no cache entry for the kid both go out empty. The callback carries no
     * data, so callers read the result afterwards through getVoiceMailItem and getVoiceMailCount.
     */
    public void getVoiceEmailList(boolean blGetPre, final String tag, final DataManagerCallback callback) {
        String page_first_id = "";
        String page_last_id = "";
        final String kidId = DataManager.getInstance().getCurrentKidId();

        VoiceMailInfo voiceMailInfo = mDataMap.get(kidId);
        if (blGetPre) {     // Pre page, 封锁消息中的最早一条记录
            if (voiceMailInfo != null) {
                page_first_id = voiceMailInfo.mPageFirstId;
            }
        } else {        // Next page, 封锁消息中的最新一条记录
            if (voiceMailInfo != null) {
                page_last_id = voiceMailInfo.mPageLastId;
            }
        }

        HttpClient.get().getVoiceMails(kidId, page_first_id, page_last_id, KidsWatchApp.getInstance().getAccessToken(),
                new HttpResponseCallback<GetVoiceMailsResponse>(mRootContext, tag) {
            @Override
            public void DoAfterSuccess(GetVoiceMailsResponse response) {
                // Looked up again here because the entry may have been created between sending the
                // request and receiving the reply.
                VoiceMailInfo voiceMailInfo = mDataMap.get(kidId);
                if (voiceMailInfo == null) {
                    voiceMailInfo = new VoiceMailInfo();
                    voiceMailInfo.mKidId = kidId;
                    mDataMap.put(kidId, voiceMailInfo);
                }

                // A reply with null voices leaves the list and cursors as they were but still
                // reports success.
                if(response.voices != null) {
                    if (blGetPre) {
                        // Only a non-empty cursor from the reply replaces the stored one, so an
                        // empty field keeps the previous page position.
                        if (response.page_first_id != null && !response.page_first_id.isEmpty()) {
                            voiceMailInfo.mPageFirstId = response.page_first_id;
                        }

                        // 第一次更新历史记录时，封锁mPageLastId
                        if (response.page_last_id != null && !response.page_last_id.isEmpty()) {
                            if (voiceMailInfo.mPageFirstId == null || voiceMailInfo.mPageLastId.isEmpty()) {
                                voiceMailInfo.mPageLastId = response.page_last_id;
                            }
                        }

                        // 消息按照时间戳从新到旧排列, 存放在ArrayList中page_first_id在开始的位置
                        for (int i = response.voices.size() - 1; i >= 0; i--) {
                            // Walking the reply backwards and appending puts its last record first
                            // after the old tail: reply [a,b,c] onto [x] gives [x,c,b,a].
                            VoiceMailItem  item = new VoiceMailItem(response.voices.get(i));
                            // A voice sent from this phone is listed already.
                            if (getVoiceMailItem(voiceMailInfo, item.getVoiceId()) != null) {
                                continue;
                            }
                            // The sender's identity is looked up from FamilyNumbersManager by kid
                            // id and user id when the item is added.
                            item.setIdentity(FamilyNumbersManager.getInstance().getIdentity(kidId, item.getUserId()));
                            voiceMailInfo.mDataset.add(item);
                        }
                    } else {
                        if (response.page_last_id != null && !response.page_last_id.isEmpty()) {
                            voiceMailInfo.mPageLastId = response.page_last_id;
                        }

                        // Each record is inserted at index 0, so the reply order is reversed at
                        // the head: reply [a,b,c] onto [x] gives [c,b,a,x]; this branch skips the
                        // voice id lookup used for older pages.
                        for (GetVoiceMailsResponse.VoiceMailRecord record : response.voices) {
                            VoiceMailItem  item = new VoiceMailItem(record);
                            item.setIdentity(FamilyNumbersManager.getInstance().getIdentity(kidId, item.getUserId()));
                            voiceMailInfo.mDataset.add(0, item);
                        }
                    }
                }

                if (callback != null) {
                    callback.doSuccess();
                }
            }

            // A server error and a transport failure both end in doFail and leave the cache
            // unchanged.
            @Override
            public void handleErrorResponseMessage(int errorMessageId, Response response) {
                super.handleErrorResponseMessage(errorMessageId, response);

                if (callback != null) {
                    callback.doFail();
                }
            }

            @Override
            public void DoAfterFailure() {
                if (callback != null) {
                    callback.doFail();
                }
            }
        });
    }

    /**
     * Needs the item to hold the file id set by uploadVoiceMail; status is 8 while sending, 0 on
     * success and 9 on either failure path.
     */
    public void sendVoiceMail (final VoiceMailItem item, final String tag, final DataManagerCallback callback) {
        item.setStatus(8);
        final String kidId = DataManager.getInstance().getCurrentKidId();
        SendVoiceMailRequestBody requestBody = new SendVoiceMailRequestBody(kidId, item.getVoiceFileId(), item.getDuration(),
                item.getBroadcast(), KidsWatchApp.getInstance().getAccessToken());
        HttpClient.get().sendVoiceMail(requestBody, new HttpResponseCallback<SendVoiceMailResponseBody>(mRootContext, tag) {
            @Override
            public void DoAfterSuccess(SendVoiceMailResponseBody response) {
                item.setStatus(0);
                item.setVoiceId(response.voice_id);
                // Multiplying by the long 1000L keeps the product in long arithmetic, so a second
                // count such as 1500000000 becomes 1500000000000 milliseconds without int
                // overflow.
                item.setTime(response.time * 1000L);
                // 将文件重命名为语音ID.amr
                String newFileName = String.format("%s.amr", item.getVoiceId());
                // The new name matches the voiceId.amr path that downloadVoiceMail writes and
                // rmVoiceMailFile deletes; renameVoiceFile returns the target path whether or not
                // a rename took place.
                String newFile = renameVoiceFile(item.getVoiceMailFile(), newFileName);
                if (newFile != null) {
                    item.setVoiceMailFile(newFile);
                }

                if (callback != null) {
                    callback.doSuccess();
                }
            }

            @Override
            public void handleErrorResponseMessage(int errorMessageId, Response response) {
                super.handleErrorResponseMessage(errorMessageId, response);

                item.setStatus(9);
                if (callback != null) {
                    callback.doFail();
                }
            }

            @Override
            public void DoAfterFailure() {
                item.setStatus(9);
                if (callback != null) {
                    callback.doFail();
                }
            }
        });
    }

    /**
     * Status is 3 during the upload, 4 once the server's file url and file id are stored, and 6 on
     * either failure path.
     */
    public void uploadVoiceMail(final VoiceMailItem item, final String tag, final DataManagerCallback callback) {

        item.setStatus(3);
        // getVoiceMailFile must return a path to the recording, which is wrapped in a retrofit
        // TypedFile together with the item's duration for the request.
        File file = new File(item.getVoiceMailFile());
        TypedFile typedFile = new TypedFile("filedata", file);
        HttpClient.get().uploadVoiceMail(typedFile, "voice", KidsWatchApp.getInstance().getAccessToken(), item.getDuration() ,
                new HttpResponseCallback<UploadFileResponse>(mRootContext, tag) {
            @Override
            public void DoAfterSuccess(UploadFileResponse response) {
                item.setVoiceMailUrl(response.file_url);
                item.setVoiceFileId(response.file_id);
                item.setStatus(4);

                if (callback != null) {
                    callback.doSuccess();
                }
            }

            @Override
            public void handleErrorResponseMessage(int errorMessageId, Response response) {
                super.handleErrorResponseMessage(errorMessageId, response);

                item.setStatus(6);
                if (callback != null) {
                    callback.doFail();
                }
            }

            @Override
            public void DoAfterFailure() {
                item.setStatus(6);
                if (callback != null) {
                    callback.doFail();
                }
            }
        });
    }

    /**
     * Status 1 marks a download in progress, and a second call while it is set returns at once
     * without calling back. Success writes the bytes to the audio directory as voiceId.amr and
     * sets 2; every failure path sets 5 and calls doFail.
     */
    public void downloadVoiceMail(final VoiceMailItem item, final String tag, final DataManagerCallback callback) {
        if (item.getStatus() == 1) {
            return;
        }

        item.setStatus(1);     // 正在下载
        // The client is built from the full URL and asked only for the part after the last slash:
        // for .../files/abc.amr the request is abc.amr, and a URL with no slash gives pos -1 and
        // the whole string.
        int pos = item.getVoiceMailUrl().lastIndexOf('/');
        final String voiceFileUrl = item.getVoiceMailUrl().substring(pos + 1);
        Download_API downloadAudio_api = HttpClient.getDownloadClient(item.getVoiceMailUrl());
        // Without a client no request is made; the item goes straight to status 5 and the caller
        // is told of the failure.
        if (downloadAudio_api == null) {
            Log.v(tag, "Failed to create download client");
            item.setStatus(5);
            if (callback != null) {
                callback.doFail();
            }
            return;
        }
        downloadAudio_api.downloadFile(voiceFileUrl, new HttpResponseCallback<DownloadFileResponse>(mRootContext, tag) {
            @Override
            public void DoAfterSuccess(DownloadFileResponse response) {
                // 下载成功，将文件保存到本地语音目录中, 文件命名为：语音ID.amr
                String dirName = AudioRecorderManager.getAudioDir();
                // The file is named after the voice id, not after the name in the URL, so sent and
                // received messages share one naming rule.
                String fileName = String.format("%s.amr", item.getVoiceId());
                if (response.getContent() != null) {
                    try {
                        File resultFile = new File(dirName, fileName);
                        // The finally block closes the stream even when write throws; the
                        // IOException then reaches the catch and sets status 5, and the item's
                        // path is only set after a complete write.
                        FileOutputStream fos = new FileOutputStream(resultFile);
                        try {
                            fos.write(response.getContent());
                            item.setVoiceMailFile(resultFile.getAbsolutePath());    // 保存完整路径
                        } finally {
                            fos.close();
                        }

                        // Status 2 is set only after close has also succeeded, since an
                        // IOException from close lands in the catch as well.
                        item.setStatus(2);
                        if (callback != null) {
                            callback.doSuccess();
                        }
                    } catch (IOException e) {
                        item.setStatus(5);
                        if (callback != null) {
                            callback.doFail();
                        }

                        // Besides doFail, a write error shows a message to the user; a null body
                        // below fails silently apart from status 5.
                        CommonUtil.showMessage(mRootContext, mRootContext.getString(R.string.load_voice_error));
                        Log.v(tag, String.format("Failed write audio file: %s error:%s", fileName, e.toString()));
                    }
                } else {
                    item.setStatus(5);
                    if (callback != null) {
                        callback.doFail();
                    }
                }
            }

            @Override
            public void handleErrorResponseMessage(int errorMessageId, Response response) {
                super.handleErrorResponseMessage(errorMessageId, response);

                item.setStatus(5);
                if (callback != null) {
                    callback.doFail();
                }
            }

            @Override
            public void DoAfterFailure() {
                item.setStatus(5);
                if (callback != null) {
                    callback.doFail();
                }
            }
        });
    }

    /**
     * Marks the message read on the server; the local unread flag is cleared only after success,
     * and the local database is not touched here.
     */
    public void setVoiceMailReadStatus (final VoiceMailItem item, final String tag, final DataManagerCallback callback) {
        SetVoiceMailReadRequestBody setVoiceMailReadRequestBody = new SetVoiceMailReadRequestBody(item.getVoiceId(), true,
                KidsWatchApp.getInstance().getAccessToken());
        HttpClient.get().setVoiceMailReadStatus(setVoiceMailReadRequestBody, new HttpResponseCallback<BaseResponse>(mRootContext, tag) {
            @Override
            public void DoAfterSuccess(BaseResponse response) {
                item.setUnread(false);

                if (callback != null) {
                    callback.doSuccess();
                }
            }

            @Override
            public void handleErrorResponseMessage(int errorMessageId, Response response) {
                super.handleErrorResponseMessage(errorMessageId, response);

                if (callback != null) {
                    callback.doFail();
                }
            }

            @Override
            public void DoAfterFailure() {
                if (callback != null) {
                    callback.doFail();
                }
            }
        });
    }

    /**
     * blAll true sends an empty id list; otherwise the ids of checked items in the current kid's
     * cache are sent, collected from getChecked flags set elsewhere and reset by clearChecked.
     */
    public void deleteVoiceMail(final boolean blAll, final String tag, final DataManagerCallback callback) {
        final String kidId = DataManager.getInstance().getCurrentKidId();

        ArrayList<String> voiceList = new ArrayList<String>();
        if (!blAll) {
            // 构建ID列表
            VoiceMailInfo voiceMailInfo = mDataMap.get(kidId);
            if (voiceMailInfo != null && voiceMailInfo.mDataset.size() > 0) {
                for (VoiceMailItem item : voiceMailInfo.mDataset) {
                    if (item.getChecked()) {
                        voiceList.add(item.getVoiceId());
                    }
                }
            }
        }

        // An empty list would ask the server to delete them all.
        if (!blAll && voiceList.isEmpty()) {
            if (callback != null) {
                callback.doSuccess();
            }
            return;
        }

        DeleteVoiceMessageBody deleteRequest = new DeleteVoiceMessageBody(kidId,
                voiceList, KidsWatchApp.getInstance().getAccessToken());
        HttpClient.get().deleteVoiceMails(deleteRequest, new HttpResponseCallback<BaseResponse>(mRootContext, tag) {
            @Override
            public void DoAfterSuccess(BaseResponse response) {
                // Local cleanup follows the server's success; checked flags are read again now, so
                // the items removed here are those checked when the reply arrives.
                VoiceMailInfo voiceMailInfo = mDataMap.get(kidId);
                if (blAll) {
                    if (voiceMailInfo != null) {
                        for (VoiceMailItem item : voiceMailInfo.mDataset) {
                            // Each cached item's audio file and media entry are removed before the
                            // list is cleared.
                            rmVoiceMailFile(item);
                        }

                        // Clear Dataset
                        voiceMailInfo.mDataset.clear();
                        // Cursors are reset so the next getVoiceEmailList call starts with both
                        // cursors empty.
                        voiceMailInfo.mPageFirstId = "";
                        voiceMailInfo.mPageLastId = "";
                    }
                } else {
                    if (voiceMailInfo != null && voiceMailInfo.mDataset.size() > 0) {
                        // Iterating backwards keeps unvisited indexes valid while removing: with
                        // [a*, b*, c], b is removed at 1 and then a at 0.
                        for (int i = voiceMailInfo.mDataset.size() -1; i >= 0; i--) {
                            VoiceMailItem item = voiceMailInfo.mDataset.get(i);
                            if (item.getChecked()) {
                                rmVoiceMailFile(item);
                                voiceMailInfo.mDataset.remove(i);
                            }
                        }
                    }
                }

                if (callback != null) {
                    callback.doSuccess();
                }
            }

            @Override
            public void handleErrorResponseMessage(int errorMessageId, Response response) {
                super.handleErrorResponseMessage(errorMessageId, response);

                if (callback != null) {
                    callback.doFail();
                }
            }

            @Override
            public void DoAfterFailure() {
                if (callback != null) {
                    callback.doFail();
                }
            }
        });
    }

    /**
     * Returns 0 for a kid with no cache entry.
     */
    public int getVoiceMailCount(String kidId) {
        VoiceMailInfo voiceMailInfo = mDataMap.get(kidId);
        if (voiceMailInfo != null) {
            return voiceMailInfo.mDataset.size();
        }

        return 0;
    }

    /**
     * Appends at the end and creates the kid's entry if needed; the identity is not set here but
     * on each read through getVoiceMailItem.
     */
    public void addVoiceMailItem(VoiceMailItem item, String kidId) {
        VoiceMailInfo voiceMailInfo = mDataMap.get(kidId);
        if (voiceMailInfo == null) {
            voiceMailInfo = new VoiceMailInfo();
            voiceMailInfo.mKidId = kidId;
            mDataMap.put(kidId, voiceMailInfo);
        }

        voiceMailInfo.mDataset.add(item);
    }

    /**
     * Returns null when pos is past the end; pos must not be negative, as ArrayList.get would
     * throw. The identity is refreshed on every read, so changes to family numbers show up on the
     * next call.
     */
    public VoiceMailItem getVoiceMailItem(int pos, String kidId) {
        VoiceMailInfo voiceMailInfo = mDataMap.get(kidId);
        if (voiceMailInfo != null) {
            if (pos < voiceMailInfo.mDataset.size()) {
                VoiceMailItem item = voiceMailInfo.mDataset.get(pos);
                item.setIdentity(FamilyNumbersManager.getInstance().getIdentity(kidId, item.getUserId()));
                return item;
            }
        }
        return null;
    }

    /**
     * Linear search by voice id; a null voiceId never matches, so it always returns null.
     */
    private VoiceMailItem getVoiceMailItem(VoiceMailInfo voiceMailInfo, String voiceId) {
        for (VoiceMailItem item : voiceMailInfo.mDataset) {
            if (voiceId != null && voiceId.equals(item.getVoiceId())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Resets the selection that deleteVoiceMail reads when blAll is false.
     */
    public void clearChecked(String kidId) {
        VoiceMailInfo voiceMailInfo = mDataMap.get(kidId);
        if (voiceMailInfo != null) {
            for(VoiceMailItem item : voiceMailInfo.mDataset) {
                item.setChecked(false);
            }
        }
    }

    /**
     * The target keeps the source's directory, e.g. /dir/rec.amr with newName v1.amr gives
     * /dir/v1.amr; the returned path does not depend on whether renameTo succeeded.
     */
    private String renameVoiceFile(String oleFile, String newName) {
        File file = new File(oleFile);
        String dir = file.getParent();
        File newFile = new File(dir, newName);
        if (file.exists()) {
            file.renameTo(newFile);
        }

        return newFile.getAbsolutePath();
    }

    /**
     * Builds the path from the audio directory and voice id, so only files stored under the
     * voiceId.amr name are reached.
     */
    private boolean rmVoiceMailFile(VoiceMailItem item) {
        String voiceMailFile = String.format("%s/%s.amr",VoiceMailManager.getAudioDir(), item.getVoiceId());
        Log.e("VoiceMailDataManager", "rm file " + voiceMailFile);
        if (TextUtils.isEmpty(voiceMailFile)) {
            return false;
        }

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = mRootContext.getContentResolver();
        // Removes the MediaStore audio row whose _data column equals this path.
        contentResolver.delete(uri, "_data=?", new String[]{voiceMailFile});

        // After deleting the file, a scan request for its path is broadcast so the media scanner
        // can refresh its record of that path.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(voiceMailFile);
        file.delete();
        intent.setData(Uri.fromFile(file));
        mRootContext.sendBroadcast(intent);

        return true;
    }

    /**
     * Stores one item for a kid; the time is divided by 1000 because the table keeps seconds, so
     * 60000 ms is stored as 60.
     */
    private  void addVoiceMailItemToDatabase (String kidId, VoiceMailItem item) {
        ContentValues values = new ContentValues();
        values.put("kid_id", kidId);
        values.put("voice_id", item.getVoiceId());
        values.put("url", item.getVoiceMailUrl());
        values.put("duration", item.getDuration());
        values.put("time", item.getTime() / 1000L);  //服务器记录的是秒数
        values.put("from_kid", item.getFromKid());
        values.put("user_id", item.getUserId());
        values.put("unread", item.getUnread());
        ContentResolver contentResolver = KidsWatchApp.getInstance().getContentResolver();
        contentResolver.insert(KidWatchDataContract.VoiceMailEntry.CONTENT_URI, values);
    }

    /**
     * Bulk inserts server records as they are, with times already in seconds; an empty list
     * inserts nothing.
     */
    private  void addVoiceMailRecordsToDatabase (String kidId, ArrayList<GetVoiceMailsResponse.VoiceMailRecord> records) {
        int nSize = records.size();
        if (nSize <= 0) {
            return;
        }

        ContentValues[] insertValues = new ContentValues[nSize];
        for ( int i = 0; i < nSize; i++ ) {

            GetVoiceMailsResponse.VoiceMailRecord item = records.get(i);

            ContentValues values = new ContentValues();
            values.put("kid_id", kidId);
            values.put("voice_id", item.voice_id);
            values.put("url", item.voice);
            values.put("duration", item.duration);
            values.put("time", item.time);
            values.put("from_kid", item.from_kid);
            values.put("user_id", item.user_id);
            values.put("unread", item.unread);
            insertValues[i] = values;
        }

        ContentResolver contentResolver = KidsWatchApp.getInstance().getContentResolver();
        contentResolver.bulkInsert(KidWatchDataContract.VoiceMailEntry.CONTENT_URI, insertValues);
    }

    /**
     * Rows come back oldest first and are appended in that order; mPageLastId is taken from the
     * first row and mPageFirstId from the last, so a single row sets both to the same id.
     */
    private void readFromDatabaseByKidId(String kidId) {
        Cursor cursor = KidsWatchApp.getInstance().getContentResolver().query(
                KidWatchDataContract.VoiceMailEntry.buildVoiceMailUriFromKidId(kidId),
                null,   // leaving "columns" null just returns all the columns.
                null,   // cols for "where" clause
                null,   // values for "where" clause
                "time asc"
        );

        if (cursor == null) {
            return;
        }

        if (cursor.getCount() > 0) {
            VoiceMailInfo voiceMailInfo = mDataMap.get(kidId);
            if (voiceMailInfo == null) {
                voiceMailInfo = new VoiceMailInfo();
                voiceMailInfo.mKidId = kidId;
                mDataMap.put(kidId, voiceMailInfo);
            }

            int nCount = 0;
            // moveToFirst is safe before the do-while because the count was checked to be above
            // zero.
            cursor.moveToFirst();
            do {
                GetVoiceMailsResponse.VoiceMailRecord record = new GetVoiceMailsResponse.VoiceMailRecord();
                record.voice_id = cursor.getString(cursor.getColumnIndexOrThrow("voice_id"));
                record.voice = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                record.user_id = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
                // Booleans are stored as integers: only 1 reads back as true, any other value as
                // false.
                record.from_kid = (cursor.getInt(cursor.getColumnIndexOrThrow("from_kid")) == 1);
                record.unread = (cursor.getInt(cursor.getColumnIndexOrThrow("unread")) == 1);
                record.time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
                record.duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));

                VoiceMailItem item = new VoiceMailItem(record);
                voiceMailInfo.mDataset.add(item);
                nCount++;

                if (nCount == 1) {
                    voiceMailInfo.mPageLastId = record.voice_id;
                }

                if ((nCount) == cursor.getCount()) {
                    voiceMailInfo.mPageFirstId = record.voice_id;
                }

            } while (cursor.moveToNext());
        }

        cursor.close();
    }

    /**
     * Updates every row with this voice id, whatever its kid.
     */
    private void updateUnreadState (String voiceId, boolean unread) {
        ContentResolver contentResolver = KidsWatchApp.getInstance().getContentResolver();
        ContentValues values = new ContentValues(1);
        values.put("unread", unread);
        String selection = "voice_id=?";
        String[] selectionArgs = new String[]{voiceId};
        contentResolver.update(
                KidWatchDataContract.VoiceMailEntry.CONTENT_URI,
                values,
                selection,
                selectionArgs);
    }

    /**
     * One row per kid and key is queried; only a value Boolean.parseBoolean accepts as "true"
     * gives true, while a missing row, a null cursor or any exception gives false.
     */
    private boolean getSettingValue (String kidId, String key) {
        Uri uri = KidWatchDataContract.LocalSettingEntry.buildUriFromKidIdAndKey(kidId, key);
        ContentResolver contentResolver = KidsWatchApp.getInstance().getContentResolver();
        boolean flag = false;
        try {
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor == null) {
                return false;
            }

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                flag = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow("value")));
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return flag;
    }

    /**
     * Queries first to choose between update and insert: an existing row is updated by key and
     * kid_id, otherwise a row with all three columns is inserted. A failed query leaves flag false
     * and leads to an insert, and every exception is printed and swallowed.
     */
    private void setSettingValue (String kidId, String key, boolean value) {
        Uri update_uri = KidWatchDataContract.LocalSettingEntry.CONTENT_URI;
        ContentResolver contentResolver = KidsWatchApp.getInstance().getContentResolver();
        Uri query_uri = KidWatchDataContract.LocalSettingEntry.buildUriFromKidIdAndKey(kidId, key);
        boolean flag = false;
        try {
            Cursor cursor = contentResolver.query(query_uri, null, null, null, null);

            if (cursor == null) {
                flag = false;
            } else {
                flag = cursor.getCount() > 0;
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (flag) {
            ContentValues values = new ContentValues(1);
            values.put("value", String.valueOf(value));
            String selection = "key=? AND kid_id=?";
            String[] selectionArgs = new String[]{key, kidId};
            try {
                contentResolver.update(update_uri, values, selection, selectionArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ContentValues values = new ContentValues(3);
            values.put("key", key);
            values.put("kid_id", kidId);
            values.put("value", String.valueOf(value));
            try {
                contentResolver.insert(update_uri, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
