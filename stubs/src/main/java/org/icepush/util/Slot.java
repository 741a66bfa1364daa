/*
 * Stand-in for the push framework's Slot: a shared, changeable value.
 */
package org.icepush.util;

public class Slot {

    private volatile Object value;

    public Slot(final Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public long getLongValue() {
        return ((Number) value).longValue();
    }

    public void setValue(final Object value) {
        this.value = value;
    }
}
