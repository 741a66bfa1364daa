/*
 * Stand-in for the messaging library's MessageServiceException.
 */
package com.icesoft.net.messaging;

public class MessageServiceException extends Exception {

    public MessageServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
