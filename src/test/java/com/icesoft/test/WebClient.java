/*
 * Sends HTTP requests to one base URL and carries cookies from each response into the next, like a
 * browser. Both get and submit go through request, which does the same steps each time: it sends
 * the stored cookies, writes a form body when one is given, and stores any Set-Cookie pairs. It
 * then reads the body even on error statuses and keeps the first view state found in the page. So
 * submit needs an earlier response that carried a view state, and session() needs one that set
 * JSESSIONID.
 */
package com.icesoft.test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A browser of its own: keeps its cookies and the last JSF view state it was given.
 */
public class WebClient {
    /**
     * Captures the value attribute of a javax.faces.ViewState element, but only when name comes
     * before value in the same tag.
     */
    private static final Pattern VIEW_STATE = Pattern.compile("name=\"javax.faces.ViewState\"[^>]*value=\"([^\"]*)\"");

    private final String baseURL;
    /**
     * Insertion order fixes the order of the Cookie header, and a cookie set again keeps its place
     * with the new value.
     */
    private final Map<String, String> cookieMap = new LinkedHashMap<String, String>();
    private String viewState;

    WebClient(final String baseURL) {
        this.baseURL = baseURL;
    }

    /**
     * GET with request headers given as name, value, ...
     */
    public Response get(final String path, final String... headers) throws Exception {
        return request(path, null, headers);
    }

    /**
     * Posts a JSF form: the form's own field, the fields given as name, value, ..., and the view
     * state of the last page.
     */
    public Response submit(final String path, final String form, final String... fields) throws Exception {
        // The form ID is not encoded. For example, form "add" with fields "add:file", "one.txt"
        // gives add=add&add%3Afile=one.txt, followed by the view state.
        final StringBuilder _body = new StringBuilder(form + "=" + form);
        for (int i = 0; i < fields.length; i += 2) {
            _body.append('&').append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
                .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        _body.append("&javax.faces.ViewState=").append(URLEncoder.encode(viewState, "UTF-8"));
        return request(path, _body.toString());
    }

    /**
     * The ID of this browser's session, as the container names it.
     */
    public String session() {
        final String _cookie = cookieMap.get("JSESSIONID");
        // Cuts at the first dot, so "abc123.node0" gives "abc123", and a value without a dot is
        // returned whole.
        return _cookie.indexOf('.') == -1 ? _cookie : _cookie.substring(0, _cookie.indexOf('.'));
    }

    private Response request(final String path, final String body, final String... headers) throws Exception {
        final HttpURLConnection _connection = (HttpURLConnection) new URL(baseURL + path).openConnection();
        // Without a read timeout, a server that never answers would hang the test instead of
        // failing it.
        _connection.setReadTimeout(30000);
        _connection.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) Firefox/120.0");
        for (int i = 0; i < headers.length; i += 2) {
            _connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        final StringBuilder _cookies = new StringBuilder();
        for (final Map.Entry<String, String> _cookie : cookieMap.entrySet()) {
            // "; " goes only between pairs, so a single cookie gives just name=value.
            _cookies.append(_cookies.length() == 0 ? "" : "; ").append(_cookie.getKey()).append('=')
                .append(_cookie.getValue());
        }
        if (_cookies.length() != 0) {
            _connection.setRequestProperty("Cookie", _cookies.toString());
        }
        if (body != null) {
            _connection.setDoOutput(true);
            _connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            final OutputStream _out = _connection.getOutputStream();
            _out.write(body.getBytes(StandardCharsets.UTF_8));
            _out.close();
        }
        // Reading the status sends the request, so the header reads below see this response.
        final int _status = _connection.getResponseCode();
        if (_connection.getHeaderFields().get("Set-Cookie") != null) {
            for (final String _setCookie : _connection.getHeaderFields().get("Set-Cookie")) {
                // Only name=value before the first ';' is kept, so attributes such as Path are
                // dropped. The value is cut at the first '=', so a value containing '=' stays
                // whole.
                final String _pair = _setCookie.split(";")[0];
                cookieMap.put(_pair.substring(0, _pair.indexOf('=')), _pair.substring(_pair.indexOf('=') + 1));
            }
        }
        // For statuses of 400 and above getInputStream throws, so the error stream is read
        // instead; it can be null, hence the check.
        final InputStream _in = _status >= 400 ? _connection.getErrorStream() : _connection.getInputStream();
        final ByteArrayOutputStream _content = new ByteArrayOutputStream();
        if (_in != null) {
            _in.transferTo(_content);
            _in.close();
        }
        final Response _response = new Response(_status, _content.toString("UTF-8"), _connection);
        final Matcher _matcher = VIEW_STATE.matcher(_response.body);
        // A page without a view state leaves the previous one in place for the next submit.
        if (_matcher.find()) {
            viewState = _matcher.group(1);
        }
        return _response;
    }

    public static class Response {
        public final int status;
        public final String body;
        /**
         * Held so headers can still be read after the body has been consumed.
         */
        private final HttpURLConnection connection;

        Response(final int status, final String body, final HttpURLConnection connection) {
            this.status = status;
            this.body = body;
            this.connection = connection;
        }

        public String header(final String name) {
            return connection.getHeaderField(name);
        }

        /**
         * The texts of the elements of the CSS class, in page order.
         */
        public List<String> values(final String cssClass) {
            final List<String> _values = new ArrayList<String>();
            // Matches only an attribute that is exactly this class followed by '>', and takes the
            // text up to the next '<'. For example, class="file">logo.jpg< yields "logo.jpg".
            final Matcher _matcher = Pattern.compile("class=\"" + cssClass + "\">([^<]*)<").matcher(body);
            while (_matcher.find()) {
                _values.add(_matcher.group(1));
            }
            return _values;
        }
    }
}
