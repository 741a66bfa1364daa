package com.icesoft.faces.demo.poll;

import com.icesoft.test.WebApplication;
import com.icesoft.test.WebClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The poll application with messaging off and polls dropped as soon as they are idle.
 */
public class PollAloneTest {
    private static WebApplication application;

    @BeforeClass
    public static void setUp() throws Exception {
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
        assertTrue(_page.contains("<span id=\"messaging\">off, this node works alone</span>"));

        assertEquals("[Alone]", PollApplicationTest.create(_client, "Alone", "No cluster").values("statement").toString());
    }

    @Test
    public void anIdlePollIsDroppedByTheCheckEveryMinute() throws Exception {
        final WebClient _client = application.newClient();
        _client.get("/poll.xhtml?realm=idle");
        assertEquals("[Idle]", PollApplicationTest.create(_client, "Idle", "Soon gone").values("statement").toString());

        for (int i = 0; i < 70 && _client.get("/poll.xhtml?realm=idle").body.contains("Idle"); i++) {
            Thread.sleep(1000);
        }
        assertEquals("[]", _client.get("/poll.xhtml?realm=idle").values("statement").toString());
    }
}
