/*
 * Stand-in for the messaging library's comparisons: left OPERATOR right.
 */
package com.icesoft.net.messaging.expression;

abstract class Comparison extends Expression {

    private final Expression left;
    private final String operator;
    private final Expression right;

    Comparison(final Expression left, final String operator, final Expression right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public String toString() {
        return left + " " + operator + " " + right;
    }
}
