package com.fennelix.tahsin.quran.mp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that no two PendingIntents of the app share.
 */
final class DownloadRequestCodes {
    private static final AtomicInteger next = new AtomicInteger(1000);

    private DownloadRequestCodes() {}

    static int nextCode() {
        return next.getAndIncrement();
    }
}
