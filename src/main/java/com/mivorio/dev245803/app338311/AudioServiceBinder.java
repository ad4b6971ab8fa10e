package com.mivorio.dev245803.app338311;

import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
public class AudioServiceBinder<T> extends Binder {

    private final T service;

    public AudioServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
