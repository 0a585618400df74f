package com.fennelix.tahsin.quran.mp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service hands its clients on bind: a weak reference to the service itself, so that
 * a client calls it directly.
 */
public class LocalBinder<T> extends Binder {
    final WeakReference<T> service;

    public LocalBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
