/*
 * Stand-in for the faces framework's DisposableBean: a bean told when its view goes away. Here a
 * view goes away with its session: when a session that holds the bean ends (invalidated or timed
 * out), or the bean is otherwise taken out of it, dispose() is called.
 */
package com.icesoft.faces.context;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public interface DisposableBean extends HttpSessionBindingListener {

    void dispose() throws Exception;

    default void valueBound(final HttpSessionBindingEvent event) {
    }

    default void valueUnbound(final HttpSessionBindingEvent event) {
        try {
            dispose();
        } catch (final Exception exception) {
            Logger.getLogger(DisposableBean.class.getName()).log(Level.WARNING,
                    "Disposing bean '" + event.getName() + "' failed.", exception);
        }
    }
}
