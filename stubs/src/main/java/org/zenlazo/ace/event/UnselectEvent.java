/*
 * Stand-in for the component library's UnselectEvent: a data table row was unselected. It is
 * queued by the data table stand-in (org.zenlazo.ace.component.datatable.DataTable), which hands
 * it to its rowUnselectListener.
 */
package org.zenlazo.ace.event;

import javax.faces.component.UIComponent;
import javax.faces.event.FacesEvent;
import javax.faces.event.FacesListener;

public class UnselectEvent extends FacesEvent {

    private final Object object;

    public UnselectEvent(final UIComponent component, final Object object) {
        super(component);
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    public boolean isAppropriateListener(final FacesListener listener) {
        return false;
    }

    public void processListener(final FacesListener listener) {
    }
}
