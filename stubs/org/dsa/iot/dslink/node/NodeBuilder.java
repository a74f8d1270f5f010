// Stand-in for the DSLink SDK, not served at this version: the members the link calls.
package org.dsa.iot.dslink.node;

import org.dsa.iot.dslink.node.actions.Action;

public class NodeBuilder {
    final Node node;

    NodeBuilder(Node node) {
        this.node = node;
    }

    public void setSerializable(boolean serializable) {
        node.serializable = serializable;
    }

    public void setDisplayName(String displayName) {
        node.displayName = displayName;
    }

    public void setHidden(boolean hidden) {
        node.hidden = hidden;
    }

    public void setAction(Action action) {
        node.action = action;
    }

    /** Adds the node to its parent; where the name is taken, the existing child is returned. */
    public Node build() {
        return node.parent.children.computeIfAbsent(node.name, name -> node);
    }
}
