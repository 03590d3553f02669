package com.mivorio.dev905094.app1036326;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of running the app in Robolectric, for the tests and the start command: it
 * creates the services that the app starts and binds, hands them their intents and runs the main
 * looper.
 */
public class AppHost {
    static final String P = "com.mivorio.dev905094.app1036326.";
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, Service> services = new HashMap<>();
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    private int startId;

    public AppHost() {
        // Any bind gets AudioService's binder, except the AudioCache START intent, which gets the
        // cache service's.
        shadowOf(app).setComponentNameAndServiceForBindService(null, service(AudioService.class).onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                null, service(AudioCacheService.class).onBind(null));
    }

    @SuppressWarnings("unchecked")
    public <S extends Service> S service(Class<S> type) {
        // One instance per service class, made on first use, so starts and binds reach the same
        // object.
        return (S) services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create().get());
    }

    /** Runs the started services and the main looper until done holds; false when it never did. */
    public boolean pump(BooleanSupplier done) throws Exception {
        // At most 300 rounds with 20 ms sleeps, about 6 s plus the work, before giving up.
        for (int i = 0; i < 300; i++) {
            shadowOf(getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                // Start ids count up across all services; each service's last one tells when its
                // stopSelf covers every start.
                lastStartIds.put(service, ++startId);
                service.onStartCommand(intent, 0, startId);
            }
            // Idled again so work posted by onStartCommand runs before done is checked.
            shadowOf(getMainLooper()).idle();
            // An IntentService that stopped itself after its last intent is destroyed, as on a device.
            for (Iterator<Service> it = services.values().iterator(); it.hasNext(); ) {
                Service service = it.next();
                // A stop with an older id leaves the service running, so only a stop id equal to
                // its last start destroys it.
                if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()
                        && Integer.valueOf(shadowOf(service).getStopSelfId()).equals(lastStartIds.get(service))) {
                    service.onDestroy();
                    it.remove();
                }
            }
            if (done.getAsBoolean()) {
                return true;
            }
            // Gives work on other threads time to finish between rounds.
            Thread.sleep(20);
        }
        return false;
    }

    public void destroy() {
        // Destroys every service still held, including ones that never stopped themselves.
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }
}
