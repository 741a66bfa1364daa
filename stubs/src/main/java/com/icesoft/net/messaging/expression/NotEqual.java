/*
 * Stand-in for the messaging library's NotEqual: left <> right.
 */
package com.icesoft.net.messaging.expression;

public class NotEqual extends Comparison {

    public NotEqual(final Expression left, final Expression right) {
        super(left, "<>", right);
    }
}
