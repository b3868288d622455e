/*
 * Runs MusicPlayService on Robolectric's ShadowMediaPlayer, which plays nothing but follows the
 * durations and errors registered for each data source. Commands go in as broadcasts under the
 * action prefix. Every PLAY_STATE and PLAY_UPDATE_PROGRESS broadcast sent back is collected in
 * received, newest last. The create listener captures the MediaPlayer the service makes, so tests
 * can check its playing state and position. Shadow playback time moves with the paused main
 * looper, so tests advance it with idle or idleFor.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
    private static final String ACTION = "com.solvito.hushi.tiku.action.";
    private static final String LOCAL = "/sdcard/listen.mp3";
    private static final String REMOTE = "http://127.0.0.1/listen.mp3";

    private final List<Intent> received = new ArrayList<>();
    private Application app;
    private ServiceController<MusicPlayService> controller;
    private MediaPlayer player;
    private boolean destroyed;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Durations of 60,000 and 90,000 ms; the second MediaInfo argument is the preparation
        // delay, 0 here.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL), new MediaInfo(60_000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new MediaInfo(90_000, 0));
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION + "PLAY_STATE");
        filter.addAction(ACTION + "PLAY_UPDATE_PROGRESS");
        // Registered on the application, so it hears the service's broadcasts in order of
        // delivery.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Keeps the last MediaPlayer created.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        controller = Robolectric.buildService(MusicPlayService.class).create();
    }

    @After
    public void tearDown() {
        // Tests that destroy the service themselves set destroyed, so it isn't destroyed twice.
        if (!destroyed) {
            controller.destroy();
        }
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Delivery and the service's reaction run on the main looper, so idle applies the command
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent play(String path) {
        // newmediapath names the source to play.
        return new Intent(ACTION + "PLAY").putExtra("newmediapath", path);
    }

    /**
     * Newest broadcast with the given action, or null when none came.
     */
    private Intent last(String action) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if ((ACTION + action).equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        return null;
    }

    @Test
    public void playPauseResumeAndCompletion() {
        send(play(LOCAL));
        assertTrue(player.isPlaying());
        // playState 1 is expected while playing and 4 after completion or failure; playduration
        // carries the source's 60,000 ms.
        assertEquals(1, last("PLAY_STATE").getIntExtra("playState", 0));
        assertEquals(60_000, last("PLAY_STATE").getIntExtra("playduration", 0));

        send(new Intent(ACTION + "PAUSE"));
        assertFalse(player.isPlaying());
        // newmedia false is expected to resume the current player instead of loading a source.
        send(new Intent(ACTION + "PLAY").putExtra("newmedia", false));
        assertTrue(player.isPlaying());

        // 61 s of looper time passes the 60 s duration, so the shadow completes playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(4, last("PLAY_STATE").getIntExtra("playState", 0));
    }

    @Test
    public void seekMovesReportedProgress() throws Exception {
        send(play(LOCAL));
        // Progress reports arrive off the main thread, so the loop idles and sleeps until one
        // reaches 30,000.
        send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", 30_000));

        long end = System.currentTimeMillis() + 5_000;
        Intent progress = null;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            progress = last("PLAY_UPDATE_PROGRESS");
            if (progress != null && progress.getIntExtra("currentProgress", 0) >= 30_000) {
                break;
            }
            Thread.sleep(20);
        }
        // Exact equality holds because idle never advances the clock, so the position stays at the
        // seek point.
        assertEquals(30_000, progress.getIntExtra("currentProgress", 0));
    }

    @Test
    public void fromAnalyStartsAtGivenPoint() {
        // Starts playback at playstartmills, 20,000 ms, with the caller giving a playduration of
        // 45,000.
        send(play(REMOTE).putExtra("fromanaly", true)
                .putExtra("playduration", 45_000).putExtra("playstartmills", 20_000));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(player.isPlaying());
        // With the clock not moved, the position is still exactly the start point.
        assertEquals(20_000, player.getCurrentPosition());
        // In this mode the state broadcast is expected to leave out playduration.
        assertFalse(last("PLAY_STATE").hasExtra("playduration"));
    }

    @Test
    public void failuresReachErrorPaths() throws Exception {
        String broken = "/sdcard/broken.mp3";
        // setDataSource on this path throws, which must end in playState 4 and no playback.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("bad file"));
        send(play(broken));
        assertFalse(player.isPlaying());
        assertEquals(4, last("PLAY_STATE").getIntExtra("playState", 0));
        // Cleared so that the second half can't pass on the earlier state 4.
        received.clear();

        MediaInfo info = new MediaInfo(90_000, 0);
        // The shadow raises an error one second into playback; idleFor of two seconds reaches it.
        info.scheduleErrorAtOffset(1_000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // Replaces the REMOTE info from setUp with this failing one.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), info);
        send(play(REMOTE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(4, last("PLAY_STATE").getIntExtra("playState", 0));
    }

    @Test
    public void destroyWhileProgressThreadSleepsEndsIt() throws Exception {
        send(play(LOCAL));
        // A real sleep gives the progress thread time to start and sleep between updates.
        Thread.sleep(200);
        // workThread is private, so reflection fetches it to check that it ends.
        Field field = MusicPlayService.class.getDeclaredField("workThread");
        field.setAccessible(true);
        Thread worker = (Thread) field.get(controller.get());

        controller.destroy();
        destroyed = true;
        // Waits up to three seconds; a thread alive after that was not ended by destroy.
        worker.join(3_000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void stopServiceActionStopsService() {
        send(new Intent(ACTION + "PLAY_STOP_SERVICE"));
        // isStoppedBySelf is true once the service has called stopSelf.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
