/*
 * Records microphone audio as AMR-NB files in one directory, through a single shared instance
 * created for the first directory passed in. A caller runs prepareAudio to start a recording, can
 * poll getVoiceLevel for a meter, then either calls release to keep the file or cancel to stop and
 * delete it. The AudioStageListener hears only that recording has started. Every recording writes
 * to a UUID-named raw path that getCurrentFilePath returns.
 */
package com.cyrero.kidswatch.ui.VoiceMail;

import android.media.MediaRecorder;
import android.util.Log;

import com.cyrero.kidswatch.codecs.AmrCodecs;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class AudioRecorderManager {

	private MediaRecorder mRecorder;

	private String mDirString;
	private String mCurrentFilePathString;
	private String mRawAudioPathString;

	private boolean isPrepared;

	private static final String TAG = "AudioRecorderManager";

	/**
	 * The one shared instance; getInstance creates it and getAudioDir reads it.
	 */
	private static AudioRecorderManager mInstance;

	private AudioRecorderManager(String dir) {
		mDirString = dir;
		File audioDirString = new File(mDirString);
		if (!audioDirString.exists()) {
			audioDirString.mkdirs();
		}

		mRawAudioPathString = mDirString + File.separator + "raw.amr";
	}

	/**
	 * Only the first call's directory is used; later calls get the same instance whatever
	 * directory they pass.
	 */
	public static AudioRecorderManager getInstance(String dir) {
		if (mInstance == null) {
			synchronized (AudioRecorderManager.class) {
				if (mInstance == null) {
					mInstance = new AudioRecorderManager(dir);
				}
			}
		}
		return mInstance;
	}

	/**
	 * Returns an empty string until getInstance has created the instance.
	 */
	public static String getAudioDir() {
		if (mInstance != null) {
			return mInstance.getCurrentDir(); 
		}
		return "";
	}

	public void setOnAudioStageListener(AudioStageListener listener) {
		mListener = listener;
	}

	public String getCurrentDir() {
		File audioDirString = new File(mDirString);
		if (!audioDirString.exists()) {
			audioDirString.mkdirs();
		}
		return mDirString;
	}

	public void prepareAudio() {
		try {
			isPrepared = false;
			File dir = new File(mDirString);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			String fileName = generalFileName();
			File file = new File(dir, fileName);
			mCurrentFilePathString = file.getAbsolutePath();

			// This second generalFileName call gives a fresh UUID, so the raw path differs from
			// mCurrentFilePathString; the recorder writes to the raw path.
			mRawAudioPathString = dir + File.separator + generalFileName() + "raw.amr";
			mRecorder = new MediaRecorder();
			mRecorder.setOutputFile(mRawAudioPathString);
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			// 8000 Hz sampling with 12200 bit/s matches AMR-NB's 12.2 kbit/s mode.
			mRecorder.setAudioSamplingRate(8000);
			mRecorder.setAudioEncodingBitRate(12200);

			mRecorder.prepare();
			mRecorder.start();

			isPrepared = true;

			if (mListener != null) {
				mListener.wellPrepared();
			}
		} catch (IllegalStateException | IOException e) {
			e.printStackTrace();
		}
	}

	public static String generalFileName() {
		return UUID.randomUUID().toString() + ".amr";
	}

	public interface AudioStageListener {
		void wellPrepared();
	}

	public AudioStageListener mListener;

	/**
	 * Scales the peak amplitude since the last call into 1..maxLevel. Example: maxLevel 7 with
	 * amplitude 16384 gives 7*16384/32768 = 3 by integer division, plus 1 = 4; amplitude 32767
	 * gives 6 + 1 = 7.
	 */
	public int getVoiceLevel(int maxLevel) {
		if (isPrepared) {
			try {
				return maxLevel * mRecorder.getMaxAmplitude() / 32768 + 1;
			} catch (Exception e) {
				// fall back to the lowest level
			}
		}
		return 1;
	}

	public void release() {
		try {
			// MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
			// example when stopped right after starting. It is logged, and the recorder is still
			// released.
			mRecorder.stop();
		} catch (RuntimeException restopException) {
			Log.e(TAG, "release occurs RuntimeException raised by MediaRecorder.stop");
		} finally {
			mRecorder.release();
			mRecorder = null;
		}
	}

	private int compressAmrFile() {
		int ret = AmrCodecs.compressAmrFile(mRawAudioPathString, mCurrentFilePathString);
		Log.d(TAG, "compressAmrFile ret = " + ret);
		return ret;
	}

	/**
	 * Same stop-and-release path as release, but it also deletes the raw file and clears both
	 * paths.
	 */
	public void cancel() {
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "cancel occurs RuntimeException raised by MediaRecorder.stop");
        } finally {
            mRecorder.release();
            mRecorder = null;
            deleteRecordTemplateFile();
            mCurrentFilePathString = null;
            mRawAudioPathString = null;
        }
	}

	private void deleteRecordTemplateFile() {
		File templateFile = new File(mRawAudioPathString);
		if (templateFile.exists()) {
			templateFile.delete();
		}
	}

	/**
	 * Returns the raw recording path, not mCurrentFilePathString; after cancel it is null.
	 */
	public String getCurrentFilePath() {
		return mRawAudioPathString;
	}
}
