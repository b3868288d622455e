/*
 * Plays one audio path with a MediaPlayer, controlled by broadcasts that require a custom
 * permission, and reports back by broadcast. PLAY_STATE carries 1 once a prepared source starts
 * and 4 on completion or load failure, CURRENT_MUSIC_CHANGED carries the buffer percent, and a
 * worker thread sends the position about once a second. The worker sleeps on its own monitor
 * whenever nothing is playing; play, seekTo, onPrepared and onDestroy call notify on it to wake
 * it. Fields such as currentPath, totalDuration, currentPrecent, isFromAnaly and startMills are
 * set by the receiver or player callbacks and read by play and seekTo.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.IBinder;

public class MusicPlayService extends Service {

    private MediaPlayer player;
    /**
     * True only after pause() actually paused a playing player; it lets play(false) resume in
     * place instead of reloading the source.
     */
    private boolean isPause;
    private Thread workThread;
    /**
     * needUpdate gates the progress broadcasts and isLooper keeps the worker alive; onDestroy
     * clears both so the worker can end.
     */
    private boolean needUpdate;
    private boolean isLooper;
    private InnerReceiver receiver;
    /**
     * Latest buffering percent (0 to 100), reset to 0 when a new source loads; seekTo uses it to
     * bound remote seeks.
     */
    private int currentPrecent = 0;
    private String currentPath = "";
    private int totalDuration = 0;
    /**
     * Set from the PLAY extra "fromanaly"; when true, totalDuration and startMills come from the
     * intent and not from the player.
     */
    private boolean isFromAnaly = false;
    private int startMills = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        isPause = false;
        player = new MediaPlayer();
        // Completion reports playState 4, the same code play() sends when loading fails.
        player.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Intent broadcast = new Intent("com.solvito.hushi.tiku.action.PLAY_STATE");
                broadcast.putExtra("playState", 4);
                sendBroadcast(broadcast);
            }
        });
        player.setOnErrorListener(new OnErrorListener() {

            // Returning false means MediaPlayer goes on to call the completion listener, so an
            // error also ends up as playState 4.
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                switch (what) {
                    default:
                        break;
                }
                return false;
            }
        });
        player.setOnPreparedListener(new OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // In the isFromAnaly case playback jumps to startMills and the duration from the
                // intent is kept; otherwise the real duration is read here and sent as
                // "playduration".
                if (isFromAnaly) {
                    player.seekTo(startMills);
                } else {
                    totalDuration = player.getDuration();
                }
                player.start();
                // Wakes the worker so position broadcasts start as soon as playback does.
                synchronized (workThread) {
                    try {
                        workThread.notify();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Intent broadcast = new Intent("com.solvito.hushi.tiku.action.PLAY_STATE");
                broadcast.putExtra("playState", 1);
                if (!isFromAnaly) {
                    broadcast.putExtra("playduration", totalDuration);
                }
                sendBroadcast(broadcast);
            }
        });
        player.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {

            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                currentPrecent = percent;
                Intent intent = new Intent("com.solvito.hushi.tiku.action.CURRENT_MUSIC_CHANGED");
                intent.putExtra("secondaryProgress", percent);
                sendBroadcast(intent);
            }
        });
        needUpdate = true;
        isLooper = true;
        // broadcasts the playback position every second while playing, then waits to be notified
        workThread = new Thread() {
            @Override
            public void run() {
                while (isLooper) {
                    // Runs while playing and broadcasts the position about every 1000 ms; pause,
                    // stop or completion make isPlaying false and drop the thread into the wait
                    // below.
                    while (needUpdate && player.isPlaying()) {
                        Intent intent = new Intent("com.solvito.hushi.tiku.action.PLAY_UPDATE_PROGRESS");
                        intent.putExtra("currentProgress", player.getCurrentPosition());
                        sendBroadcast(intent);
                        try {
                            sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Inside this anonymous Thread, "this" is workThread itself. So the notify()
                    // calls on workThread elsewhere are what release this untimed wait. The checks
                    // inside the lock keep a notify that came after the loop above from being
                    // lost, and once onDestroy has cleared isLooper, the thread no longer waits.
                    synchronized (this) {
                        try {
                            if (isLooper && !(needUpdate && player.isPlaying())) wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        workThread.start();
        receiver = new InnerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solvito.hushi.tiku.action.PAUSE");
        filter.addAction("com.solvito.hushi.tiku.action.STOP");
        filter.addAction("com.solvito.hushi.tiku.action.PLAY");
        filter.addAction("com.solvito.hushi.tiku.action.SEEKTO");
        filter.addAction("com.solvito.hushi.tiku.action.PLAY_STOP_SERVICE");
        filter.addAction("com.solvito.hushi.tiku.action.ACTIVITY_STARTED");
        filter.addAction("com.solvito.hushi.tiku.action.ACTIVITY_STOP");
        registerReceiver(receiver, filter, "com.solvito.custom.permission", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Flags are cleared before the notify, so the woken worker exits its loops instead of
        // waiting again.
        isLooper = false;
        needUpdate = false;
        isPause = false;
        synchronized (workThread) {
            try {
                workThread.notify();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        player.release();
        unregisterReceiver(receiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressWarnings("deprecation")
    public void play(boolean isNewMedia) {
        if (isPause && !isNewMedia) {
            player.start();
        } else {
            try {
                player.reset();
                if (currentPath.equals("")) {
                    return;
                }
                currentPrecent = 0;
                player.setDataSource(currentPath);
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                if (currentPath.contains("http:")) {
                    player.prepareAsync();
                } else {
                    player.prepare();
                    player.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Intent broadcast = new Intent("com.solvito.hushi.tiku.action.PLAY_STATE");
                broadcast.putExtra("playState", 4);
                sendBroadcast(broadcast);
            }
        }
        isPause = false;
        synchronized (workThread) {
            try {
                workThread.notify();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only a player that is actually playing is paused, so isPause is never set for a stopped
     * player.
     */
    public void pause() {
        if (player.isPlaying()) {
            player.pause();
            isPause = true;
        }
    }

    /**
     * Clearing isPause makes the next PLAY without a new source take the reload path and prepare
     * currentPath again.
     */
    public void stop() {
        player.stop();
        isPause = false;
    }

    public void seekTo(int time) {
        // only seek inside the part that is already buffered
        int seekLimit = totalDuration * currentPrecent / 100;
        int mediaLength = totalDuration;
        if (isFromAnaly) {
            // Example: totalDuration 60000, startMills 30000 and currentPrecent 50 give
            // seekLimit = 45000 and mediaLength = 90000. Without isFromAnaly, 60000 at 50 gives
            // seekLimit = 30000.
            seekLimit = (totalDuration + startMills) * currentPrecent / 100;
            mediaLength = totalDuration + startMills;
        }
        // Paths without "http" get a limit equal to the full length, so any time from 0 up to
        // mediaLength minus 1 is accepted; times outside the limits are ignored without any
        // broadcast.
        if (currentPath.contains("http")) {
        } else {
            seekLimit = mediaLength;
        }
        if (time >= 0 && time < mediaLength && time < seekLimit) {
            player.seekTo(time);
            // A seek made while paused also resumes playback and wakes the worker.
            if (isPause) {
                player.start();
                isPause = false;
                synchronized (workThread) {
                    try {
                        workThread.notify();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private class InnerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solvito.hushi.tiku.action.PLAY".equals(action)) {
                // "newmedia" defaults to true, so a PLAY without extras resets the player and
                // reads a new path. With false, the previous path and settings are kept and play
                // resumes or reloads.
                boolean isNewMedia = intent.getBooleanExtra("newmedia", true);
                if (isNewMedia) {
                    player.reset();
                }

                if (isNewMedia) {
                    currentPath = intent.getStringExtra("newmediapath");
                    isFromAnaly = intent.getBooleanExtra("fromanaly", false);

                    if (isFromAnaly) {
                        currentPath = intent.getStringExtra("newmediapath");
                        // Both values default to 0 when the extras are missing.
                        totalDuration = intent.getIntExtra("playduration", 0);
                        startMills = intent.getIntExtra("playstartmills", 0);
                    }
                }
                play(isNewMedia);
            } else if ("com.solvito.hushi.tiku.action.PAUSE".equals(action)) {
                pause();
            } else if ("com.solvito.hushi.tiku.action.STOP".equals(action)) {
                stop();
            } else if ("com.solvito.hushi.tiku.action.SEEKTO".equals(action)) {
                int progress = intent.getIntExtra("currentProgress", 0);
                seekTo(progress);
            } else if ("com.solvito.hushi.tiku.action.PLAY_STOP_SERVICE".equals(action)) {
                // Clearing needUpdate first stops the progress broadcasts before stopSelf leads to
                // onDestroy.
                needUpdate = false;
                stopSelf();
            }
        }
    }

}
