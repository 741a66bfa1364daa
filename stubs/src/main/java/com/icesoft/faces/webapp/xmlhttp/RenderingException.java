/*
 * Stand-in for the faces framework's RenderingException: a view could not be rendered.
 */
package com.icesoft.faces.webapp.xmlhttp;

public class RenderingException extends Exception {

    public RenderingException(final String message) {
        super(message);
    }
}
