/*
 * Stand-in for the push framework's PseudoServlet: a request handler below a real servlet.
 */
package org.icepush.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface PseudoServlet {

    void service(final HttpServletRequest request, final HttpServletResponse response) throws Exception;

    void shutdown();
}
