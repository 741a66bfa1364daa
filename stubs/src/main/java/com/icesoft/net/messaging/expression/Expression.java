/*
 * Stand-in for the messaging library's selector expressions: toString() gives the JMS message
 * selector text (SQL-92 conditional expression syntax).
 */
package com.icesoft.net.messaging.expression;

public abstract class Expression {

    public abstract String toString();

    static String join(final Expression[] expressions, final String operator) {
        final StringBuilder _text = new StringBuilder();
        for (int i = 0; i < expressions.length; i++) {
            if (i > 0) {
                _text.append(' ').append(operator).append(' ');
            }
            _text.append(expressions[i]);
        }
        return _text.toString();
    }
}
