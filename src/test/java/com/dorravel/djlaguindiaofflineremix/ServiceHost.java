/*
 * Stands in for the Android system when a test needs the app's started services to run. step idles
 * the main looper, then takes each intent the app passed to startService from the application
 * shadow. For each one it creates the service on first use and calls onStartCommand with a rising
 * start id. It idles again after each command, because a command can post work or start further
 * services. runUntil repeats step with short sleeps so work on services' own threads can finish,
 * and destroyAll ends every created service at teardown.
 */
package com.dorravel.djlaguindiaofflineremix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the host's part under Robolectric: creates each service the app starts and hands it its
 * commands, as Android would, and runs the main looper. Services' own threads run freely.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per class name; a service is created once and reused for later commands and
     * binds until destroyAll.
     */
    private final Map<String, ServiceController<? extends Service>> services =
            new HashMap<String, ServiceController<? extends Service>>();
    /** Every service command delivered, in order. */
    final List<Intent> started = new ArrayList<Intent>();
    /**
     * Shared across all services and never reset, so the first delivered command gets 1.
     */
    private int startId;

    /** Delivers what the main looper holds and the service commands sent meanwhile. */
    void step() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            started.add(next);
            // Services are looked up by the component class name, so an intent without a component
            // would throw here.
            service(next.getComponent().getClassName()).onStartCommand(next, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Steps until the condition holds; fails after ten seconds. */
    void runUntil(Callable<Boolean> condition) throws Exception {
        // The ten-second limit is checked only after a step, so a condition that holds at once
        // never waits.
        long end = System.currentTimeMillis() + 10000;
        step();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The short sleep lets services' background threads progress between steps.
            Thread.sleep(5);
            step();
        }
    }

    /** Steps for the given time, for what should not happen. */
    void runFor(long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        // Stepping until the time has passed keeps delivering commands and looper work throughout.
        runUntil(() -> System.currentTimeMillis() >= end);
    }

    IBinder bind(Class<? extends Service> type) {
        return service(type.getName()).onBind(new Intent(app, type));
    }

    int startsOf(Class<? extends Service> type) {
        int count = 0;
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(type.getName())) count++;
        }
        return count;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    private Service service(String className) {
        ServiceController<? extends Service> service = services.get(className);
        if (service == null) {
            try {
                // Created but not started; onStartCommand is delivered later by step.
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, service);
        }
        return service.get();
    }

    /** Destroys the services, as when the app ends. */
    void destroyAll() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        // Cleared so a later step or bind creates fresh instances.
        services.clear();
    }
}
