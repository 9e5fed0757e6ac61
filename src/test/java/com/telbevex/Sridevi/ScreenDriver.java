package com.telbevex.Sridevi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import mediaserver.MediaServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Plays the system's part for the screens under Robolectric: the device's media player knows every
 * source as five seconds long, bindService is answered with the AudioService's or the
 * AudioCacheService's own binder, and the intents the app starts run on those services, on the
 * downloader's worker (kept running, so a cancel reaches its download) or, for the other services,
 * on an IntentService.
 */
final class ScreenDriver {
    static final int DURATION_MS = 5000;

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio;
    final ServiceController<AudioCacheService> cache;
    private ServiceController<FileDownloader> downloader;
    private int startId;

    ScreenDriver() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        audio = Robolectric.buildService(AudioService.class);
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.get().onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.telbevex.Sridevi.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(new Intent()));
        // AudioService binds the cache service as it is created.
        audio.create();
    }

    /** Opens a screen as the launcher does and runs what it starts until it settles. */
    <A extends Activity> ActivityController<A> launch(Class<A> screen) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
        runStartedServices();
        return controller;
    }

    /** Runs every intent started so far, idling the main looper after each so broadcasts arrive. */
    void runStartedServices() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, ++startId);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.withIntent(intent).startCommand(0, ++startId);
            } else if (name.equals(FileDownloader.class.getName())) {
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class).create();
                }
                downloader.withIntent(intent).startCommand(0, ++startId);
            } else {
                try {
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent)
                            .create().handleIntent().destroy();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            idle();
        }
    }

    /**
     * Starts the media server (on its own folder, or on another) on its fixed port, waiting while another run on this machine holds
     * the port (up to two minutes).
     */
    static MediaServer startServer() throws IOException, InterruptedException {
        return startServer(new File("stubs/mediaserver"));
    }

    static MediaServer startServer(File folder) throws IOException, InterruptedException {
        for (int tries = 0; ; tries++) {
            try {
                return MediaServer.start(MediaServer.PORT, folder);
            } catch (BindException e) {
                if (tries == 240) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /** Runs the started services until the condition holds, for work on background threads (10 s at most). */
    void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            runStartedServices();
        }
    }

    /** Lets time pass on the main looper (the service's progress ticks). */
    void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
