/*
 * A plain holder of one value, which tells its listeners the old and new value on each set.
 */
package org.fenvalio;

import java.util.ArrayList;
import java.util.List;

/**
 * A value set by its owner; values built from it follow each change.
 */
public class GenericValue<T> implements ReadableValue<T> {

    private final List<ValueListener<T>> listeners = new ArrayList<>();
    private T value;

    public GenericValue(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public void addValueListener(ValueListener<T> listener) {
        listeners.add(listener);
    }

    /**
     * Stores the new value, then tells every listener the old and the new one.
     */
    public void set(T value) {
        ValueEvent<T> event = new ValueEvent<>(this.value, value);
        this.value = value;

        for (ValueListener<T> listener : listeners)
            listener.valueChanged(event);
    }
}
