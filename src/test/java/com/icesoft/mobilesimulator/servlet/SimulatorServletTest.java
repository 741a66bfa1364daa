/*
 * Runs the simulator servlet alone in a servlet context whose resource base is a fresh temporary
 * folder, so each test decides which asset files exist. start builds that context, maps the
 * servlet under /simulator/, passes any init parameters and keeps the application in a field that
 * tearDown stops after every test. The tests cover the rendered page with default and overridden
 * start pages and header, refusal by user agent and by project stage, serving of bundled files,
 * and conditional GET against the modification time.
 */
package com.icesoft.mobilesimulator.servlet;

import com.icesoft.test.WebApplication;
import com.icesoft.test.WebClient;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zenlazo.ace.util.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The simulator servlet in a servlet container, over a web application folder of its own.
 */
public class SimulatorServletTest {
    /**
     * User-Agent values: IE9 is expected to be refused, IE10 accepted and PHONE refused as a
     * mobile browser.
     */
    private static final String IE9 = "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0)";
    private static final String IE10 = "Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.1; Trident/6.0)";
    private static final String PHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) Mobile/15E148";

    /**
     * A new empty folder for each test serves as the web application root, and the rule removes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder webapp = new TemporaryFolder();

    /**
     * Set by start; a test that calls start twice must stop the first application itself, as the
     * production-stage test does.
     */
    private WebApplication application;

    @After
    public void tearDown() throws Exception {
        application.stop();
    }

    @Test
    public void aDesktopBrowserGetsThePageWithTheDefaultStartPages() throws Exception {
        final WebClient.Response _response = start().get("/simulator/");

        assertEquals(200, _response.status);
        assertTrue(_response.header("Content-Type").startsWith("text/html"));
        // Without an assets folder both start pages default to pages one level above /simulator/.
        assertTrue(_response.body.contains("src=\"../poll.xhtml\""));
        assertTrue(_response.body.contains("src=\"../example.xhtml\""));
        // The default header is an empty span.
        assertTrue(_response.body.contains("<span id=\"custom-header\"></span>"));
        // Last-Modified must parse in the HTTP date format.
        assertNotNull(Utils.getHttpDateFormat().parse(_response.header("Last-Modified")));
    }

    @Test
    public void theApplicationsOwnAssetsReplaceTheStartPagesAndTheHeader() throws Exception {
        // The servlet takes its overrides from simulator-assets under the web application root.
        final File _assets = webapp.newFolder("simulator-assets");
        Files.write(new File(_assets, "simulator.properties").toPath(),
            "start.page.small=small.xhtml\nstart.page.large=large.xhtml\n".getBytes("UTF-8"));
        // The header has a newline inside and one at the end; the page shows it with line breaks
        // removed, so "Our\nheader" becomes "Ourheader".
        Files.write(new File(_assets, "simulator-header.html").toPath(), "<h1>Our\nheader</h1>\n".getBytes("UTF-8"));
        final String _page = start().get("/simulator/").body;

        assertTrue(_page.contains("src=\"small.xhtml\""));
        assertTrue(_page.contains("src=\"large.xhtml\""));
        assertTrue(_page.contains("<h1>Ourheader</h1>"));
        assertFalse(_page.contains("custom-header"));
    }

    @Test
    public void aStartPageTheAssetsLeaveOutKeepsItsDefaultAndTheHeaderIsTakenAsItStands() throws Exception {
        final File _assets = webapp.newFolder("simulator-assets");
        Files.write(new File(_assets, "simulator.properties").toPath(), "start.page.small=small.xhtml\n".getBytes("UTF-8"));
        // "$1" and a backslash are special in a regex replacement string; the page must show them
        // exactly as written.
        Files.write(new File(_assets, "simulator-header.html").toPath(), "<h1>$1 off C:\\temp</h1>".getBytes("UTF-8"));
        final String _page = start().get("/simulator/").body;

        assertTrue(_page.contains("src=\"small.xhtml\""));
        // The properties leave out the large start page, so it keeps its default.
        assertTrue(_page.contains("src=\"../example.xhtml\""));
        assertTrue(_page.contains("<h1>$1 off C:\\temp</h1>"));
    }

    @Test
    public void oldInternetExplorerAndMobileBrowsersAreRefused() throws Exception {
        final WebClient _client = start();
        final WebClient.Response _response = _client.get("/simulator/", "User-Agent", IE9);

        assertEquals(400, _response.status);
        assertTrue(_response.body.contains("Internet Explorer 9 or less"));
        // IE10 must be accepted while IE9 is refused.
        assertEquals(200, _client.get("/simulator/", "User-Agent", IE10).status);
        assertEquals(400, _client.get("/simulator/", "User-Agent", PHONE).status);
    }

    @Test
    public void theProductionStageClosesTheSimulatorUnlessAllowed() throws Exception {
        // The Production stage gives 403 unless the run-in-production parameter is true.
        assertEquals(403, start("javax.faces.PROJECT_STAGE", "Production").get("/simulator/").status);
        // The field is about to be replaced by the second start, so the first application is
        // stopped here or it would never be stopped.
        application.stop();
        assertEquals(200, start("javax.faces.PROJECT_STAGE", "Production",
            "com.icesoft.mobilesimulator.RUN_SIMULATOR_IN_PRODUCTION", "true").get("/simulator/").status);
    }

    @Test
    public void bundledFilesAreServedAndOthersAreNotFound() throws Exception {
        final WebClient _client = start();
        final WebClient.Response _response = _client.get("/simulator/simulator.html");

        assertEquals(200, _response.status);
        assertTrue(_response.header("Content-Type").startsWith("text/html"));
        // The bundled template is served raw with its placeholders, unlike the page rendered at
        // /simulator/.
        assertTrue(_response.body.contains("%start.page.small%"));
        assertEquals(404, _client.get("/simulator/missing.html").status);
        // An encoded backslash after ".." must not reach files outside the bundled set.
        assertEquals(404, _client.get("/simulator/..%5CMANIFEST.MF").status);
    }

    @Test
    public void notModifiedSinceStartUp() throws Exception {
        final WebClient _client = start();

        // An If-Modified-Since of now is not older than the start, so the answer is 304; the epoch
        // is older, so the full page comes back with 200.
        assertEquals(304, _client.get("/simulator/", "If-Modified-Since",
            Utils.getHttpDateFormat().format(new Date())).status);
        assertEquals(200, _client.get("/simulator/", "If-Modified-Since",
            Utils.getHttpDateFormat().format(new Date(0))).status);
    }

    private WebClient start(final String... initParameters) throws Exception {
        // SESSIONS turns on session support in the context.
        final ServletContextHandler _context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        _context.setResourceBase(webapp.getRoot().getAbsolutePath());
        // Init order 1 has the servlet initialised when the context starts rather than on its
        // first request.
        _context.addServlet(SimulatorServlet.class, "/simulator/*").setInitOrder(1);
        application = WebApplication.start(_context, initParameters);
        return application.newClient();
    }
}
