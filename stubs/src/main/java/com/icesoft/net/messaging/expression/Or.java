/*
 * Stand-in for the messaging library's Or: the expressions joined by OR.
 */
package com.icesoft.net.messaging.expression;

public class Or extends Junction {

    public Or(final Expression... expressions) {
        super("OR", expressions);
    }
}
