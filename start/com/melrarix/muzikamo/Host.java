package com.melrarix.muzikamo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;

/**
 * The Android host's part that Robolectric leaves out: services the app binds are created and
 * their binders handed over, and intents the app starts are run by one live instance of their
 * service, an IntentService's worker included.
 */
public final class Host {

    private final Application app;
    private final Map<String, Service> services = new HashMap<>();
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private int startId;

    public Host(Application app) {
        this.app = app;
    }

    /**
     * Makes bindService of this class with this action (null for none) connect to its live
     * instance.
     */
    public <T extends Service> T bindable(Class<T> serviceClass, String action) {
        T service = serviceClass.cast(this.service(serviceClass.getName()));
        Intent intent = new Intent(action, null, this.app, serviceClass);
        shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(this.app, serviceClass), service.onBind(intent));
        this.bindIntents.add(new Intent.FilterComparison(intent));
        return service;
    }

    /**
     * Runs every started intent, those started meanwhile too, and returns how many ran. Robolectric
     * records bindService intents among them: those only bind.
     */
    public int runStartedServices() {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(this.app).getNextStartedService()) != null) {
            if (!this.bindIntents.contains(new Intent.FilterComparison(intent))) {
                this.run(intent);
                count++;
            }
        }
        return count;
    }

    public void run(Intent intent) {
        Service service = this.service(intent.getComponent().getClassName());
        service.onStartCommand(intent, 0, ++this.startId);
        if (service instanceof IntentService) {
            try {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Destroys the live services, as the host does when nothing binds or runs them any more.
     */
    public void destroyServices() {
        for (Service service : this.services.values()) {
            service.onDestroy();
        }
        this.services.clear();
    }

    @SuppressWarnings("unchecked")
    private Service service(String className) {
        Service service = this.services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            this.services.put(className, service);
        }
        return service;
    }
}
