/*
 * Base of values computed from other values: the result is cached and recomputed on each event
 * of the values listened to.
 */
package org.fenvalio;

import java.util.ArrayList;
import java.util.List;

/**
 * A value of type T computed from values of type E. The first get() computes it; later calls
 * return the cache until an event of a listened value recomputes it and tells this value's own
 * listeners the old and the new result.
 */
public abstract class CachedReadableValue<T, E> implements ReadableValue<T>, ValueListener<E> {

    private final List<ValueListener<T>> listeners = new ArrayList<>();
    private boolean cached;
    protected T cache;

    @Override
    public T get() {
        if (!cached) {
            cache = computeContent();
            cached = true;
        }

        return cache;
    }

    @Override
    public void addValueListener(ValueListener<T> listener) {
        listeners.add(listener);
    }

    /**
     * Recomputes the cache and passes the old and the new result on to the listeners.
     */
    @Override
    public void valueChanged(ValueEvent<E> event) {
        T oldValue = getOldValue(event);
        cache = computeContent();
        cached = true;

        ValueEvent<T> ownEvent = new ValueEvent<>(oldValue, cache);

        for (ValueListener<T> listener : listeners)
            listener.valueChanged(ownEvent);
    }

    /**
     * The result before the change that the event tells of.
     */
    protected abstract T getOldValue(ValueEvent<E> event);

    /**
     * Computes the result from the current values listened to.
     */
    protected abstract T computeContent();
}
