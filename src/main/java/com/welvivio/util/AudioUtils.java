package com.welvivio.util;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.widget.Button;
import android.widget.TextView;

import com.welvivio.widget.Toaster;

/**
 * Plays one audio file or URL at a time for VoicePlayingDialog. A new playAudio stops the one
 * before it.
 */
public class AudioUtils {

    private static AudioUtils instance = new AudioUtils();

    /**
     * null while nothing is loaded.
     */
    private MediaPlayer mediaPlayer;

    private AudioUtils() {
    }

    public static AudioUtils getInstance() {
        return instance;
    }

    /**
     * Loads the file or URL without blocking, starts it once prepared and then calls listener.
     * When it cannot be played, a toast shows and dialog (if any) is dismissed.
     */
    public void playAudio(String path, final Dialog dialog, final MediaPlayer.OnPreparedListener listener) {
        stopPlay();
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                if (listener != null) {
                    listener.onPrepared(mp);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(player, dialog);
                return true;
            }
        });
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            fail(player, dialog);
        }
    }

    private void fail(MediaPlayer player, Dialog dialog) {
        // Only the current player is released; a late error of an older one changes nothing.
        if (player == mediaPlayer) {
            stopPlay();
            Toaster.show("播放失败，请稍后再试");
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Safe to call when nothing plays.
     */
    public void stopPlay() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                // not started yet
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Moves to percent (0-100) of the duration and shows that time in timeView.
     */
    public void seek(int percent, TextView timeView) {
        if (mediaPlayer == null) {
            return;
        }
        try {
            int position = (int) (mediaPlayer.getDuration() * (long) percent / 100);
            mediaPlayer.seekTo(position);
            if (timeView != null) {
                timeView.setText(TimeUtils.format2Time(position));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses when playing, plays on otherwise; the button reads "暂停" while playing and "播放"
     * while paused.
     */
    public void resume(Button button) {
        if (mediaPlayer == null) {
            return;
        }
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                button.setText("播放");
            } else {
                mediaPlayer.start();
                button.setText("暂停");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }
}
