/*
 * Touch events drive a start and stop pair: a press starts an AMR narrowband MediaRecorder,
 * lifting the finger stops it and reports the length and path, and a cancelled gesture stops it
 * and deletes the file. A null mRecorder means no recording is running, so an up or cancel after a
 * failed or refused start does nothing.
 */
package com.albedex.apps.common.record;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Toast;

import com.albedex.apps.R;
import com.albedex.apps.utils.FileUtils;

import java.io.File;

/**
 * 按住录音、松开发送的按钮；录音文件(AMR)存放在应用的files/voice目录，不足一秒的录音丢弃；未获录音权限时先申请
 */
public class AudioRecorderButton extends Button {

    private static final float MIN_SECONDS = 1f;

    public interface OnAudioFinishRecorderListener {
        void onFinish(float seconds, String filePath);
    }

    private OnAudioFinishRecorderListener mListener;
    private MediaRecorder mRecorder;
    private String mFilePath;
    private long mStartTime;

    public AudioRecorderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAudioFinishRecorderListener(OnAudioFinishRecorderListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startRecord();
                break;
            case MotionEvent.ACTION_UP:
                stopRecord(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopRecord(false);
                break;
        }
        // The event is still passed on so the button keeps its pressed state and normal click
        // handling.
        return super.onTouchEvent(event);
    }

    private void startRecord() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // 首次按下时向用户申请录音权限
            if (getContext() instanceof Activity) {
                // Request code 0; the answer goes to the activity's permission callback, and the
                // user must press again once permission is granted.
                ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.RECORD_AUDIO}, 0);
            }
            return;
        }
        File dir = new File(getContext().getFilesDir(), "voice");
        // mkdirs returns false when the folder already exists, so its result is not checked.
        dir.mkdirs();
        mFilePath = new File(dir, FileUtils.getTimestamp() + ".amr").getAbsolutePath();
        mRecorder = new MediaRecorder();
        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // Output format must be set before the encoder, and both before prepare().
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(mFilePath);
            mRecorder.prepare();
            mRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed setup leaves mRecorder null, so the following up or cancel event is
            // ignored.
            mRecorder.release();
            mRecorder = null;
            return;
        }
        // Timing starts only after start() succeeds, so setup time is not counted.
        mStartTime = SystemClock.elapsedRealtime();
        setText(R.string.chat_rcd_recording);
    }

    private void stopRecord(boolean send) {
        if (mRecorder == null) {
            return;
        }
        setText(R.string.chat_rcd_normal);
        // Elapsed milliseconds to seconds, e.g. 2350 ms gives 2.35.
        float seconds = (SystemClock.elapsedRealtime() - mStartTime) / 1000f;
        // A too-short press still goes on to stop and release so the recorder is freed and its
        // file deleted.
        if (send && seconds < MIN_SECONDS) {
            Toast.makeText(getContext(), R.string.chat_rcd_too_short, Toast.LENGTH_SHORT).show();
            send = false;
        }
        try {
            // MediaRecorder.stop throws RuntimeException when no valid audio was recorded, such as
            // when it is stopped right after start.
            mRecorder.stop();
        } catch (RuntimeException e) {
            // 没有录到数据
            send = false;
        }
        mRecorder.release();
        mRecorder = null;
        if (!send) {
            // Recordings that are not sent are deleted, so only reported files stay on disk.
            new File(mFilePath).delete();
        } else if (mListener != null) {
            mListener.onFinish(seconds, mFilePath);
        }
    }
}
