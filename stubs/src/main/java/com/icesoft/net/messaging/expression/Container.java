/*
 * Stand-in for the messaging library's Container: an expression in parentheses.
 */
package com.icesoft.net.messaging.expression;

public class Container extends Expression {

    private final Expression expression;

    public Container(final Expression expression) {
        this.expression = expression;
    }

    public String toString() {
        return "(" + expression + ")";
    }
}
