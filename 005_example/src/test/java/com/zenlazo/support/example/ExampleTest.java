package com.zenlazo.support.example;

import com.icesoft.faces.async.render.RenderManager;
import com.icesoft.faces.webapp.xmlhttp.PersistentFacesState;
import com.icesoft.faces.webapp.xmlhttp.RenderingException;
import com.icesoft.test.WebApplication;
import com.icesoft.test.WebClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The resource table page and its render group in the running web application.
 */
public class ExampleTest {
    private static final Logger RENDER_LOGGER = Logger.getLogger(PersistentFacesState.class.getName());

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
        final String _page = application.newClient().get("/example.xhtml").body;

        assertEquals(Arrays.asList("WP_Security_Whitepaper.pdf", "logo.jpg"), values(_page, "file"));
        assertEquals(Arrays.asList("application/pdf", "image/jpeg"), values(_page, "mime"));
    }

    @Test
    public void anAddedResourceGoesOnTopAndEverySessionOfTheGroupIsRendered() throws Exception {
        final List<String> _renders = Collections.synchronizedList(new ArrayList<String>());
        final Handler _handler = new Handler() {
            public void publish(final LogRecord record) {
                _renders.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        final WebClient _a = application.newClient();
        final WebClient _b = application.newClient();
        _a.get("/example.xhtml");
        _b.get("/example.xhtml");
        RENDER_LOGGER.addHandler(_handler);
        try {
            add(_a, "one.txt", "text/plain");
            final String _page = add(_a, "two.png", "image/png").body;

            assertEquals(Arrays.asList("two.png", "one.txt", "WP_Security_Whitepaper.pdf", "logo.jpg"),
                values(_page, "file"));
            assertEquals(2, Collections.frequency(_renders, "Render view of session '" + _a.session() + "'"));
            assertEquals(2, Collections.frequency(_renders, "Render view of session '" + _b.session() + "'"));
        } finally {
            RENDER_LOGGER.removeHandler(_handler);
        }
    }

    @Test
    public void aMemberWhoseRenderingFailsOrThatIsDisposedLeavesTheGroup() throws Exception {
        final RenderManager _renderManager = new RenderManager();
        final List<TestBean> _failed = new ArrayList<TestBean>();
        final TestBean _sessionless = new TestBean() {
            public void renderingException(final RenderingException exception) {
                _failed.add(this);
                super.renderingException(exception);
            }
        };
        final TestBean _disposed = new TestBean() {
            public void renderingException(final RenderingException exception) {
                _failed.add(this);
                super.renderingException(exception);
            }
        };
        _sessionless.setRenderManager(_renderManager);
        _disposed.setRenderManager(_renderManager);
        _disposed.dispose();

        _renderManager.getOnDemandRenderer("userGroup").requestRender();
        _renderManager.getOnDemandRenderer("userGroup").requestRender();
        assertEquals(Arrays.asList(_sessionless), _failed);
    }

    private static WebClient.Response add(final WebClient client, final String file, final String mime)
        throws Exception {
        return client.submit("/example.xhtml", "add", "add:file", file, "add:mime", mime, "add:add", "Add");
    }

    private static List<String> values(final String page, final String cssClass) {
        final List<String> _values = new ArrayList<String>();
        final Matcher _matcher = Pattern.compile("class=\"" + cssClass + "\">([^<]*)<").matcher(page);
        while (_matcher.find()) {
            _values.add(_matcher.group(1));
        }
        return _values;
    }
}
