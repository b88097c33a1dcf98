/*
 * Wraps a service instance in a Binder, so a local client can cast the IBinder and call the
 * service directly.
 */
package com.garnotia.life_goes_on_bts_song_offline;

import android.os.Binder;

/**
 * Hands a bound client the service itself, within the same process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
