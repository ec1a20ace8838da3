/*
 * Wraps a service in a Binder for clients in the same process. Clients call serviceRef.get() and
 * must handle null once the service has been collected.
 */
package com.mivorio.dev842139.app1073262;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to the screens that bind to it. serviceRef leads back to the
 * service itself; it is weak, so a client holding the binder does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
