/*
 * Stand-in for the push framework's PushContext: the application's handle on the push group
 * manager of this JVM.
 */
package org.icepush;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

public class PushContext {

    private static final Logger LOGGER = Logger.getLogger(PushContext.class.getName());

    public static synchronized PushContext getInstance(final ServletContext servletContext) {
        PushContext _pushContext = (PushContext) servletContext.getAttribute(PushContext.class.getName());
        if (_pushContext == null) {
            _pushContext = new PushContext();
            servletContext.setAttribute(PushContext.class.getName(), _pushContext);
        }
        return _pushContext;
    }

    public void push(final String groupName) {
        final PushGroupManager _pushGroupManager = getPushGroupManager();
        if (_pushGroupManager != null) {
            _pushGroupManager.push(groupName);
        }
    }

    public void push(final String groupName, final PushConfiguration pushConfiguration) {
        final PushGroupManager _pushGroupManager = getPushGroupManager();
        if (_pushGroupManager != null) {
            _pushGroupManager.push(groupName, pushConfiguration);
        }
    }

    public void addGroupMember(final String groupName, final String pushID) {
        final PushGroupManager _pushGroupManager = getPushGroupManager();
        if (_pushGroupManager != null) {
            _pushGroupManager.addMember(groupName, pushID);
        }
    }

    public void removeGroupMember(final String groupName, final String pushID) {
        final PushGroupManager _pushGroupManager = getPushGroupManager();
        if (_pushGroupManager != null) {
            _pushGroupManager.removeMember(groupName, pushID);
        }
    }

    public void backOff(final String browserID, final long delay) {
        final PushGroupManager _pushGroupManager = getPushGroupManager();
        if (_pushGroupManager != null) {
            _pushGroupManager.backOff(browserID, delay);
        }
    }

    private PushGroupManager getPushGroupManager() {
        final PushGroupManager _pushGroupManager =
                (PushGroupManager) PushInternalContext.getInstance().getAttribute(PushGroupManager.class.getName());
        if (_pushGroupManager == null) {
            LOGGER.log(Level.WARNING, "No push group manager is running.");
        }
        return _pushGroupManager;
    }
}
