package com.cyrero.kidswatch.ui.VoiceMail;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * Plays one voice mail file at a time through a single process-wide MediaPlayer. The completion
 * listener given to playSound is called exactly once: when the file ends, when it cannot be
 * played, or when stop() cuts it short, so the caller always gets its item back to normal.
 */
public class AudioPlayerManager {
    private static final String TAG = "AudioPlayerManager";

    private static MediaPlayer mMediaPlayer;
    private static MediaPlayer.OnCompletionListener mOnCompletionListener;

    /**
     * turnOffSpeaker true plays on the voice call stream (the earpiece), otherwise on the music
     * stream.
     */
    public static void playSound(String filePath, boolean turnOffSpeaker, MediaPlayer.OnCompletionListener onCompletionListener) {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        } else {
            mMediaPlayer.reset();
            notifyCompletion(mMediaPlayer);
        }
        mOnCompletionListener = onCompletionListener;

        try {
            mMediaPlayer.setAudioStreamType(turnOffSpeaker ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
            // With no error listener, an error during playback also ends here.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    notifyCompletion(mediaPlayer);
                }
            });
            mMediaPlayer.setDataSource(filePath);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Failed to play " + filePath + ": " + e);
            stop();
        }
    }

    public static boolean isPlaying() {
        try {
            return mMediaPlayer != null && mMediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Stops and releases the player; the next playSound builds a new one.
     */
    public static void stop() {
        if (mMediaPlayer == null) {
            return;
        }
        MediaPlayer player = mMediaPlayer;
        mMediaPlayer = null;
        try {
            if (player.isPlaying()) {
                player.stop();
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "stop: " + e);
        }
        player.release();
        notifyCompletion(player);
    }

    private static void notifyCompletion(MediaPlayer player) {
        MediaPlayer.OnCompletionListener listener = mOnCompletionListener;
        mOnCompletionListener = null;
        if (listener != null) {
            listener.onCompletion(player);
        }
    }
}
