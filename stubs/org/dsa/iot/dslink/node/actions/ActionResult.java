// Stand-in for the DSLink SDK, not served at this version: the members the link calls.
package org.dsa.iot.dslink.node.actions;

import java.util.Map;

import org.dsa.iot.dslink.node.Node;
import org.dsa.iot.dslink.node.value.Value;

public class ActionResult {
    private final Node node;
    private final Map<String, Value> parameters;

    public ActionResult(Node node, Map<String, Value> parameters) {
        this.node = node;
        this.parameters = parameters;
    }

    public Node getNode() {
        return node;
    }

    public Value getParameter(String name) {
        return parameters.get(name);
    }
}
