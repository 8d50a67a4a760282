/*
 * A value that can be read and that tells its listeners when it changes.
 */
package org.fenvalio;

/**
 * A readable value that others can listen to.
 */
public interface ReadableValue<T> {

    /**
     * Gives the current value.
     */
    T get();

    /**
     * Registers a listener that is told the old and the new value on each change.
     */
    void addValueListener(ValueListener<T> listener);
}
