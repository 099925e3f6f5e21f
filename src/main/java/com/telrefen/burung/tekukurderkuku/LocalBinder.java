/*
 * Gives the bound client a weak reference to the service, so holding the binder does not keep the
 * service object alive; serviceRef.get() returns null once the service has been collected.
 */
package com.telrefen.burung.tekukurderkuku;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for services bound inside this process: the client reaches the service through
 * serviceRef.
 */
public class LocalBinder<S> extends Binder {

    final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
