// Stand-in for the DSLink SDK, not served at this version: the members the link calls.
package org.dsa.iot.dslink.node;

import java.util.LinkedHashMap;
import java.util.Map;

import org.dsa.iot.dslink.node.actions.Action;
import org.dsa.iot.dslink.node.value.Value;

public class Node {
    final String name;
    final Node parent;
    final Map<String, Node> children = new LinkedHashMap<>();
    final Map<String, Value> configs = new LinkedHashMap<>();
    String profile = "node";
    String displayName;
    char[] password;
    boolean serializable = true;
    boolean hidden;
    Action action;

    Node(String name, Node parent) {
        this.name = name;
        this.parent = parent;
    }

    public NodeBuilder createChild(String name, boolean encodeName) {
        return new NodeBuilder(new Node(name, this));
    }

    public NodeBuilder createChild(String name, String profile, boolean encodeName) {
        NodeBuilder builder = createChild(name, encodeName);
        builder.node.profile = profile;
        return builder;
    }

    /**
     * The encodeName flag is ignored, so names are stored and found exactly as given, whereas the
     * DSLink SDK encodes the name first when the flag is true.
     */
    public Node getChild(String name, boolean encodeName) {
        return children.get(name);
    }

    /** A copy, so that a child may delete itself while the caller walks them. */
    public Map<String, Node> getChildren() {
        return new LinkedHashMap<>(children);
    }

    public void delete(boolean encodeName) {
        if(parent != null) {
            parent.children.remove(name);
        }
    }

    public Node getParent() {
        return parent;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getDisplayName() {
        return displayName;
    }

    public char[] getPassword() {
        return password;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    public void setMetaData(MetaData metaData) {
        metaData.setNode(this);
    }

    public Value getConfig(String name) {
        return configs.get(name);
    }

    public void setConfig(String name, Value value) {
        configs.put(name, value);
    }

    public Action getAction() {
        return action;
    }
}
