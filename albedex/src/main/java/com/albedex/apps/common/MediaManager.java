/*
 * Plays one voice file at a time through a single static MediaPlayer shared by all callers.
 * playSound creates or reuses the player, pause and resume track the paused state in isPause, and
 * release frees the player so the next playSound builds a new one.
 */
package com.albedex.apps.common;

import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * 语音消息播放
 */
public class MediaManager {

    private static MediaPlayer mMediaPlayer;
    private static boolean isPause;

    public static void playSound(String filePath, MediaPlayer.OnCompletionListener onCompletionListener) {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Reset returns the player to idle so a later playSound can set a new source;
                    // returning false means the completion listener is also called.
                    mp.reset();
                    return false;
                }
            });
        } else {
            // Reset stops any sound still playing and makes the player idle, which setDataSource
            // requires.
            mMediaPlayer.reset();
        }
        try {
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnCompletionListener(onCompletionListener);
            mMediaPlayer.setDataSource(filePath);
            // prepare() is synchronous, so the file is opened and read on the calling thread.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            isPause = false;
        } catch (Exception e) {
            e.printStackTrace();
            // After a failure the player is reset so the next call starts from idle.
            mMediaPlayer.reset();
        }
    }

    public static void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            isPause = true;
        }
    }

    public static void resume() {
        if (mMediaPlayer != null && isPause) {
            mMediaPlayer.start();
            isPause = false;
        }
    }

    public static void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        isPause = false;
    }
}
