/*
 * Servlet entry point that wires a push server into the container and forwards every request to
 * it. init reads configuration from the servlet context under the prefix com.icesoft.push and
 * builds one ScheduledThreadPoolExecutor. It then creates the MainServlet and, through
 * setUpMessageService, the StatusManager and PushMessageService, and all of them share that
 * executor. Both of the latter are published in PushInternalContext under their class names.
 * service delegates each request to the MainServlet, and destroy stops the components before
 * shutting the executor down.
 */
package com.icesoft.push.servlet;

import com.icesoft.net.messaging.MessageServiceClient;
import com.icesoft.net.messaging.jms.JMSAdapter;
import com.icesoft.push.ProductInfo;
import com.icesoft.push.StatusManager;
import com.icesoft.push.messaging.PushMessageService;
import com.icesoft.util.ThreadFactory;

import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.icepush.Configuration;
import org.icepush.PushContext;
import org.icepush.PushInternalContext;
import org.icepush.servlet.PseudoServlet;
import org.icepush.servlet.ServletContextConfiguration;

@SuppressWarnings({"UnusedDeclaration"})
public class ICEpushServlet extends HttpServlet implements Serializable, Servlet, ServletConfig {

    private static final Logger LOGGER = Logger.getLogger(ICEpushServlet.class.getName());
    private static final int DEFAULT_THREAD_POOL_SIZE = 10;

    private PseudoServlet mainServlet;
    private PushMessageService pushMessageService;
    private ScheduledThreadPoolExecutor executor;
    private StatusManager statusManager;

    @Override
    public void destroy() {
        // The components that were given the executor are stopped first, and the executor is shut
        // down only after all of them. The message service is stopped, then torn down, then
        // closed, in that order.
        mainServlet.shutdown();
        statusManager.shutdown();
        pushMessageService.stop();
        pushMessageService.tearDownNow();
        pushMessageService.close();
        executor.shutdownNow();
    }

    @Override
    public void init(final ServletConfig servletConfig) throws ServletException {
        // Product info is logged before super.init, and only when INFO is enabled, so the string
        // is not built otherwise.
        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.log(Level.INFO, new ProductInfo().toString());
        }
        super.init(servletConfig);
        final ServletContext _servletContext = servletConfig.getServletContext();

        final Configuration _configuration = new ServletContextConfiguration("com.icesoft.push", _servletContext);

        final ThreadFactory _threadFactory = new ThreadFactory();
        _threadFactory.setPrefix(ProductInfo.PRODUCT + " Thread");
        // The core pool size comes from the threadPoolSize attribute; when that attribute is
        // absent, the pool gets the default of 10 threads. The thread factory is given a prefix
        // built from the product name.
        executor = new ScheduledThreadPoolExecutor(
            _configuration.getAttributeAsInteger("threadPoolSize", DEFAULT_THREAD_POOL_SIZE), _threadFactory);
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, ProductInfo.PRODUCT + " - Thread Pool: " + executor.getCorePoolSize());
        }
        // The MainServlet is built before the message service. Both flags are false, so blocking
        // connections are not terminated on shutdown and the MainServlet prints no product info.
        // It receives the same executor as the other components.
        mainServlet = newMainServlet(_servletContext, false, false, executor);
        try {
            setUpMessageService(_servletContext, _configuration);
        } catch (final ServletException exception) {
            // The container calls no destroy after a failed init, so init releases what it made.
            mainServlet.shutdown();
            pushMessageService.close();
            executor.shutdownNow();
            throw exception;
        }
    }

    @SuppressWarnings({"MethodMayBeStatic"})
    protected PseudoServlet newMainServlet(
        final ServletContext servletContext, final boolean terminateBlockingConnectionOnShutdown,
        final boolean printProductInfo, final ScheduledThreadPoolExecutor executor) {
        // The push group manager class name is stored in the context before the MainServlet is
        // constructed, so it is already present when that object is created.
        servletContext.setAttribute("org.icepush.PushGroupManager", "com.icesoft.push.LocalPushGroupManager");
        return new MainServlet(servletContext, terminateBlockingConnectionOnShutdown, printProductInfo, executor);
    }

    @SuppressWarnings({"MethodMayBeStatic"})
    protected PushMessageService newPushMessageService(
        final ServletContext servletContext, final ScheduledThreadPoolExecutor executor,
        final Configuration configuration) {
        // The client is named after the product with an MSC suffix and works through a JMSAdapter
        // bound to this servlet context. The push context is the one obtained for the same servlet
        // context.
        return new PushMessageService(
            PushContext.getInstance(servletContext), new MessageServiceClient(
                ProductInfo.PRODUCT + " MSC", new JMSAdapter(servletContext), servletContext), executor, configuration,
            true);
    }

    protected StatusManager newStatusManager(
        final ScheduledThreadPoolExecutor executor, final Configuration configuration) {
        return new StatusManager(executor, configuration);
    }

    @Override
    protected void service(final HttpServletRequest request, final HttpServletResponse response)
        throws IOException, ServletException {
        // ServletException and IOException pass through unchanged. Any other exception from the
        // delegate, checked or not, is wrapped in a RuntimeException because this method may
        // declare nothing else.
        try {
            mainServlet.service(request, response);
        } catch (final ServletException exception) {
            throw exception;
        } catch (final IOException exception) {
            throw exception;
        } catch (final Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    private void setUpMessageService(final ServletContext servletContext, final Configuration configuration)
        throws ServletException {
        // The status manager is created and registered before the message service exists. The
        // message service is registered only after setUpNow succeeds and it has started, and
        // statusManager.start comes after both.
        statusManager = newStatusManager(executor, configuration);
        PushInternalContext.getInstance().setAttribute(StatusManager.class.getName(), statusManager);
        pushMessageService = newPushMessageService(servletContext, executor, configuration);
        final String _serverInfo = servletContext.getServerInfo();
        // When the server info starts with either of these two prefixes, setup runs on a new
        // thread: init returns at once, and a failure is only logged, never thrown. For any other
        // server, a failed setUpNow throws a ServletException, which makes init release what it
        // created and rethrow.
        if (_serverInfo.startsWith("JBoss Web/3.0.0-CR1") ||
            _serverInfo.startsWith("JBoss Web/3.0.0-CR2")) {
            new Thread(
                new Runnable() {
                    public void run() {
                        if (pushMessageService.setUpNow()) {
                            pushMessageService.start();
                            PushInternalContext.getInstance()
                                .setAttribute(PushMessageService.class.getName(), pushMessageService);
                            statusManager.start();
                        } else {
                            LOGGER.log(Level.SEVERE, "Unable to set up Push Message Service MSC.");
                        }
                    }
                }).start();
        } else {
            if (pushMessageService.setUpNow()) {
                pushMessageService.start();
                PushInternalContext.getInstance().setAttribute(PushMessageService.class.getName(), pushMessageService);
                statusManager.start();
            } else {
                throw new ServletException("Unable to set up Push Message Service MSC.");
            }
        }
    }
}
