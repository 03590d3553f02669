package com.mivorio.dev905094.app1036326;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a bound service hands its clients: a weak reference to the service itself.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        // The weak reference lets the service be collected while a client still holds the binder,
        // so clients must check get() for null.
        serviceReference = new WeakReference<>(service);
    }
}
