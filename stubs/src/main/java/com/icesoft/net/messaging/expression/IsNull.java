/*
 * Stand-in for the messaging library's IsNull: the property is not set.
 */
package com.icesoft.net.messaging.expression;

public class IsNull extends Expression {

    private final Expression expression;

    public IsNull(final Expression expression) {
        this.expression = expression;
    }

    public String toString() {
        return expression + " IS NULL";
    }
}
