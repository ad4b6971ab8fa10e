package com.mivorio.dev245803.app338311;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Executor;

/**
 * Android's part that Robolectric leaves to its caller: the media the players find, the services
 * the screens start and bind, and background tasks run to their end before the main thread goes
 * on.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    /** The last launched screen's controller, for the later steps of its life. */
    ActivityController<? extends Activity> controller;
    private int startId;

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(30000, 100);
            }
        });
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
    }

    /** Starts the screen as the launcher does, then runs what it started. */
    <T extends Activity> T launch(Class<T> screen) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        ActivityController<T> launched = Robolectric.buildActivity(screen, main).setup();
        controller = launched;
        run();
        return launched.get();
    }

    /** Delivers the started services' commands and the broadcasts that follow, until all is done. */
    @SuppressWarnings("unchecked")
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                if (type == AudioService.class) {
                    audioService.onStartCommand(started, 0, ++startId);
                } else if (IntentService.class.isAssignableFrom(type)) {
                    IntentService service = Robolectric.buildIntentService((Class<? extends IntentService>) type, started)
                            .create().get();
                    java.lang.reflect.Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, started);
                } else {
                    Robolectric.buildService(type, started).create().startCommand(0, ++startId);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
