/*
 * Stand-in for the messaging library's Or: the expressions joined by OR.
 */
package com.icesoft.net.messaging.expression;

public class Or extends Expression {

    private final Expression[] expressions;

    public Or(final Expression... expressions) {
        this.expressions = expressions;
    }

    public String toString() {
        return join(expressions, "OR");
    }
}
