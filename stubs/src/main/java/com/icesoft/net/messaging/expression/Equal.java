/*
 * Stand-in for the messaging library's Equal: left = right.
 */
package com.icesoft.net.messaging.expression;

public class Equal extends Comparison {

    public Equal(final Expression left, final Expression right) {
        super(left, "=", right);
    }
}
