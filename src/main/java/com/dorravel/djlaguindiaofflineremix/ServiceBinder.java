/*
 * Returns the service object given at construction, typed by T, so a client bound in the same
 * process calls it directly.
 */
package com.dorravel.djlaguindiaofflineremix;

import android.os.Binder;

/**
 * Hands a local service to the clients bound to it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
