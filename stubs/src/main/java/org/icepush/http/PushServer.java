/*
 * Stand-in for the push framework's PushServer: answers a browser's listen request.
 */
package org.icepush.http;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface PushServer {

    void service(final HttpServletRequest request, final HttpServletResponse response) throws Exception;

    void shutdown();
}
