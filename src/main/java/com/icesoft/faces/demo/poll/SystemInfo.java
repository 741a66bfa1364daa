package com.icesoft.faces.demo.poll;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.bean.ApplicationScoped;
import javax.faces.bean.ManagedBean;

/**
 * <p>The purpose of this bean is to provide system information. It is
 *    recommended to create one instance of this class per application.</p>
 */
@ManagedBean(name = "systemInfo")
@ApplicationScoped
public class SystemInfo {
    /**
     * <p>The Logger instance used by this class to perform the
     *    required logging operations.</p>
     */
    private static final Logger LOGGER =
            Logger.getLogger(SystemInfo.class.getName());

    /**
     * <p>The DateFormat instance used to format the current time in the
     *    <code style:"font-family:'Courier New', monospace;">yyyy-MM-dd
     *    HH:mm</code> format (i.e. "ISO 8601" minus seconds,
     *    milliseconds and time zone). It is not thread-safe, so every use
     *    holds its lock.</p>
     */
    private static final DateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * <p>The host address.</p>
     */
    private String hostAddress;

    /**
     * <p>The host name.</p>
     */
    private String hostName;

    /**
     * <p>Create a new instance of this class.</p>
     */
    public SystemInfo() {
        // Each value has its own fallback, so failing to resolve one does not prevent the other.
        // "[UNKNOWN]" is shown instead.
        try {
            hostAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException exception) {
            hostAddress = "[UNKNOWN]";
        }

        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException exception) {
            hostName = "[UNKNOWN]";
        }
    }

    /**
     * <p>Return the current time in the <code
     *    style:"font-family:'Courier New', monospace;">yyyy-MM-dd
     *    HH:mm</code> format (i.e. "ISO 8601" minus seconds,
     *    milliseconds and time zone).</p>
     * 
     * @return The current time in the <code
     *    style:"font-family:'Courier New', monospace;">yyyy-MM-dd
     *    HH:mm</code> format (i.e. "ISO 8601" minus seconds,
     *    milliseconds and time zone).
     */
    public String getCurrentTime() {
        // The format uses the JVM default time zone. A quarter past two in the afternoon, for
        // example, appears as "14:15" after the date.
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(System.currentTimeMillis());
        }
    }

    /**
     * <p>Return the (application scoped) SystemInfo instance.</p>
     * 
     * @return The (application scoped) SystemInfo instance.
     */
    public static SystemInfo getInstance() {
        // The name must match the one in @ManagedBean on this class.
        return (SystemInfo) FacesUtils.getManagedBean("systemInfo");
    }

    /**
     * <p>Return the Servlet Container's (or Application Server's) version
     *    information.</p>
     * 
     * @return The Servlet Container's (or Application Server's) version
     *    information.
     */
    public String getServerInfo() {
        return FacesUtils.getServletContext().getServerInfo();
    }

    /**
     * Resolved once in the constructor, so it reflects the host's address at bean creation.
     */
    public String getHostAddress() {
        return hostAddress;
    }

    /**
     * Resolved once in the constructor, so a later change of host name is not reflected.
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * <p>Perform the bean set up operations.</p>
     */
    @PostConstruct
    public void setUp() {
    }

    /**
     * <p>Perform the bean tear down operations.</p>
     */
    @PreDestroy
    public void tearDown() {
    }
}
