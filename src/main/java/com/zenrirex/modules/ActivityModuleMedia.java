package com.zenrirex.modules;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.zenrirex.app.modular.LifecycleActivityModule;

import app.util.ErrorLogger;

/**
 * Media player helper bound to the activity lifecycle.
 * <p>
 * Basic Architecture
 * - onPause pauses media playback
 * - onDestroy releases the media player object
 */
public class ActivityModuleMedia extends LifecycleActivityModule implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, AudioManager.OnAudioFocusChangeListener {
    /** the android media player */
    private MediaPlayer mediaPlayer;
    /** listener about the player state */
    private PlayerListener listener;
    /** a flag that allows the current playback to start immediately once ready (could be from onPause or other) */
    private boolean playWhenReady;
    /** the audio manager which lets us know when we've received music focus changes */
    private AudioManager audioManager;
    /** a seek bar that shows the playback position */
    private SeekBar seekBar;
    /** a handler which posts periodic progress updates */
    private Handler progressHandler;
    /** a control callback notified when the player is released */
    private ControlCallback callback;
    /** flag for mid drag tracking */
    private boolean seekBarTracking;
    /** flag for player completion, prevents seek updates */
    private boolean completed;
    /** if we've been paused from the audio system we should resume play */
    private boolean resumeAfterFocus;
    /** flag specifying whether this item has prepared and whether play would be illegal state */
    private boolean prepared;
    /** the duration of the media */
    private int duration;

    protected ActivityModuleMedia() {
        super(null);
    }

    /**
     * Listeners for player states
     */
    public interface PlayerListener {
        /**
         * called when player object is ready to be played
         */
        void onReady();

        /**
         * when playback has been started
         *
         * @param mediaDuration the length of the media
         */
        void onStarted(int mediaDuration);

        /**
         * when playback has been paused
         */
        void onPaused();

        /** playback complete */
        void onPlaybackComplete();

        /**
         * if you need more precise progress details, you will get this listener to run
         *
         * @param progress progress of playback
         * @param total    the total length of playback
         */
        void onProgress(int progress, int total);

        /**
         * called after player has been released and is no longer valid
         */
        void onPlayerReleased();
    }

    /**
     * is player playing
     */
    public boolean isPlaying() {
        boolean isPlaying = true;
        try {
            if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                isPlaying = false;
            }
        } catch (Exception e) {
        }
        return isPlaying;
    }

    /**
     * Clean up player and references from this to prevent most kinds of leaks.
     */
    public void release() {
        prepared = false;
        if (callback != null)
            callback.onRelease();
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (Exception e) {
            }
            try {
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
            }
        }
        if (listener != null)
            listener.onPlayerReleased();
        if (audioManager != null)
            audioManager.abandonAudioFocus(this);
    }

    /** pause the media and release the audio focus */
    public void pausePlayback() {
        pausePlayer(true);
    }

    private void pausePlayer(boolean stopFocus) {
        playWhenReady = false;
        if (mediaPlayer != null)
            mediaPlayer.pause();
        if (listener != null)
            listener.onPaused();
        if (stopFocus && audioManager != null)
            audioManager.abandonAudioFocus(this);
    }

    /** start playing the media, or play once it is prepared */
    public void resumePlayback() {
        if (!prepared || mediaPlayer == null || mediaPlayer.isPlaying())
            playWhenReady = true;
        else {
            if (audioManager != null) {
                if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                    startPlayback();
            }
        }
    }

    private void startPlayback() {
        completed = false;
        mediaPlayer.start();
        if (listener != null)
            listener.onStarted(duration);
        if (progressHandler != null)
            progressHandler.removeCallbacksAndMessages(null);
        progressHandler = new Handler();
        progressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isPlaying()) {
                    if (seekBar != null && !seekBarTracking && !completed)
                        seekBar.setProgress(mediaPlayer.getCurrentPosition());
                    if (listener != null)
                        listener.onProgress(mediaPlayer.getCurrentPosition(), duration);
                    if (progressHandler != null)
                        progressHandler.postDelayed(this, 100);
                }
            }
        }, 1000);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                ErrorLogger.logDebug("RBActivityHelperMedia", "onAudioFocusChange: AUDIOFOCUS_LOSS_TRANSIENT: " + focusChange);
                resumeAfterFocus = isPlaying();
                pausePlayer(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                ErrorLogger.logDebug("RBActivityHelperMedia", "onAudioFocusChange: AUDIOFOCUS_LOSS: " + focusChange);
                resumeAfterFocus = false;
                pausePlayback();
                // Pause playback, etc
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (resumeAfterFocus) {
                    ErrorLogger.logDebug("RBActivityHelperMedia", "onAudioFocusChange: AUDIOFOCUS_GAIN");
                    resumeAfterFocus = false;
                    resumePlayback();
                    break;
                }
            default:
                ErrorLogger.logDebug("RBActivityHelperMedia", "onAudioFocusChange: " + focusChange);
                resumeAfterFocus = false;
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        completed = true;
        if (seekBar != null)
            seekBar.setProgress(0);
        if (listener != null)
            listener.onPlaybackComplete();
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);
        release();
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        super.onPause(owner);
        pausePlayback();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        duration = mp.getDuration();
        if (seekBar != null)
            seekBar.setMax(duration);
        if (listener != null)
            listener.onReady();
        if (playWhenReady)
            resumePlayback();
    }

    private class ControlCallback {
        public void onRelease() {
            if (progressHandler != null)
                progressHandler.removeCallbacksAndMessages(null);
            progressHandler = null;
            seekBar = null;
            seekBarTracking = false;
        }
    }
}
