/*
 * Gives a bound client the service through serviceReference; the client calls get() and must
 * handle null once the service has been collected.
 */
package com.quaderio.best_country_songs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service. It holds the service weakly, so a client that
 * outlives the service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
