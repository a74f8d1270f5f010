// Stand-in for the DSLink SDK, not served at this version: the members the link calls.
// The console of DSLinkFactory lists the tree and saves it to, and loads it from, a JSON file through it.
package org.dsa.iot.dslink.node;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class NodeManager {
    private final Node superRoot = new Node("", null);

    public Node getSuperRoot() {
        return superRoot;
    }

    public Node getNode(String path) {
        Node node = superRoot;
        for (String name : path.split("/")) {
            node = name.isEmpty() ? node : node.getChild(name, false);
            if(node == null) {
                throw new IllegalArgumentException("No node at " + path);
            }
        }
        return node;
    }

    public String list(String path) {
        StringBuilder out = new StringBuilder();
        for (Node child : getNode(path).children.values()) {
            if(!child.hidden) {
                out.append(child.name).append(" \"").append(child.displayName).append("\" ")
                        .append(child.profile).append(' ').append(child.configs);
                if(child.action != null) {
                    out.append(" action").append(child.action.getParameters());
                }
                out.append('\n');
            }
        }
        return out.toString();
    }

    /**
     * Saving happens only when this is called (here after each invoke). The DSLink SDK instead
     * writes nodes.json itself through its serialization manager on a schedule.
     */
    public void save(Path file) throws IOException {
        try (Writer out = Files.newBufferedWriter(file)) {
            new Gson().toJson(saved(superRoot), out);
        }
    }

    public void load(Path file) throws IOException {
        try (Reader in = Files.newBufferedReader(file)) {
            load(superRoot, new Gson().fromJson(in, Saved.class));
        }
    }

    private static Saved saved(Node node) {
        Saved saved = new Saved();
        saved.name = node.name;
        saved.profile = node.profile;
        saved.displayName = node.displayName;
        saved.password = node.password == null ? null : new String(node.password);
        for (Node child : node.children.values()) {
            if(child.serializable) {
                saved.children.add(saved(child));
            }
        }
        return saved;
    }

    private static void load(Node node, Saved saved) {
        for (Saved child : saved.children) {
            NodeBuilder builder = node.createChild(child.name, child.profile, false);
            builder.setDisplayName(child.displayName);
            Node childNode = builder.build();
            childNode.password = child.password == null ? null : child.password.toCharArray();
            load(childNode, child);
        }
    }

    private static class Saved {
        String name;
        String profile;
        String displayName;
        String password;
        List<Saved> children = new ArrayList<>();
    }
}
