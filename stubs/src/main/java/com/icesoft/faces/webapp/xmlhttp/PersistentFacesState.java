/*
 * Stand-in for the faces framework's PersistentFacesState: the session a view was made in. The
 * server-push re-render of that view is not rebuilt: render() logs it, and fails once the
 * session is gone (or when there was none).
 */
package com.icesoft.faces.webapp.xmlhttp;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpSession;

public class PersistentFacesState {

    private static final Logger LOGGER = Logger.getLogger(PersistentFacesState.class.getName());

    private final HttpSession session;

    private PersistentFacesState(final HttpSession session) {
        this.session = session;
    }

    public static PersistentFacesState getInstance() {
        final FacesContext _facesContext = FacesContext.getCurrentInstance();
        return new PersistentFacesState(
                _facesContext == null ? null : (HttpSession) _facesContext.getExternalContext().getSession(true));
    }

    public void render() throws RenderingException {
        if (session == null) {
            throw new RenderingException("No session to render.");
        }
        try {
            session.getLastAccessedTime();
        } catch (final IllegalStateException exception) {
            throw new RenderingException("Session '" + session.getId() + "' is gone.");
        }
        LOGGER.log(Level.INFO, "Render view of session '" + session.getId() + "'");
    }
}
