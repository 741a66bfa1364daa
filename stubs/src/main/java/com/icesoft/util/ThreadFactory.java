/*
 * Stand-in for the utility library's ThreadFactory: daemon threads named "PREFIX N".
 */
package com.icesoft.util;

import java.util.concurrent.atomic.AtomicInteger;

public class ThreadFactory implements java.util.concurrent.ThreadFactory {

    private final AtomicInteger counter = new AtomicInteger();
    private String prefix = "Thread";

    public void setPrefix(final String prefix) {
        this.prefix = prefix;
    }

    public Thread newThread(final Runnable runnable) {
        final Thread _thread = new Thread(runnable, prefix + " " + counter.incrementAndGet());
        _thread.setDaemon(true);
        return _thread;
    }
}
