/*
 * Stand-in for the utility library's ServerUtility: tells the application server apart.
 */
package com.icesoft.util;

import javax.servlet.ServletContext;

public class ServerUtility {

    public static boolean isWebLogic(final ServletContext servletContext) {
        final String _serverInfo = servletContext.getServerInfo();
        return _serverInfo != null && _serverInfo.startsWith("WebLogic");
    }
}
