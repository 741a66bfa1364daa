/*
 * Stand-in for the messaging library's NotEqual: left <> right.
 */
package com.icesoft.net.messaging.expression;

public class NotEqual extends Expression {

    private final Expression left;
    private final Expression right;

    public NotEqual(final Expression left, final Expression right) {
        this.left = left;
        this.right = right;
    }

    public String toString() {
        return left + " <> " + right;
    }
}
