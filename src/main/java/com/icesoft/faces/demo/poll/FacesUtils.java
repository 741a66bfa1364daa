package com.icesoft.faces.demo.poll;

import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

/**
 * <p>Access to the managed beans and the servlet context of the current
 *    Faces request.</p>
 */
public class FacesUtils {
    /**
     * <p>Return the managed bean of the specified name, created if it does
     *    not exist yet in its scope.</p>
     *
     * @param name
     *        The managed bean's name.
     *
     * @return The managed bean.
     */
    public static Object getManagedBean(final String name) {
        FacesContext _facesContext = FacesContext.getCurrentInstance();

        return _facesContext.getApplication().evaluateExpressionGet(_facesContext,
                "#{" + name + "}",
                Object.class);
    }

    /**
     * <p>Return the ServletContext of the current Faces request.</p>
     *
     * @return The ServletContext.
     */
    public static ServletContext getServletContext() {
        return (ServletContext) FacesContext.getCurrentInstance().getExternalContext().getContext();
    }
}
