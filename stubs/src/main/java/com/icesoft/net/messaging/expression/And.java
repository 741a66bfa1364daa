/*
 * Stand-in for the messaging library's And: the expressions joined by AND.
 */
package com.icesoft.net.messaging.expression;

public class And extends Junction {

    public And(final Expression... expressions) {
        super("AND", expressions);
    }
}
