/*
 * Runs a DSLink responder that, once connected, builds a hidden defs/profile tree naming three
 * node profiles. It also adds a root action that creates connection nodes from a name and token,
 * and rebuilds the connection nodes already under the root. onResponderConnected drives the
 * sequence, with each step operating on the super root: profiles, then actions, then
 * initialization of existing children. A connection child stores its token as the node password.
 * initializeChildren reads that token back to build a ConnectionNode, whose Spark client, action
 * nodes and room nodes are attached to that child.
 */
package com.cisco.kinetic.efm.spark;

import com.cisco.kinetic.efm.spark.nodes.ConnectionNode;

import java.util.Map;

import org.dsa.iot.dslink.DSLink;
import org.dsa.iot.dslink.DSLinkFactory;
import org.dsa.iot.dslink.DSLinkHandler;
import org.dsa.iot.dslink.node.Node;
import org.dsa.iot.dslink.node.NodeBuilder;
import org.dsa.iot.dslink.node.Permission;
import org.dsa.iot.dslink.node.actions.Action;
import org.dsa.iot.dslink.node.actions.ActionResult;
import org.dsa.iot.dslink.node.actions.EditorType;
import org.dsa.iot.dslink.node.actions.Parameter;
import org.dsa.iot.dslink.node.value.ValueType;
import org.dsa.iot.dslink.util.handler.Handler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main extends DSLinkHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);

    private DSLink responderLink = null;

    @Override
    public boolean isRequester() {
        return false;
    }

    @Override
    public boolean isResponder() {
        return true;
    }

    @Override
    public void onResponderInitialized(final DSLink link) {
        LOGGER.info("Responder initialized");
    }

    @Override
    public void onResponderConnected(final DSLink link) {
        LOGGER.info("Responder connected");
        this.responderLink = link;
        Node superRoot = link.getNodeManager().getSuperRoot();
        // Profiles are defined before any node is tagged with them. initializeChildren runs last
        // so it walks whatever children the root already holds, such as connection nodes kept
        // because they were built serializable.
        setupProfiles(superRoot);
        setupNodeStructure(superRoot);
        setupActions(superRoot);
        initializeChildren(superRoot);
    }

    @Override
    public void onRequesterInitialized(final DSLink link) {
        LOGGER.info("Requester initialized");
    }

    @Override
    public void onRequesterConnected(final DSLink link) {
        LOGGER.info("Requester connected");
    }

    private void setupNodeStructure(Node superRoot) {
    }

    private void setupActions(Node superRoot) {
        // Not serializable, so this action node is rebuilt on every connect rather than persisted.
        // It sits beside the connection nodes it creates, which is why the handler builds under
        // the action node's parent.
        NodeBuilder builder = superRoot.createChild("createRobot", false);
        builder.setSerializable(false);
        builder.setDisplayName("Create a Robot");
        Action act = new Action(Permission.READ, new CreateRobotActionHandler());
        act.addParameter(new Parameter("Name", ValueType.STRING));
        Parameter paramToken = new Parameter("Token", ValueType.STRING);
        // The token is entered as a password field and later stored as the connection node's
        // password.
        paramToken.setEditorType(EditorType.PASSWORD);
        paramToken.setPlaceHolder("API key");
        act.addParameter(paramToken);
        builder.setAction(act);
        Node actionNode = builder.build();
        actionNode.setProfile("spark_action_node");
    }

    /**
     * Only children whose profile is spark_connection_node get a ConnectionNode. Each one gets a
     * fresh SparkClient through init, which contacts the API before returning.
     */
    private void initializeChildren(Node superRoot) {
        Map<String, Node> robots = superRoot.getChildren();

        if(robots != null) {
            robots.forEach((key, child) -> {
                if(child.getProfile().equals("spark_connection_node")) {
                    // ConnectionNode.init saved the token as a char array password, and
                    // String.valueOf(char[]) turns that array back into the token string.
                    String token = String.valueOf(child.getPassword());
                    ConnectionNode connection = new ConnectionNode();
                    connection.init(child, token);
                    child.setMetaData(connection);
                    LOGGER.info("Initialized robot node: " + child.getDisplayName());
                }
            });
        }
    }

    /**
     * Builds defs/profile/<name> entries, hidden and not serialized, one for each profile the link
     * uses: connection, space and action.
     */
    private void setupProfiles(Node superRoot) {
        NodeBuilder b = superRoot.createChild("defs", false);
        b.setSerializable(false);
        b.setHidden(true);
        Node node = b.build();
        b = node.createChild("profile", false);
        node = b.build();
        b = node.createChild("spark_connection_node", false);
        b.build();
        b = node.createChild("spark_space_node", false);
        b.build();
        b = node.createChild("spark_action_node", false);
        b.build();
    }

    /**
     * Creates a serializable connection child, named by the Name parameter, under the action
     * node's parent. Because it is serializable it persists and is picked up by initializeChildren
     * on a later connect. A name that already exists is rejected with a warning and nothing
     * changes.
     */
    private class CreateRobotActionHandler implements Handler<ActionResult> {
        @Override
        public void handle(ActionResult event) {
            LOGGER.info("ACTION start: CreateRobot");

            Node parentNode = event.getNode().getParent();
            String name = event.getParameter("Name").getString();
            String token = event.getParameter("Token").getString();
            Node connectionDsNode = parentNode.getChild(name, false);

            if(connectionDsNode == null) {
                NodeBuilder builder = parentNode.createChild(name, false);
                builder.setDisplayName(name);
                builder.setSerializable(true);
                connectionDsNode = builder.build();
                if(connectionDsNode != null) {
                    connectionDsNode.setProfile("spark_connection_node");
                    ConnectionNode connection = new ConnectionNode();
                    // init attaches the ConnectionNode as metadata, stores the token as the
                    // password and connects to the API right away.
                    connection.init(connectionDsNode, token);
                    LOGGER.info("Robot created with name: " + name);
                } else {
                    LOGGER.error("Robot creation failed for: " + name);
                }
            } else {
                LOGGER.warn("Robot with name '" + name + "' already exists.  Robot not created.");
            }

            LOGGER.info("ACTION end: CreateRobot");
        }
    }

    /**
     * Entry point: hands the command-line arguments and this handler to the DSLink runtime.
     */
    public static void main(String[] args) {
        DSLinkFactory.start(args, new Main());
    }

}
