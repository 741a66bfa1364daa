/*
 * Captures the raw message text of every record published to the named logger, and to loggers
 * below it that pass records up, from construction until close().
 */
package com.icesoft.test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Records the messages logged to a logger and its children while attached.
 */
public class LogRecorder extends Handler {
    private final Logger logger;
    /**
     * Synchronized because publish can be called from any thread that logs.
     */
    private final List<String> messageList = Collections.synchronizedList(new ArrayList<String>());

    public LogRecorder(final String loggerName) {
        logger = Logger.getLogger(loggerName);
        logger.addHandler(this);
    }

    public List<String> getMessages() {
        synchronized (messageList) {
            // Copies under the list's lock, so callers get a snapshot that later records cannot
            // change while it is iterated.
            return new ArrayList<String>(messageList);
        }
    }

    public void publish(final LogRecord record) {
        messageList.add(record.getMessage());
    }

    public void flush() {
    }

    public void close() {
        // Detaching stops recording, but the messages already captured stay readable.
        logger.removeHandler(this);
    }
}
