/*
 * Stand-in for the component library's UserAgentInfo: what kind of browser a User-Agent header
 * (possibly absent) names.
 */
package org.zenlazo.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserAgentInfo {

    private static final Pattern MSIE = Pattern.compile("MSIE (\\d+)");
    private static final Pattern MOBILE = Pattern.compile(
            "Mobi|Android|iPhone|iPad|iPod|Tablet|BlackBerry|BB10|Windows Phone|Opera Mini|Silk|Kindle");

    private final String userAgent;

    public UserAgentInfo(final String userAgent) {
        this.userAgent = userAgent == null ? "" : userAgent;
    }

    public boolean isIE9orLess() {
        final Matcher _matcher = MSIE.matcher(userAgent);
        return _matcher.find() && Integer.parseInt(_matcher.group(1)) <= 9;
    }

    public boolean isDesktopBrowser() {
        return !MOBILE.matcher(userAgent).find();
    }
}
