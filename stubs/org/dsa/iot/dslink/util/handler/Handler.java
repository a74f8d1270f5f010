// Stand-in for the DSLink SDK, not served at this version: the members the link calls.
package org.dsa.iot.dslink.util.handler;

public interface Handler<T> {
    void handle(T event);
}
