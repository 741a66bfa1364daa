/*
 * Starts the web application once for the whole class and drives the example page through separate
 * WebClient instances, each with its own session. The tests check the file and mime columns, and
 * count per-session render messages logged under PersistentFacesState after adds. They also run a
 * RenderManager group directly with a bean created outside any session, and end one session on the
 * server before adding from another.
 */
package com.zenlazo.support.example;

import com.icesoft.faces.async.render.RenderManager;
import com.icesoft.faces.webapp.xmlhttp.PersistentFacesState;
import com.icesoft.faces.webapp.xmlhttp.RenderingException;
import com.icesoft.test.LogRecorder;
import com.icesoft.test.WebApplication;
import com.icesoft.test.WebClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The resource table page and its render group in the running web application.
 */
public class ExampleTest {
    /**
     * Started in setUp and stopped in tearDown, so all tests share one server.
     */
    private static WebApplication application;

    @BeforeClass
    public static void setUp() throws Exception {
        application = WebApplication.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        application.stop();
    }

    @Test
    public void thePageListsTheInitialResources() throws Exception {
        final WebClient.Response _page = application.newClient().get("/example.xhtml");

        // values reads the class="file" cells in page order, so the order of the initial rows is
        // part of the check.
        assertEquals(Arrays.asList("WP_Security_Whitepaper.pdf", "logo.jpg"), _page.values("file"));
        assertEquals(Arrays.asList("application/pdf", "image/jpeg"), _page.values("mime"));
    }

    @Test
    public void anAddedResourceGoesOnTopAndEverySessionOfTheGroupIsRendered() throws Exception {
        final WebClient _a = application.newClient();
        final WebClient _b = application.newClient();
        _a.get("/example.xhtml");
        _b.get("/example.xhtml");
        // Attached only after both pages have loaded, so only renders caused by the adds are
        // counted.
        final LogRecorder _renders = new LogRecorder(PersistentFacesState.class.getName());
        try {
            add(_a, "one.txt", "text/plain");
            final WebClient.Response _page = add(_a, "two.png", "image/png");

            // Each added resource goes on top, ahead of the initial two.
            assertEquals(Arrays.asList("two.png", "one.txt", "WP_Security_Whitepaper.pdf", "logo.jpg"),
                _page.values("file"));
            // Two adds, each rendering every session of the group once, give 2. That includes the
            // submitting session, and the message text must match exactly.
            assertEquals(2, Collections.frequency(_renders.getMessages(), "Render view of session '" + _a.session() + "'"));
            assertEquals(2, Collections.frequency(_renders.getMessages(), "Render view of session '" + _b.session() + "'"));
        } finally {
            _renders.close();
        }
    }

    @Test
    public void aMemberWhoseRenderingFailsLeavesTheGroup() throws Exception {
        // A fresh RenderManager, not the application's, so the group holds only this bean.
        final RenderManager _renderManager = new RenderManager();
        final List<TestBean> _failed = new ArrayList<TestBean>();
        final TestBean _sessionless = new TestBean() {
            public void renderingException(final RenderingException exception) {
                _failed.add(this);
                super.renderingException(exception);
            }
        };
        _sessionless.setRenderManager(_renderManager);

        // The second request is what checks removal: a member still in the group would fail again
        // and appear twice in _failed.
        _renderManager.getOnDemandRenderer("userGroup").requestRender();
        _renderManager.getOnDemandRenderer("userGroup").requestRender();
        assertEquals(Arrays.asList(_sessionless), _failed);
    }

    @Test
    public void theMemberOfASessionThatEndsIsDisposedAndLeavesTheGroup() throws Exception {
        final WebClient _ended = application.newClient();
        final WebClient _other = application.newClient();
        _ended.get("/example.xhtml");
        _other.get("/example.xhtml");
        // Ended before the recorder and stderr capture start, so only the add's effects are
        // observed.
        application.endSession(_ended.session());
        final PrintStream _err = System.err;
        final ByteArrayOutputStream _errors = new ByteArrayOutputStream();
        final LogRecorder _renders = new LogRecorder(PersistentFacesState.class.getName());
        // Autoflushing capture of stderr, where a RenderingException trace from the ended
        // session's member would appear.
        System.setErr(new PrintStream(_errors, true));
        try {
            assertEquals("three.txt", add(_other, "three.txt", "text/plain").values("file").get(0));
        } finally {
            // Restored in finally so later tests write to the real stderr even if the add fails.
            System.setErr(_err);
            _renders.close();
        }
        // The captured output is the assertion message, so a failure shows the trace.
        assertFalse(_errors.toString(), _errors.toString().contains(RenderingException.class.getName()));
        assertTrue(_renders.getMessages().contains("Render view of session '" + _other.session() + "'"));
    }

    private static WebClient.Response add(final WebClient client, final String file, final String mime)
        throws Exception {
        // Field names carry the form ID prefix, and "add:add" is the submitting button.
        return client.submit("/example.xhtml", "add", "add:file", file, "add:mime", mime, "add:add", "Add");
    }

}
