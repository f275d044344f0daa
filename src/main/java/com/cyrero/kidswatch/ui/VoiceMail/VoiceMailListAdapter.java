/*
 * RecyclerView adapter for the current kid's voice mails. Each count and item lookup goes through
 * VoiceMailDataManager with DataManager's current kid id at call time. onBindViewHolder fills
 * either the receive or the out row and attaches tap, long-tap, check-box and retry listeners. A
 * tap either toggles the selection in edit mode or finds or downloads the audio file and plays it
 * through AudioPlayerManager, marking a downloaded mail read. A long tap enters edit mode and
 * posts a VoiceMailEvent. Because holders are recycled, asynchronous callbacks use isBoundTo
 * before changing a holder that may now show another mail.
 */
package com.cyrero.kidswatch.ui.VoiceMail;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.dataservice.DataManagerCallback;
import com.bumptech.glide.Glide;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Description:
 * View adapter for voice mail list
 */
public class VoiceMailListAdapter extends RecyclerView.Adapter<VoiceMailViewHolder> {
    /**
     * Owned by this adapter; its lists are keyed by kid id, so a change of current kid shows up in
     * the next count or lookup.
     */
    private VoiceMailDataManager mDataManager;
    private Context mRootContext;
    /**
     * Edit mode shows the check boxes, and taps then toggle selection instead of playing.
     */
    private boolean mblEdit;

    /**
     * Animation of the row whose playback started last; every completion listener stops whatever
     * this field holds at that moment.
     */
    private AnimationDrawable mPlayAnim = null;

    public VoiceMailListAdapter(Context context) {
        mRootContext = context;
        mDataManager = new VoiceMailDataManager(mRootContext);
        mblEdit = false;
    }

    public VoiceMailDataManager getDataManager() {
        return mDataManager;
    }

    /**
     * Only stores the item for the current kid; it does not notify the adapter, so the caller has
     * to refresh the view.
     */
    public void addVoiceMailItem(VoiceMailItem voiceMailItem) {
        mDataManager.addVoiceMailItem(voiceMailItem, DataManager.getInstance().getCurrentKidId());
    }

    public VoiceMailItem getItem(int position) {
        return mDataManager.getVoiceMailItem(position, DataManager.getInstance().getCurrentKidId());
    }

    public boolean isEdit() {
        return mblEdit;
    }

    public void setEdit(boolean blEdit) {
        mblEdit = blEdit;
        // Rebinds every row so the check boxes appear or disappear together.
        notifyDataSetChanged();
    }

    @Override
    public VoiceMailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.voice_mail_item, parent, false);
        return new VoiceMailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final VoiceMailViewHolder holder, int position) {
        //Case of exception of no voice mail any more.
        if (position >= mDataManager.getVoiceMailCount(DataManager.getInstance().getCurrentKidId())) return;

        final VoiceMailItem item = getItem(position);
        holder.setType(item.getVoiceMailType());

        if (item.getVoiceMailType() == VoiceMailItem.VOICE_MAIL_RECEIVE) {
            String voiceDuration = String.format(mRootContext.getString(R.string.unit_s), item.getDuration());
            holder.mReceiveDuration.setText(voiceDuration);

            // The label defaults to the kid's nickname. A mail from the kid, or one with no user
            // id, shows the kid's profile picture; any other mail shows its identity as the name
            // and that identity's image.
            String receiveName = DataManager.getInstance().getCurrentKidInfo().nickname;
            boolean blFromKid = item.getFromKid();
            if (blFromKid
                    || (null == item.getUserId() || item.getUserId().isEmpty())) {
                CommonUtil.loadImageByGlide(mRootContext,
                        CommonUtil.getKidProfile(DataManager.getInstance().getCurrentKidInfo()))
                        .asBitmap()
                        .placeholder(R.drawable.default_portrait_small)
                        .error(R.drawable.default_portrait_small)
                        .into(holder.mReceiveImage);
            } else {
                receiveName = item.getIdentity();
                //pick identity specify image
                int iImage = CommonUtil.getIdentityImage(receiveName, true);
                Glide.with(mRootContext).load(iImage).asBitmap().into(holder.mReceiveImage);
            }
            holder.mReceiveName.setText(receiveName);
            holder.mReceiveVoiceLayout.setClickable(true);
            // Whether a time label shows depends on the neighbouring item; see getTimeString.
            holder.setTime(getTimeString(position));

            if (item.getUnread()) {
                holder.mUnreadStatus.setVisibility(View.VISIBLE);
            } else {
                holder.mUnreadStatus.setVisibility(View.GONE);
            }

            // Listeners are set again on every bind so that they capture this item rather than the
            // one the recycled holder showed before.
            holder.mReceiveVoiceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickedVoiceMail(item, holder);
                }
            });

            holder.mReceiveVoiceLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onLongClicked(view, item);
                    return true;
                }
            });

            // The listener is replaced before setChecked runs, so the old item's listener cannot
            // receive this item's checked state.
            holder.mReceiveCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    item.setChecked(isChecked);
                }
            });
            if (mblEdit) {
                holder.mReceiveCheck.setVisibility(View.VISIBLE);
                holder.mReceiveCheck.setChecked(item.getChecked());
            } else {
                holder.mReceiveCheck.setVisibility(View.GONE);
            }

        } else {
            String voiceDuration = String.format(mRootContext.getString(R.string.unit_s), item.getDuration());
            holder.mOutDuration.setText(voiceDuration);

            // Falls back to the R.string.mother label when the item has no identity.
            String identity = mRootContext.getString(R.string.mother);
            if (null != item.getIdentity() && !item.getIdentity().isEmpty()) {
                identity = item.getIdentity();
            }
            holder.mOutName.setText(identity);

            int iImage = CommonUtil.getIdentityImage(identity, true);
            Glide.with(mRootContext).load(iImage).asBitmap().into(holder.mOutImage);

            holder.setTime(getTimeString(position));

            holder.mOutVoiceLayout.setClickable(true);
            holder.mOutVoiceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickedVoiceMail(item, holder);
                }
            });

            // The retry control shows only for the two error states. Tapping it re-uploads and
            // then sends for UPLOAD_ERROR, and only re-sends for SEND_ERROR.
            if (item.getStatus() == VoiceMailItem.SEND_ERROR || item.getStatus() == VoiceMailItem.UPLOAD_ERROR) {
                holder.mSendFailed.setVisibility(View.VISIBLE);
                holder.mSendFailed.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.getStatus() == VoiceMailItem.UPLOAD_ERROR) {
                            uploadVoiceMail(item, holder);
                        } else if (item.getStatus() == VoiceMailItem.SEND_ERROR) {
                            sendVoiceMail(item, holder);
                        }
                    }
                });
            } else {
                holder.mSendFailed.setVisibility(View.GONE);
            }

            holder.mOutVoiceLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onLongClicked(view, item);
                    return true;
                }
            });

            holder.mOutCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    item.setChecked(isChecked);
                }
            });
            if (mblEdit) {
                holder.mOutCheck.setVisibility(View.VISIBLE);
                holder.mOutCheck.setChecked(item.getChecked());
            } else {
                holder.mOutCheck.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows a time only when this item is the last one, or when the next item is more than 5
     * minutes (300,000 ms) later or has time 0. Example: this item at 10:00:00 and the next at
     * 10:06:00 differ by 360,000 ms, so a label is shown; at 10:03:00 the result is "". The label
     * is HH:mm for today's date and dd-MM-yy HH:mm otherwise.
     */
    private String getTimeString(int position) {
        if (position >= getItemCount()) return "";

        long cur = getItem(position).getTime();
        long pre;
        if (position < getItemCount() - 1) {
            pre = getItem(position + 1).getTime();
        } else {
            pre = 0;
        }
        if (pre > cur + 1000 * 60 * 5 || pre == 0) {// > 5 minutes
            GregorianCalendar calendarThis = new GregorianCalendar();
            calendarThis.setTimeInMillis(cur);
            Calendar calendarCur = Calendar.getInstance();
            String format;
            if (calendarThis.get(Calendar.YEAR) == calendarCur.get(Calendar.YEAR)
                    && calendarThis.get(Calendar.MONTH) == calendarCur.get(Calendar.MONTH)
                    && calendarThis.get(Calendar.DAY_OF_MONTH) == calendarCur.get(Calendar.DAY_OF_MONTH)) {
                format = "HH:mm";
            } else {
                format = "dd-MM-yy HH:mm";
            }
            return new SimpleDateFormat(format).format(calendarThis.getTime());
        }
        return "";
    }

    @Override
    public int getItemCount() {
        return mDataManager.getVoiceMailCount(DataManager.getInstance().getCurrentKidId());
    }

    /**
     * In edit mode the item's flag and the visible check box are both flipped, and nothing plays.
     */
    private void onClickedVoiceMail(final VoiceMailItem item, final VoiceMailViewHolder holder) {

        if (mblEdit) {
            boolean blChecked = item.getChecked();
            item.setChecked(!blChecked);
            if (item.getVoiceMailType() == VoiceMailItem.VOICE_MAIL_RECEIVE) {
                holder.mReceiveCheck.setChecked(!blChecked);
            } else {
                holder.mOutCheck.setChecked(!blChecked);
            }
            return;
        }

        // With no file path, the file <voiceId>.amr in the recorder's audio directory is tried
        // first. If it exists, its path is saved on the item and played. Otherwise the mail is
        // downloaded, then played and marked read. The local-file and known-path cases do not
        // change the read status.
        if (item.getVoiceMailFile().isEmpty()) {
            String audioName = String.format("%s.amr", item.getVoiceId());
            File audioFile = new File(AudioRecorderManager.getAudioDir(), audioName);
            if (audioFile.exists()) {
                String file = audioFile.getAbsolutePath();
                item.setVoiceMailFile(file);
                playVoiceMail(item, holder);
            } else {
                mDataManager.downloadVoiceMail(item, VoiceMailListAdapter.class.getSimpleName(), new DataManagerCallback() {
                    @Override
                    public void doSuccess() {
                        // The holder may show another mail by now: the mail still plays, but
                        // only a holder still showing it is animated.
                        playVoiceMail(item, isBoundTo(holder, item) ? holder : null);
                        setVoiceMailRead(item, holder);
                    }

                    @Override
                    public boolean doFail() {
                        return false;
                    }
                });
            }
        } else {
            playVoiceMail(item, holder);
        }

    }

    /**
     * Does nothing while this item is PLAYING or the player is busy, so repeated taps do not start
     * overlapping playback.
     */
    private void playVoiceMail(final VoiceMailItem item, final VoiceMailViewHolder holder) {
        if (item.getStatus() == VoiceMailItem.PLAYING || AudioPlayerManager.isPlaying()) {
            return;
        }

        item.setStatus(VoiceMailItem.PLAYING);
        // A null holder means the row no longer shows this mail, so only the audio plays and only
        // the status is reset on completion.
        if (null == holder) {
            AudioPlayerManager.playSound(item.getVoiceMailFile(), getDataManager().getTurnoffSpeaker(),
                    new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            item.setStatus(VoiceMailItem.NORMAL);
                        }
                    });
        } else if (item.getVoiceMailType() == VoiceMailItem.VOICE_MAIL_RECEIVE) {
            // Assumes this drawable resource is an animation list, because its background is cast
            // to AnimationDrawable. The completion listener stops the animation and restores the
            // still image.
            holder.mReceiveVoiceImage.setBackgroundResource(R.drawable.play_voice_mail_receive);
            mPlayAnim = (AnimationDrawable) holder.mReceiveVoiceImage.getBackground();
            mPlayAnim.start();
            AudioPlayerManager.playSound(item.getVoiceMailFile(), getDataManager().getTurnoffSpeaker(),
                    new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            item.setStatus(VoiceMailItem.NORMAL);
                            if (null != mPlayAnim) {
                                mPlayAnim.stop();
                            }
                            holder.mReceiveVoiceImage.setBackgroundResource(R.drawable.voice_receive_anim3);
                        }
                    });
        } else {
            holder.mOutVoiceImage.setBackgroundResource(R.drawable.play_voice_mail_out);
            mPlayAnim = (AnimationDrawable) holder.mOutVoiceImage.getBackground();
            mPlayAnim.start();

            AudioPlayerManager.playSound(item.getVoiceMailFile(), getDataManager().getTurnoffSpeaker(),
                    new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            item.setStatus(VoiceMailItem.NORMAL);
                            if (null != mPlayAnim) {
                                mPlayAnim.stop();
                            }
                            holder.mOutVoiceImage.setBackgroundResource(R.drawable.voice_out_anim3);
                        }
                    });
        }
    }

    private void uploadVoiceMail(final VoiceMailItem item, final VoiceMailViewHolder holder) {
        // On success the send step follows immediately and the retry control is hidden; on failure
        // the control stays visible.
        mDataManager.uploadVoiceMail(item, VoiceMailListAdapter.class.getSimpleName(), new DataManagerCallback() {
            @Override
            public void doSuccess() {

                sendVoiceMail(item, holder);

                holder.mSendFailed.setVisibility(View.GONE);
            }

            @Override
            public boolean doFail() {
                holder.mSendFailed.setVisibility(View.VISIBLE);
                return false;
            }
        });
    }

    private void sendVoiceMail(final VoiceMailItem item, final VoiceMailViewHolder holder) {
        mDataManager.sendVoiceMail(item, VoiceMailActivity.class.getSimpleName(), new DataManagerCallback() {
            @Override
            public void doSuccess() {
                holder.mSendFailed.setVisibility(View.GONE);
            }

            @Override
            public boolean doFail() {
                holder.mSendFailed.setVisibility(View.VISIBLE);
                return false;
            }
        });
    }

    private void setVoiceMailRead (final VoiceMailItem item, final VoiceMailViewHolder holder) {
        mDataManager.setVoiceMailReadStatus(item, VoiceMailListAdapter.class.getSimpleName(),
                new DataManagerCallback() {
                    @Override
                    public void doSuccess() {
                        if (isBoundTo(holder, item)) {
                            holder.mUnreadStatus.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public boolean doFail() {
                        return false;
                    }
                });
    }

    /**
     * True only if the holder still has a valid adapter position inside the current count and the
     * item there is this same object (reference comparison).
     */
    private boolean isBoundTo(VoiceMailViewHolder holder, VoiceMailItem item) {
        int position = holder.getAdapterPosition();
        return position != RecyclerView.NO_POSITION && position < getItemCount()
                && getItem(position) == item;
    }

    /**
     * Enters edit mode with the pressed item already selected, rebinds all rows, and posts a
     * VoiceMailEvent on the app's event bus.
     */
    private void onLongClicked(View v, VoiceMailItem item) {
        mblEdit = true;
        item.setChecked(true);
        notifyDataSetChanged();
        KidsWatchApp.getInstance().getEventBus().post(new VoiceMailEvent(0));
    }
}
