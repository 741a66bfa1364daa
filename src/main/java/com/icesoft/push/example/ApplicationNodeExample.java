package com.icesoft.push.example;

import com.icesoft.push.DynamicPushGroupManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

/**
 * Example of the application-node role. It does the part of the push framework that hosts a
 * DynamicPushGroupManager: makes it over a servlet context whose settings name the broker of a
 * running push server node, then adds a push ID to a group, pushes the group and removes the
 * push ID again. Once the node has answered (Acknowledge), these go to the node, which answers
 * the browser listening with that push ID.
 *
 * Arguments: BROKER_URL PUSH_ID GROUP
 */
public class ApplicationNodeExample {
    private static final Logger LOGGER = Logger.getLogger(ApplicationNodeExample.class.getName());

    public static void main(final String[] args) throws Exception {
        final String _pushID = args[1];
        final String _group = args[2];
        final Map<String, String> _initParameterMap = new HashMap<String, String>();
        _initParameterMap.put("com.icesoft.net.messaging.jms.brokerURL", args[0]);

        final DynamicPushGroupManager _pushGroupManager =
            new DynamicPushGroupManager(newServletContext(_initParameterMap));
        try {
            // The node's Acknowledge is handed to the manager on the messaging thread: wait for it.
            Thread.sleep(1000);
            LOGGER.log(Level.INFO, "Adding push ID '" + _pushID + "' to group '" + _group + "'.");
            _pushGroupManager.addMember(_group, _pushID);
            // Messages go out through a thread pool: give each one time to leave before the next.
            Thread.sleep(1000);
            LOGGER.log(Level.INFO, "Pushing group '" + _group + "'.");
            _pushGroupManager.push(_group);
            Thread.sleep(1000);
            LOGGER.log(Level.INFO, "Removing push ID '" + _pushID + "' from group '" + _group + "'.");
            _pushGroupManager.removeMember(_group, _pushID);
            Thread.sleep(1000);
        } finally {
            _pushGroupManager.shutdown();
        }
    }

    /**
     * A servlet context outside a container: the given init parameters, the root context path and
     * attributes of its own; any other call answers null.
     */
    public static ServletContext newServletContext(final Map<String, String> initParameterMap) {
        final Map<String, Object> _attributeMap = new HashMap<String, Object>();
        return (ServletContext) Proxy.newProxyInstance(
            ServletContext.class.getClassLoader(), new Class<?>[] {ServletContext.class}, new InvocationHandler() {
                public Object invoke(final Object proxy, final Method method, final Object[] args) {
                    final String _name = method.getName();
                    if (_name.equals("getInitParameter")) {
                        return initParameterMap.get(args[0]);
                    } else if (_name.equals("getContextPath")) {
                        return "";
                    } else if (_name.equals("getAttribute")) {
                        return _attributeMap.get(args[0]);
                    } else if (_name.equals("setAttribute")) {
                        _attributeMap.put((String) args[0], args[1]);
                    }
                    return null;
                }
            });
    }
}
