/*
 * Stand-in for the component library's SelectEvent: a data table row was selected. The data table
 * component itself is not rebuilt.
 */
package org.zenlazo.ace.event;

import java.util.EventObject;

public class SelectEvent extends EventObject {

    private final Object object;

    public SelectEvent(final Object source, final Object object) {
        super(source);
        this.object = object;
    }

    public Object getObject() {
        return object;
    }
}
