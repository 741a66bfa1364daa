/*
 * Stand-in for the component library's PushRenderer: hands out a PortableRenderer for the
 * current application.
 */
package org.zenlazo.application;

import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

public class PushRenderer {

    public static PortableRenderer getPortableRenderer() {
        return new PortableRenderer(
                (ServletContext) FacesContext.getCurrentInstance().getExternalContext().getContext());
    }
}
