package com.icesoft.mobilesimulator.servlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.zenlazo.ace.util.Utils;
import org.zenlazo.util.UserAgentInfo;

/**
 * Servlet serving the ZenlaZo Mobile Simulator page and its bundled resources.
 */
@WebServlet(name = "ZenlaZoMobileSimulatorServlet", urlPatterns = {"/simulator/*"}, loadOnStartup = 1)
public class SimulatorServlet extends HttpServlet {
    private static final long serialVersionUID = -2868125274648915620L;
    // Fixed when the servlet is constructed, so clients see content as changed once per servlet
    // load; startupTime is the same instant formatted as an HTTP date for Last-Modified.
    private final Date lastModified = new Date();
    private String startupTime;
    private ClassLoader loader;
    private ServletContext servletContext;
    // Holds the page HTML after the header marker and the %start.page.small% and
    // %start.page.large% tokens have been replaced during init; service prints it unchanged.
    private String simulatorContent;

    private String startPageSmall;
    private String startPageLarge;

    private static final String KEY_START_PAGE_SMALL = "start.page.small";
    private static final String KEY_START_PAGE_LARGE = "start.page.large";
    private static final String KEY_AUTO_THEME = "auto.theme";

    private static final String PATH_DEFAULT_CONFIG = "META-INF/simulator.properties";
    private static final String PATH_CUSTOM_CONFIG = "/simulator-assets/simulator.properties";
    private static final String PATH_HTML = "META-INF/simulator.html";
    private static final String PATH_CUSTOM_HEADER = "/simulator-assets/simulator-header.html";
    private static final String MARKER_HEADER = "<span id=\"custom-header\"></span>";

    private static final String HEADER_IF_MODIFIED = "If-Modified-Since";
    private static final String HEADER_LAST_MODIFIED = "Last-Modified";
    private static final String HEADER_DATE = "Date";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String MIMETYPE_HTML = "text/html";
    private static final String JSF_PROJECT_STAGE = "javax.faces.PROJECT_STAGE";
    private static final String RUN_IN_PRODUCTION = "com.icesoft.mobilesimulator.RUN_SIMULATOR_IN_PRODUCTION";
    // Both flags are set only from context init parameters in init and together decide whether a
    // page request gets 403.
    private boolean isJSFProductionStage = false;
    private boolean runInProduction = false;
    private static final Logger log = Logger.getLogger(SimulatorServlet.class.getName());

    @Override
    public void init(final ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);
        loader = getClass().getClassLoader();
        servletContext = servletConfig.getServletContext();
        startupTime = Utils.getHttpDateFormat().format(lastModified);
        InputStream in = loader.getResourceAsStream(PATH_HTML);

        //read the default simulator html response
        Scanner s = new Scanner(in).useDelimiter("\\A");
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole
        // stream as one token; an empty resource has no token and yields "".
        simulatorContent = s.hasNext() ? s.next() : "";
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //splice in the custom header content, if any
        loadCustomHeaderContent(servletConfig.getServletContext());

        //apply custom or default configuration values
        loadSimulatorConfiguration(servletConfig.getServletContext());

        // Only a case-insensitive "production" value sets the flag; any other stage or an absent
        // parameter leaves the page available.
        String jsfProjectStageParam = servletConfig.getServletContext().getInitParameter(JSF_PROJECT_STAGE);
        if (jsfProjectStageParam != null && "production".equalsIgnoreCase(jsfProjectStageParam)) {
            isJSFProductionStage = true;
        }

        // Only the literal "true", ignoring case, enables the override; any other value keeps it
        // off.
        String runInProductionParam = servletConfig.getServletContext().getInitParameter(RUN_IN_PRODUCTION);
        if (runInProductionParam != null && "true".equalsIgnoreCase(runInProductionParam)) {
            runInProduction = true;
        }
    }

    private void loadCustomHeaderContent(ServletContext ctx) {
        // getRealPath can return null, for example when the application is not deployed as an
        // expanded directory, and then the marker span stays in the page.
        String path = ctx.getRealPath(PATH_CUSTOM_HEADER);
        if (path != null && path.length() > 0) {
            File headerFile = new File(path);
            StringBuilder headerContent = new StringBuilder();
            if (headerFile.exists()) {
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new FileReader(headerFile));
                    String line = reader.readLine();
                    while(line != null) {
                        // Lines are appended without their terminators, so a multi-line header
                        // file becomes a single line of HTML.
                        headerContent.append(line);
                        line = reader.readLine();
                    }
                    //splice in the custom content, replacing the marker
                    simulatorContent = simulatorContent.replaceFirst(MARKER_HEADER, Matcher.quoteReplacement(headerContent.toString()));
                    //clean up
                    reader.close();
                } catch (IOException e) {
                    // A read failure leaves simulatorContent as it was, with the marker span still
                    // present.
                    e.printStackTrace();
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    //use the externalized configuration properties when present, over the default configuration
    private void loadSimulatorConfiguration(final ServletContext ctx) {
        Properties props = new Properties();
        File propsFile = null;

        // A missing custom file only means the classpath defaults apply.
        String path = ctx.getRealPath(PATH_CUSTOM_CONFIG);
        if (path != null) {
            propsFile = new File(path);
        }

        InputStream in = null;
        try {
            //the defaults first, so that a custom properties file missing a key keeps its default
            in = getClass().getClassLoader().getResourceAsStream(PATH_DEFAULT_CONFIG);
            props.load(in);
            if (propsFile != null && propsFile.exists()) {
                // Closes the classpath stream before in is reassigned, so the finally block only
                // has to close whichever stream is current.
                in.close();
                in = new FileInputStream(propsFile);
                // Loading into the same Properties overwrites keys the file defines and keeps the
                // rest; a file holding only start.page.small still gets the default
                // start.page.large.
                props.load(in);
            }

            startPageSmall = props.getProperty(KEY_START_PAGE_SMALL);
            startPageLarge = props.getProperty(KEY_START_PAGE_LARGE);

            //splice in the properties' url values
            simulatorContent = simulatorContent.replaceAll("%" + KEY_START_PAGE_SMALL + "%", Matcher.quoteReplacement(startPageSmall));
            // quoteReplacement keeps any $ or \ in a URL from being read as a group reference;
            // every occurrence of each token is replaced, not just the first.
            simulatorContent = simulatorContent.replaceAll("%" + KEY_START_PAGE_LARGE + "%", Matcher.quoteReplacement(startPageLarge));
        } catch (IOException ioe) {
            // When loading fails, the start page fields and the placeholders in the page can
            // remain as they were.
            ioe.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Overrides service rather than doGet, so every HTTP method gets the same conditional,
    // resource and page handling.
    public void service(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse)
    throws ServletException, IOException {

        final String modifedHeader = httpServletRequest.getHeader(HEADER_IF_MODIFIED);
        if (null != modifedHeader) {
            try {
                // Example: the servlet started at 12:00:00.700 and the client sends 12:00:00;
                // 12:00:00.000 plus 1000 ms is 12:00:01.000, which is later than 12:00:00.700, so
                // the client gets 304.
                Date modifiedSince = Utils.getHttpDateFormat().parse(modifedHeader);
                //add 1000 ms since a HttpDateFormat parse does not provide the milliseconds
                if ((modifiedSince.getTime() + 1000) > lastModified.getTime()) {
                    httpServletResponse.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                    httpServletResponse.setDateHeader(HEADER_DATE, new Date().getTime());
                    httpServletResponse.setDateHeader(HEADER_LAST_MODIFIED, lastModified.getTime());
                    return;
                }

            } catch (final ParseException e) {
                // An unparseable header is logged at FINE only, and the request falls through to a
                // full response.
                log.log(Level.FINE, "failed to parse date: " + modifedHeader, e);
            } catch (final NumberFormatException e) {
                log.log(Level.FINE, "failed to parse date: " + modifedHeader, e);
            }
        }

        // Path info is null for a request to /simulator with no trailing slash, which also leads
        // to the page branch.
        String path = httpServletRequest.getPathInfo();
        //the page itself is served for /simulator and /simulator/
        path = "/".equals(path) ? "" : path;
        String mimeType = null;
        if (path != null && !"".equals(path)) {
            // Resources resolve under META-INF on the classpath; /css/app.css maps to
            // META-INF/css/app.css.
            String resourceAbsPath = "META-INF" + path;
            // A path with a ".." segment is never looked up and gets the same 404 as a missing
            // resource.
            InputStream in = isWithinResourceBase(path) ? loader.getResourceAsStream(resourceAbsPath) : null;
            if (null == in) {
                httpServletResponse.sendError(HttpServletResponse.SC_NOT_FOUND, "Resource not found, :( " + resourceAbsPath + ", path=" + path);
                return;
            }
            mimeType = servletContext.getMimeType(path);
            httpServletResponse.setHeader(HEADER_CONTENT_TYPE, mimeType);
            // Resources carry the startup time as Last-Modified, the same instant the 304 check
            // compares against.
            httpServletResponse.setHeader(HEADER_LAST_MODIFIED, startupTime);
            OutputStream out = httpServletResponse.getOutputStream();
            try {
                Utils.copyStream(in, out);
            } finally {
                in.close();
            }
        } else if (path == null || "".equals(path)) {

            // The production-stage block applies only to the page, not to resources, and the
            // override parameter lifts it.
            if (isJSFProductionStage && !runInProduction) {
                httpServletResponse.sendError(HttpServletResponse.SC_FORBIDDEN,
                        "The ZenlaZo EE Mobile Simulator is not available in JSF Production Project Stage.");
                return;
            }

            final UserAgentInfo ua = new UserAgentInfo(httpServletRequest.getHeader("User-Agent"));

            // The older-browser check comes first, so such a browser gets this message even if it
            // is also not a desktop browser; both cases answer 400.
            if (ua.isIE9orLess()) {
                httpServletResponse.sendError(HttpServletResponse.SC_BAD_REQUEST,
                        "The ZenlaZo EE Mobile Simulator is not supported for Internet Explorer 9 or less. Please use a modern browser.");
                return;
            }

            if (!ua.isDesktopBrowser()) {
                httpServletResponse.sendError(HttpServletResponse.SC_BAD_REQUEST,
                        "The ZenlaZo EE Mobile Simulator is not supported for mobile browsers. Please use a desktop browser.");
                return;
            }

            httpServletResponse.setHeader(HEADER_CONTENT_TYPE, MIMETYPE_HTML);
            httpServletResponse.setHeader(HEADER_LAST_MODIFIED, startupTime);

            // The string prepared in init is written as-is; nothing is templated per request.
            httpServletResponse.getOutputStream().print(simulatorContent);
        }
    }

    private static boolean isWithinResourceBase(final String path) {
        // Splits on both forward and back slashes, so a ".." segment is found whichever separator
        // it uses; names like "..foo" or "a..b" are ordinary segments and pass.
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }
}
