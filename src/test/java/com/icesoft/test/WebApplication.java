package com.icesoft.test;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * The program, or one servlet context of it, in an embedded Jetty on a free loopback port.
 */
public class WebApplication {
    private final Server server;

    private WebApplication(final Server server) {
        this.server = server;
    }

    /**
     * The web application as the war makes it: src/main/webapp with the compiled classes, its
     * annotations scanned; the given context parameters (name, value, ...) added.
     */
    public static WebApplication start(final String... initParameters) throws Exception {
        return start((java.io.File) null, initParameters);
    }

    /**
     * The web application with an override descriptor (a web.xml whose entries replace the
     * application's own), or none when null.
     */
    public static WebApplication start(final java.io.File overrideDescriptor, final String... initParameters)
        throws Exception {
        final WebAppContext _context = new WebAppContext();
        if (overrideDescriptor != null) {
            _context.setOverrideDescriptor(overrideDescriptor.getAbsolutePath());
        }
        _context.setResourceBase("src/main/webapp");
        _context.setParentLoaderPriority(true);
        _context.setConfigurations(new Configuration[] {
            new WebInfConfiguration() {
                @Override
                protected List<Resource> findClassDirs(final WebAppContext context) {
                    return Arrays.asList(Resource.newResource(new java.io.File("target/classes")));
                }
            },
            new WebXmlConfiguration(), new AnnotationConfiguration()});
        return start(_context, initParameters);
    }

    public static WebApplication start(final ServletContextHandler context, final String... initParameters)
        throws Exception {
        for (int i = 0; i < initParameters.length; i += 2) {
            context.setInitParameter(initParameters[i], initParameters[i + 1]);
        }
        context.setContextPath("/");
        final Server _server = new Server(new InetSocketAddress("127.0.0.1", 0));
        _server.setHandler(context);
        _server.start();
        return new WebApplication(_server);
    }

    public WebClient newClient() {
        return new WebClient("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
    }

    /**
     * Ends the session of the given ID, as its timing out would.
     */
    public void endSession(final String id) {
        server.getChildHandlerByClass(SessionHandler.class).getSession(id).invalidate();
    }

    public void stop() throws Exception {
        server.stop();
    }
}
