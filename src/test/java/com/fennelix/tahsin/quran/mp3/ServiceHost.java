package com.fennelix.tahsin.quran.mp3;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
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

    ServiceHost() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    <T extends Service> ServiceController<T> start(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        running.put(type, controller);
        return controller;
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
            deliver(intent);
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
