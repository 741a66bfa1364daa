/*
 * Checks the poll application when it runs without cluster messaging. The shared application is
 * started once for the class with messaging disabled and the idle limit at zero. One test instead
 * starts its own deployment with a broker URL it cannot reach. Each test opens its own client and
 * uses its own realm query parameter, so polls from one test stay out of another's listing. Polls
 * are created through PollApplicationTest.create, so both classes submit the create form the same
 * way.
 */
package com.icesoft.faces.demo.poll;

import com.icesoft.test.WebApplication;
import com.icesoft.test.WebClient;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The poll application with messaging off and polls dropped as soon as they are idle.
 */
public class PollAloneTest {
    /**
     * Shared by every test in the class; started once in setUp and stopped once in tearDown.
     */
    private static WebApplication application;

    @BeforeClass
    public static void setUp() throws Exception {
        // Settings are passed as alternating name and value strings; a maxTimeNoActivity of 0 is
        // what lets the last test see its poll dropped.
        application = WebApplication.start(
            "com.icesoft.faces.demo.poll.messagingEnabled", "false",
            "com.icesoft.faces.demo.poll.maxTimeNoActivity", "0");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        application.stop();
    }

    @Test
    public void withMessagingOffThePageWorksAloneAndSaysSo() throws Exception {
        final WebClient _client = application.newClient();
        final String _page = _client.get("/poll.xhtml?realm=alone").body;
        // The messaging span must say that this node runs on its own.
        assertTrue(_page.contains("<span id=\"messaging\">off, this node works alone</span>"));

        // values("statement") gathers the statement column of the rendered listing, and the
        // bracketed text is the List's toString, so exactly one poll must be listed in this realm.
        assertEquals("[Alone]", PollApplicationTest.create(_client, "Alone", "No cluster").values("statement").toString());
    }

    @Test
    public void withNoBrokerReachableThePageWorksAloneAndSaysSo() throws Exception {
        // A deployment whose push servlet is not started: it would not start without its broker.
        final File _descriptor = File.createTempFile("override-web", ".xml");
        // The descriptor must stay on disk while the extra deployment may read it; deleteOnExit
        // removes it when the JVM exits.
        _descriptor.deleteOnExit();
        // A load-on-startup of -1 keeps the push servlet from starting with the context, so the
        // deployment can start even with the unreachable broker set below.
        Files.write(_descriptor.toPath(), ("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\">"
            + "<servlet><servlet-name>Push Servlet</servlet-name>"
            + "<servlet-class>com.icesoft.push.servlet.ICEpushServlet</servlet-class>"
            + "<load-on-startup>-1</load-on-startup></servlet></web-app>").getBytes("UTF-8"));
        // A separate deployment, so the unreachable broker setting does not reach the shared
        // application used by the other tests.
        final WebApplication _application = WebApplication.start(_descriptor,
            "com.icesoft.net.messaging.jms.brokerURL", "tcp://127.0.0.1:1");
        try {
            final WebClient _client = _application.newClient();
            assertTrue(_client.get("/poll.xhtml?realm=nobroker").body
                .contains("<span id=\"messaging\">off, this node works alone</span>"));
            assertEquals("[No broker]",
                PollApplicationTest.create(_client, "No broker", "Alone").values("statement").toString());
        } finally {
            // Stopping in finally shuts the extra deployment down even when an assertion fails.
            _application.stop();
        }
    }

    @Test
    public void anIdlePollIsDroppedByTheCheckEveryMinute() throws Exception {
        final WebClient _client = application.newClient();
        _client.get("/poll.xhtml?realm=idle");
        assertEquals("[Idle]", PollApplicationTest.create(_client, "Idle", "Soon gone").values("statement").toString());

        // Reloads once a second for up to 70 tries and stops early once "Idle" no longer appears,
        // which leaves room for one full minute of the idle check.
        for (int i = 0; i < 70 && _client.get("/poll.xhtml?realm=idle").body.contains("Idle"); i++) {
            Thread.sleep(1000);
        }
        // If the loop ran out of tries the poll is still listed and this fails; otherwise the
        // realm's listing is empty.
        assertEquals("[]", _client.get("/poll.xhtml?realm=idle").values("statement").toString());
    }
}
