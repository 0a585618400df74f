/*
 * Lazy holder: the JVM creates INSTANCE the first time InstanceHolder is used, and the private
 * constructor blocks other instances.
 */
package com.fennelix.tahsin.quran.mp3;

public final class Singleton {
    private Singleton() {}

    static final class InstanceHolder {
        public static final Singleton INSTANCE = new Singleton();
    }
}
