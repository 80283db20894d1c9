/*
 * Adds a time gate to the reference store: tryStart grants at most one start per collect period,
 * under the instance lock, and prunes cleared references when it does; a period of zero or less
 * never starts.
 */
package com.orange.decoder.js.metrics;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SamplingNashornPropertyMapStore extends NashornPropertyMapStore {
    private static final Logger log = LoggerFactory.getLogger(SamplingNashornPropertyMapStore.class);
    @Getter private final long collectPeriodMs;
    @Getter private long lastCollect = 0L;

    boolean tryStart() {
        if(collectPeriodMs > 0) {
            synchronized (this) {
                long now = System.currentTimeMillis();
                // Example: with a 1000 ms period and the last start at 5000, a call at 6000 gets
                // false and a call at 6001 gets true.
                if (now - lastCollect <= collectPeriodMs) {
                    return false;
                }
                lastCollect = now;
                removeClearedReferences();
            }
            return true;
        }
        return false;
    }

    public SamplingNashornPropertyMapStore(int referencesLimit, long collectPeriodMs) {
        super(referencesLimit);
        this.collectPeriodMs = collectPeriodMs;
    }
}
