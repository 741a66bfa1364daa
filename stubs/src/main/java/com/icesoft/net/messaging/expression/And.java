/*
 * Stand-in for the messaging library's And: the expressions joined by AND.
 */
package com.icesoft.net.messaging.expression;

public class And extends Expression {

    private final Expression[] expressions;

    public And(final Expression... expressions) {
        this.expressions = expressions;
    }

    public String toString() {
        return join(expressions, "AND");
    }
}
