/*
 * Stand-in for the messaging library's Identifier: a message property name.
 */
package com.icesoft.net.messaging.expression;

public class Identifier extends Expression {

    private final String name;

    public Identifier(final String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
