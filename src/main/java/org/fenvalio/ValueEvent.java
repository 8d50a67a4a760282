/*
 * What a value tells its listeners when it changes: its old and its new value.
 */
package org.fenvalio;

/**
 * One change of a value, holding the value before and after it.
 */
public class ValueEvent<T> {

    private final T oldValue;
    private final T newValue;

    public ValueEvent(T oldValue, T newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /**
     * The value before the change.
     */
    public T getOldValue() {
        return oldValue;
    }

    /**
     * The value after the change.
     */
    public T getNewValue() {
        return newValue;
    }
}
