package com.fennelix.tahsin.quran.mp3;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, which records started services without running them: runs
 * each service the app starts, as the system would, and delivers the broadcasts on the way. A
 * service started or bound here keeps getting its intents; an IntentService started by the app
 * handles its intent at once. AsyncTasks run inline.
 */
final class ServiceHost {
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /** Robolectric lists bindService intents with the started ones; these are not started. */
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();

    ServiceHost() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    <T extends Service> ServiceController<T> start(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        running.put(type, controller);
        return controller;
    }

    /**
     * Starts the services that the screens bind (AudioService, AudioCacheService), so that their
     * bindService calls reach them; returns this host.
     */
    ServiceHost serveBindings() {
        Application app = RuntimeEnvironment.getApplication();
        IBinder audio = start(AudioService.class).get().onBind(new Intent(app, AudioService.class));
        for (String action : List.of(AudioService.ACTION_START, AudioService.ACTION_PLAY)) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), audio);
        }
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, new ComponentName(app, AudioCacheService.class),
                start(AudioCacheService.class).get().onBind(cache));
        bindIntents.add(new Intent.FilterComparison(new Intent(AudioService.ACTION_START, null, app, AudioService.class)));
        bindIntents.add(new Intent.FilterComparison(cache));
        return this;
    }

    /** The running service of that class. */
    <T extends Service> T get(Class<T> type) {
        return type.cast(running.get(type).get());
    }

    /** Starts the service and binds it: the service object its LocalBinder hands out. */
    <T extends Service> T bind(Class<T> type) {
        ServiceController<T> controller = start(type);
        LocalBinder<?> binder = (LocalBinder<?>) controller.get().onBind(new Intent(RuntimeEnvironment.getApplication(), type));
        return type.cast(binder.service.get());
    }

    /** Runs what the app started, until nothing more is started. */
    void settle() {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 100; round++) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
                deliver(intent);
            }
        }
    }

    @SuppressWarnings("unchecked")
    void deliver(Intent intent) {
        Class<? extends Service> type;
        try {
            type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ServiceController<? extends Service> controller = running.get(type);
        if (controller != null) {
            controller.withIntent(intent).startCommand(0, 1);
        } else if (IntentService.class.isAssignableFrom(type)) {
            Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
        } else {
            start(type).withIntent(intent).startCommand(0, 1);
        }
    }

    /** Waits up to five seconds for work on other threads, delivering broadcasts meanwhile. */
    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
