// Stand-in for the DSLink SDK, not served at this version: the members the link calls.
package org.dsa.iot.dslink.node.value;

public class Value {
    private final Object value;

    public Value(String value) {
        this.value = value;
    }

    public Value(Boolean value) {
        this.value = value;
    }

    public String getString() {
        return (String) value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
