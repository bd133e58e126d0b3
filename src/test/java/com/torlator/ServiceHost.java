/*
 * The await loop repeats three steps until its condition holds: it delivers every queued start
 * intent to the service instance for its class, runs what is pending on the main looper, and
 * sleeps 10 ms. The map of instances and the start id counter live as long as the host does, so
 * all awaits of one host share them.
 */
package com.torlator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the system's part for services, which Robolectric only records as started: each started
 * service class gets one instance, created on its first start, that receives every start intent.
 * The main looper runs meanwhile, so results posted from background threads arrive.
 */
public class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by the service's class name, so a second start of the same class reaches the instance
     * created the first time.
     */
    private final Map<String, Service> services = new HashMap<String, Service>();
    /**
     * Counts starts across all services, so each onStartCommand gets the next id, beginning at 1.
     */
    private int startId;

    /** Runs started services and the main looper until the condition holds, for at most 10 s. */
    public void await(BooleanSupplier condition) throws Exception {
        // The limit is wall-clock time, not looper time, since background threads run in real
        // time.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Intent intent;
            // Each intent is taken off the recorded queue as it is read, so it is delivered only
            // once.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                Service service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
                    services.put(name, service);
                }
                // Flags are always 0 here.
                service.onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background threads time to post results before the condition
            // is checked again.
            Thread.sleep(10);
        }
    }
}
