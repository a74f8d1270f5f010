/*
 * Attaches a Spark session to one connection node in the DSLink tree. init stores the token as the
 * node password, adds four action children, creates a SparkClient and loads its caches. It then
 * adds one space child per cached room, each backed by a RoomNode that shares the same client. The
 * action handlers turn node invocations into client calls and keep the space children in step with
 * the caches. Refreshing drops all space children and rebuilds them from freshly loaded rooms and
 * memberships.
 */
package com.cisco.kinetic.efm.spark.nodes;

import com.cisco.kinetic.efm.spark.model.SparkClient;
import com.cisco.kinetic.efm.spark.model.ciscosparksdk.Room;

import java.util.Map;

import org.dsa.iot.dslink.node.MetaData;
import org.dsa.iot.dslink.node.Node;
import org.dsa.iot.dslink.node.NodeBuilder;
import org.dsa.iot.dslink.node.Permission;
import org.dsa.iot.dslink.node.actions.Action;
import org.dsa.iot.dslink.node.actions.ActionResult;
import org.dsa.iot.dslink.node.actions.Parameter;
import org.dsa.iot.dslink.node.value.ValueType;
import org.dsa.iot.dslink.util.handler.Handler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionNode implements MetaData {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionNode.class);
    /**
     * Assigned only by setNode; every child and handler in this class works on this node.
     */
    private Node nodeRef = null;
    private Node statusNode = null;

    private SparkClient sparkClient = null;

    public void init(Node connectionNode, String token) {
        // Metadata is attached before addActions, which builds its children on nodeRef as set
        // through setNode.
        connectionNode.setMetaData(this);
        // Saving the token as the password lets Main.initializeChildren rebuild the client from it
        // later.
        connectionNode.setPassword(token.toCharArray());
        addActions();

        sparkClient = new SparkClient(token);
        // init contacts the API; if it throws, the action children already exist but no room nodes
        // are created.
        sparkClient.init();

        initializeRoomNodes();
    }

    public void setNode(Node node) {
        nodeRef = node;
    }

    /**
     * Action children are not serialized, so they are recreated on every init instead of being
     * restored.
     */
    private void addActions() {
        NodeBuilder builder = nodeRef.createChild("sendMessageToUser", false);
        builder.setSerializable(false);
        builder.setDisplayName("Contact a Person");
        Action act = new Action(Permission.READ, new ContactPersonActionHandler());
        act.addParameter(new Parameter("Email", ValueType.STRING));
        act.addParameter(new Parameter("Message", ValueType.STRING));
        builder.setAction(act);
        Node actionNode = builder.build();
        actionNode.setProfile("spark_action_node");

        builder = nodeRef.createChild("createSpace", false);
        builder.setSerializable(false);
        builder.setDisplayName("Create a Space");
        act = new Action(Permission.READ, new CreateSpaceActionHandler());
        act.addParameter(new Parameter("Name", ValueType.STRING));
        builder.setAction(act);
        actionNode = builder.build();
        actionNode.setProfile("spark_action_node");

        builder = nodeRef.createChild("refreshRoomList", false);
        builder.setSerializable(false);
        builder.setDisplayName("Refresh Spaces");
        act = new Action(Permission.READ, new RefreshRoomListActionHandler());
        builder.setAction(act);
        actionNode = builder.build();
        actionNode.setProfile("spark_action_node");

        builder = nodeRef.createChild("delete", false);
        builder.setSerializable(false);
        builder.setDisplayName("Delete");
        // Delete needs WRITE permission, while the other three actions need only READ.
        act = new Action(Permission.WRITE, new DeleteActionHandler());
        builder.setAction(act);
        actionNode = builder.build();
        actionNode.setProfile("spark_action_node");
    }

    private void initializeRoomNodes() {
        Map<String, Room> rooms = sparkClient.getRooms();
        if(rooms != null) {
            rooms.forEach((key,room) -> {
                // Each space child is named by room id and tagged spark_space_node at creation,
                // which is how the refresh handler finds it again.
                NodeBuilder builder = nodeRef.createChild(room.getId(), "spark_space_node", false);
                builder.setDisplayName(room.getTitle());
                builder.setSerializable(false);

                Node roomDsNode = builder.build();

                RoomNode roomNode = new RoomNode();
                roomNode.init(roomDsNode, sparkClient, room);
                // RoomNode's Leave and Delete handlers delete nodeRef, which RoomNode only
                // receives through setNode, so this attach step must follow init.
                roomDsNode.setMetaData(roomNode);

                LOGGER.info("Initialized room node: " + roomDsNode.getDisplayName());
            });
        }
    }

    private class RefreshRoomListActionHandler implements Handler<ActionResult> {
        @Override
        public void handle(ActionResult event) {
            for (Map.Entry<String, Node> childEntry : nodeRef.getChildren().entrySet()) {
                Node child = childEntry.getValue();
                // Only children with the space profile are removed; the action children stay in
                // place.
                if(child.getProfile().equals("spark_space_node")) {
                    child.delete(false);
                }
            }

            // Rooms are loaded before memberships because memberships are filtered against the
            // cached rooms.
            sparkClient.updateRooms();
            sparkClient.updateMemberships();
            initializeRoomNodes();
        }
    }

    private class DeleteActionHandler implements Handler<ActionResult> {
        @Override
        public void handle(ActionResult event) {
            nodeRef.delete(true);
        }
    }

    private class ContactPersonActionHandler implements Handler<ActionResult> {
        @Override
        public void handle(ActionResult event) {
            String email = event.getParameter("Email").getString();
            String message = event.getParameter("Message").getString();
            // Goes straight to a person by email, independent of any room.
            sparkClient.sendMessageToUser(email,message);
        }
    }

    private class CreateSpaceActionHandler implements Handler<ActionResult> {
        @Override
        public void handle(ActionResult event) {
            String roomName = event.getParameter("Name").getString();

            // createRoom returns the existing room of the same title instead of creating a new
            // one.
            Room room = sparkClient.createRoom(roomName);

            NodeBuilder builder = nodeRef.createChild(room.getId(), "spark_space_node", false);
            builder.setDisplayName(room.getTitle());
            builder.setSerializable(false);

            Node roomDsNode = builder.build();

            RoomNode roomNode = new RoomNode();
            roomNode.init(roomDsNode, sparkClient, room);
            roomDsNode.setMetaData(roomNode);

            LOGGER.info("Created room node: " + roomDsNode.getDisplayName());
        }
    }

}
