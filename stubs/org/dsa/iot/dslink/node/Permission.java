// Stand-in for the DSLink SDK, not served at this version: the members the link calls.
package org.dsa.iot.dslink.node;

public enum Permission {
    READ,
    WRITE
}
