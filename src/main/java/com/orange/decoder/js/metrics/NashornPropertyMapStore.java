/*
 * Keeps weak references to Nashorn property maps in a synchronized set, so the maps can still be
 * garbage collected. Each add first drops cleared references and empties the whole set once the
 * live ones reach the limit, and count reports only live references.
 */
package com.orange.decoder.js.metrics;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.openjdk.nashorn.internal.runtime.PropertyMap;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NashornPropertyMapStore {
    private static final Logger log = LoggerFactory.getLogger(NashornPropertyMapStore.class);
    @Getter
    private final int referencesLimit;
    @Getter
    private final Set<UniqueWeakReference<PropertyMap>> references = Collections.synchronizedSet(new HashSet<>());

    void add(PropertyMap propertyMap) {
        removeClearedReferences();
        this.references.add(new UniqueWeakReference<>(propertyMap));
    }

    void removeClearedReferences() {
        this.references.removeIf(ref -> ref.get() == null);
        // Example: with a limit of 3 and three live references, the next add empties the set and
        // then stores one, leaving one; a limit of 0 keeps at most one.
        if(this.references.size() >= referencesLimit) {
            this.references.clear();
        }
    }

    /** @return count of stored property maps whose weak references are not cleared */
    long count() {
        // Streaming a synchronized set is not atomic, so the set's own lock is held for the whole
        // traversal.
        synchronized (references) {
            return references.stream().filter(ref -> ref.get() != null).count();
        }
    }

    /** A weak reference whose equality and hash follow its referent while it is not cleared */
    static class UniqueWeakReference<T> extends WeakReference<T> {
        public UniqueWeakReference(T referent) {
            super(referent);
        }
        @Override
        public int hashCode() {
            // While the referent is alive, hash and equality follow the map, so two references to
            // equal maps collapse into one set entry.
            return get() == null ? super.hashCode() : get().hashCode();
        }
        @Override
        public boolean equals(Object obj) {
            if(obj == null) return false;
            if(obj.getClass() != getClass()) return false;
            if(get() == null) return super.equals(obj);
            return Objects.equals(get(), ((WeakReference<?>) obj).get());
        }
    }

    public NashornPropertyMapStore(final int referencesLimit) {
        this.referencesLimit = referencesLimit;
    }
}
