/*
 * Stand-in for the messaging library's selector expressions: toString() gives the JMS message
 * selector text (SQL-92 conditional expression syntax).
 */
package com.icesoft.net.messaging.expression;

public abstract class Expression {

    public abstract String toString();
}
