/*
 * Stand-in for the push framework's MainServlet. It makes the push group manager and answers a
 * small push protocol (see the README), by the last segment of the request path:
 *   create-push-id                      a new push ID for the browser (parameter or cookie
 *                                       "browser", made when absent)
 *   add-group-member?group=G&id=P       P joins group G
 *   remove-group-member?group=G&id=P    P leaves group G
 *   notify?group=G                      pushes group G
 *   listen?id=P&id=...&sequence=N       held until one of the push IDs is pushed
 */
package com.icesoft.icepush;

import java.io.IOException;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.icepush.Configuration;
import org.icepush.InternalPushGroupManager;
import org.icepush.LocalPushGroupManager;
import org.icepush.PushContext;
import org.icepush.PushGroupManager;
import org.icepush.PushInternalContext;
import org.icepush.servlet.PseudoServlet;
import org.icepush.servlet.ServletContextConfiguration;

/**
 * Answers each request by the last segment of its path: create-push-id, the three group commands,
 * or listen; anything else gets a 404. A listen request needs a browser ID, taken from the
 * parameter or else the cookie. It is handed to that browser's servlet, which is made and set up
 * on first use. shutdown stops those servlets, the monitoring timer and the push group manager.
 */
public class MainServlet implements PseudoServlet {

    private static final Logger LOGGER = Logger.getLogger(MainServlet.class.getName());
    private static final String BROWSER = "browser";

    protected final PushContext pushContext;
    protected final ServletContext servletContext;
    protected final Timer monitoringScheduler;
    protected final Configuration configuration;
    protected final boolean terminateConnectionOnShutdown;

    private final InternalPushGroupManager pushGroupManager;
    private final ConcurrentMap<String, PseudoServlet> browserBoundServletMap =
            new ConcurrentHashMap<String, PseudoServlet>();
    private final AtomicLong pushIDCounter = new AtomicLong();

    public MainServlet(final ServletContext servletContext) {
        this(servletContext, true);
    }

    public MainServlet(final ServletContext servletContext, final boolean terminateBlockingConnectionOnShutdown) {
        this(servletContext, terminateBlockingConnectionOnShutdown, true);
    }

    public MainServlet(
        final ServletContext servletContext, final boolean terminateBlockingConnectionOnShutdown,
        final boolean printProductInfo) {
        this(servletContext, terminateBlockingConnectionOnShutdown, printProductInfo, null);
    }

    public MainServlet(
        final ServletContext servletContext, final boolean terminateBlockingConnectionOnShutdown,
        final boolean printProductInfo, final ScheduledThreadPoolExecutor executor) {
        if (printProductInfo) {
            LOGGER.log(Level.INFO, "Push framework stand-in");
        }
        this.servletContext = servletContext;
        this.terminateConnectionOnShutdown = terminateBlockingConnectionOnShutdown;
        this.configuration = new ServletContextConfiguration("org.icepush", servletContext);
        this.pushGroupManager = newPushGroupManager();
        PushInternalContext.getInstance().setAttribute(PushGroupManager.class.getName(), pushGroupManager);
        this.pushContext = PushContext.getInstance(servletContext);
        this.monitoringScheduler = new Timer("Push monitoring", true);
    }

    public void service(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final String _uri = request.getRequestURI();
        final String _command = _uri.substring(_uri.lastIndexOf('/') + 1);
        if ("create-push-id".equals(_command)) {
            String _browserID = getBrowserID(request);
            if (_browserID == null) {
                _browserID = UUID.randomUUID().toString().replace("-", "");
                final Cookie _cookie = new Cookie(BROWSER, _browserID);
                _cookie.setPath("/");
                response.addCookie(_cookie);
            }
            respond(response, _browserID + ":" + Long.toString(pushIDCounter.incrementAndGet(), 36));
        } else if ("add-group-member".equals(_command)) {
            pushContext.addGroupMember(request.getParameter("group"), request.getParameter("id"));
            respond(response, "");
        } else if ("remove-group-member".equals(_command)) {
            pushContext.removeGroupMember(request.getParameter("group"), request.getParameter("id"));
            respond(response, "");
        } else if ("notify".equals(_command)) {
            pushContext.push(request.getParameter("group"));
            respond(response, "");
        } else if ("listen".equals(_command) && getBrowserID(request) != null) {
            final String _browserID = getBrowserID(request);
            PseudoServlet _browserBoundServlet = browserBoundServletMap.get(_browserID);
            if (_browserBoundServlet == null) {
                final PseudoServlet _newBrowserBoundServlet = createBrowserBoundServlet(_browserID);
                _browserBoundServlet = browserBoundServletMap.putIfAbsent(_browserID, _newBrowserBoundServlet);
                if (_browserBoundServlet == null) {
                    _browserBoundServlet = _newBrowserBoundServlet;
                } else {
                    _newBrowserBoundServlet.shutdown();
                }
            }
            _browserBoundServlet.service(request, response);
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    public void shutdown() {
        for (final PseudoServlet _browserBoundServlet : browserBoundServletMap.values()) {
            _browserBoundServlet.shutdown();
        }
        monitoringScheduler.cancel();
        pushGroupManager.shutdown();
    }

    protected PseudoServlet createBrowserBoundServlet(final String browserID) {
        final BrowserBoundServlet _browserBoundServlet = new BrowserBoundServlet(
            browserID, pushContext, servletContext, monitoringScheduler, configuration, terminateConnectionOnShutdown);
        _browserBoundServlet.setUp();
        return _browserBoundServlet;
    }

    /**
     * The class named by the context attribute, else the context parameter
     * "org.icepush.PushGroupManager", else LocalPushGroupManager, made through its
     * (ServletContext) constructor.
     */
    private InternalPushGroupManager newPushGroupManager() {
        Object _className = servletContext.getAttribute(PushGroupManager.class.getName());
        if (_className == null) {
            _className = servletContext.getInitParameter(PushGroupManager.class.getName());
        }
        if (_className == null) {
            return new LocalPushGroupManager(servletContext);
        }
        try {
            return (InternalPushGroupManager) Class.forName(_className.toString())
                .getConstructor(ServletContext.class).newInstance(servletContext);
        } catch (final Exception exception) {
            throw new IllegalStateException("Unable to make push group manager " + _className, exception);
        }
    }

    private static String getBrowserID(final HttpServletRequest request) {
        final String _browserID = request.getParameter(BROWSER);
        if (_browserID != null || request.getCookies() == null) {
            return _browserID;
        }
        for (final Cookie _cookie : request.getCookies()) {
            if (BROWSER.equals(_cookie.getName())) {
                return _cookie.getValue();
            }
        }
        return null;
    }

    private static void respond(final HttpServletResponse response, final String text) throws IOException {
        response.setContentType("text/plain");
        response.getWriter().print(text);
    }
}
