package com.icesoft.faces.demo.poll;

import javax.annotation.PostConstruct;
import javax.faces.bean.ApplicationScoped;
import javax.faces.bean.ManagedBean;

import org.icepush.Configuration;
import org.icepush.ConfigurationException;
import org.icepush.servlet.ServletContextConfiguration;

/**
 * <p>The application's settings, read from the context parameters (else
 *    the system properties) named "com.icesoft.faces.demo.poll.NAME":</p>
 *
 * <ul>
 *   <li>pushMode – "push" renders the polls' group on every change
 *       (default "push"),</li>
 *   <li>maxTimeNoActivity – the minutes after which an idle poll is dropped
 *       (default 30),</li>
 *   <li>messagingEnabled – whether the polls are shared with the other nodes
 *       (default true).</li>
 * </ul>
 */
@ManagedBean(name = "applicationConfiguration")
@ApplicationScoped
public class ApplicationConfiguration {
    private String pushMode;

    private int maxTimeNoActivity;

    private boolean messagingEnabled;

    public static ApplicationConfiguration getInstance() {
        // The name must match the one in @ManagedBean on this class.
        return (ApplicationConfiguration) FacesUtils.getManagedBean("applicationConfiguration");
    }

    public String getPushMode() {
        return pushMode;
    }

    public int getMaxTimeNoActivity() {
        return maxTimeNoActivity;
    }

    public boolean isMessagingEnabled() {
        return messagingEnabled;
    }

    @PostConstruct
    public void setUp() {
        Configuration _configuration = new ServletContextConfiguration("com.icesoft.faces.demo.poll",
                FacesUtils.getServletContext());

        pushMode = getAttribute(_configuration, "pushMode", "push");
        maxTimeNoActivity = _configuration.getAttributeAsInteger("maxTimeNoActivity", 30);
        messagingEnabled = Boolean.parseBoolean(getAttribute(_configuration, "messagingEnabled", "true"));
    }

    private static String getAttribute(final Configuration configuration,
                                       final String name,
                                       final String defaultValue) {
        try {
            return configuration.getAttribute(name);
        } catch (ConfigurationException exception) {
            return defaultValue;
        }
    }
}
