/*
 * Stand-in for the component library's UnselectEvent: a data table row was unselected. The data table
 * component itself is not rebuilt.
 */
package org.zenlazo.ace.event;

import java.util.EventObject;

public class UnselectEvent extends EventObject {

    private final Object object;

    public UnselectEvent(final Object source, final Object object) {
        super(source);
        this.object = object;
    }

    public Object getObject() {
        return object;
    }
}
