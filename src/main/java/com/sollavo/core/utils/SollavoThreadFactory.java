/*
 * Names each thread after the given name plus a running number, for example "io-1" then "io-2".
 * The atomic counter gives distinct numbers even when threads are made at the same time, and each
 * factory counts from 1.
 */
package com.sollavo.core.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class SollavoThreadFactory implements ThreadFactory {

    private final String _name;
    private final AtomicInteger _count = new AtomicInteger();

    public SollavoThreadFactory(String name) {
        _name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, _name + "-" + _count.incrementAndGet());
    }
}
