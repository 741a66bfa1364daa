/*
 * Stand-in for the messaging library's junctions: the expressions joined by an operator.
 */
package com.icesoft.net.messaging.expression;

abstract class Junction extends Expression {

    private final Expression[] expressions;
    private final String operator;

    Junction(final String operator, final Expression... expressions) {
        this.operator = operator;
        this.expressions = expressions;
    }

    public String toString() {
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
