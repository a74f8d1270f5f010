// Stand-in for the DSLink SDK, not served at this version: the members the link calls.
package org.dsa.iot.dslink;

import org.dsa.iot.dslink.node.NodeManager;

public class DSLink {
    private final NodeManager nodeManager = new NodeManager();

    public NodeManager getNodeManager() {
        return nodeManager;
    }
}
