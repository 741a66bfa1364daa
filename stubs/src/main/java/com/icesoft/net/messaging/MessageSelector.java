/*
 * Stand-in for the messaging library's MessageSelector: its text is the JMS message selector.
 */
package com.icesoft.net.messaging;

import com.icesoft.net.messaging.expression.Expression;

public class MessageSelector {

    private final Expression expression;

    public MessageSelector(final Expression expression) {
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }

    public String toString() {
        return expression.toString();
    }
}
