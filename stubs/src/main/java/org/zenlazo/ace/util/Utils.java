/*
 * Stand-in for the component library's Utils: HTTP dates and stream copying.
 */
package org.zenlazo.ace.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

    /**
     * A new RFC 1123 format in GMT, as HTTP dates are written ("Sun, 06 Nov 1994 08:49:37 GMT").
     */
    public static DateFormat getHttpDateFormat() {
        final DateFormat _dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        _dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return _dateFormat;
    }

    public static void copyStream(final InputStream in, final OutputStream out) throws IOException {
        final byte[] _buffer = new byte[4096];
        int _count;
        while ((_count = in.read(_buffer)) != -1) {
            out.write(_buffer, 0, _count);
        }
        out.flush();
    }
}
