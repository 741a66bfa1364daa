/*
 * Stand-in for the messaging library's MessageHandler: handles the received messages that match
 * its selector.
 */
package com.icesoft.net.messaging;

public interface MessageHandler {

    MessageSelector getMessageSelector();

    void handle(final Message message);
}
