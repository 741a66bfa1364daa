/*
 * Stand-in for the messaging library's Equal: left = right.
 */
package com.icesoft.net.messaging.expression;

public class Equal extends Expression {

    private final Expression left;
    private final Expression right;

    public Equal(final Expression left, final Expression right) {
        this.left = left;
        this.right = right;
    }

    public String toString() {
        return left + " = " + right;
    }
}
