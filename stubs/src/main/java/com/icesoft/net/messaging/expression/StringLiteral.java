/*
 * Stand-in for the messaging library's StringLiteral: a quoted string, or NULL for null.
 */
package com.icesoft.net.messaging.expression;

public class StringLiteral extends Expression {

    private final String value;

    public StringLiteral(final String value) {
        this.value = value;
    }

    public String toString() {
        return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
    }
}
