/*
 * Lets a client bound in the same process cast the binder it receives and call the service object
 * directly.
 */
package com.lanvelin.helensparingga;

import android.os.Binder;

/**
 * Hands the bound service itself to clients in the same process.
 */
class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
