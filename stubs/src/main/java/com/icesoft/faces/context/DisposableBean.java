/*
 * Stand-in for the faces framework's DisposableBean: a bean told when its view goes away.
 */
package com.icesoft.faces.context;

public interface DisposableBean {

    void dispose() throws Exception;
}
