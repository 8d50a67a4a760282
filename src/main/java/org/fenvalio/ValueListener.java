/*
 * Receives the change events of a ReadableValue.
 */
package org.fenvalio;

/**
 * Listener of a value; it is called each time the value it listens to changes.
 */
public interface ValueListener<T> {

    /**
     * Called with the old and the new value after a change.
     */
    void valueChanged(ValueEvent<T> event);
}
