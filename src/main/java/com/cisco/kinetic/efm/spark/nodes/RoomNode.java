/*
 * Backs one space node. init copies room details into node configs and adds action children; add,
 * remove and delete are offered only when the shared SparkClient reports admin rights at that
 * moment. The handlers forward to the client using the stored room id. Leave and Delete also
 * remove the node through nodeRef, which setNode supplies after init. The client and its caches
 * are shared with the owning ConnectionNode and its other rooms, so a leave or delete here also
 * changes what a refresh rebuilds.
 */
package com.cisco.kinetic.efm.spark.nodes;

import com.cisco.kinetic.efm.spark.model.SparkClient;
import com.cisco.kinetic.efm.spark.model.ciscosparksdk.Room;

import org.dsa.iot.dslink.node.MetaData;
import org.dsa.iot.dslink.node.Node;
import org.dsa.iot.dslink.node.NodeBuilder;
import org.dsa.iot.dslink.node.Permission;
import org.dsa.iot.dslink.node.actions.Action;
import org.dsa.iot.dslink.node.actions.ActionResult;
import org.dsa.iot.dslink.node.actions.Parameter;
import org.dsa.iot.dslink.node.value.Value;
import org.dsa.iot.dslink.node.value.ValueType;
import org.dsa.iot.dslink.util.handler.Handler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoomNode implements MetaData {
    private static final Logger LOGGER = LoggerFactory.getLogger(RoomNode.class);

    /**
     * Null until setNode runs, so the Leave and Delete handlers depend on the node having been
     * attached first.
     */
    private Node nodeRef = null;
    private Room room = null;
    private SparkClient client = null;

    /**
     * client and room must be set before addChildren and addActions, because both read them.
     */
    public void init(Node roomDsNode, SparkClient client, Room room) {
        this.client = client;
        this.room = room;

        addChildren(roomDsNode);
        addActions(roomDsNode);
    }

    public void addActions(Node roomDsNode) {
        NodeBuilder builder = roomDsNode.createChild("postMessage", false);
        builder.setSerializable(false);
        builder.setDisplayName("Send a Message");
        Action act = new Action(Permission.READ, new SendMessageActionHandler());
        act.addParameter(new Parameter("Message", ValueType.STRING));
        builder.setAction(act);
        Node actionNode = builder.build();
        actionNode.setProfile("spark_action_node");

        builder = roomDsNode.createChild("leave", false);
        builder.setSerializable(false);
        builder.setDisplayName("Leave");
        act = new Action(Permission.WRITE, new LeaveActionHandler());
        builder.setAction(act);
        actionNode = builder.build();
        actionNode.setProfile("spark_action_node");

        // Admin Actions
        if(client.isRoomAdmin(room.getId())) {
            // Admin status is checked once here; these children are only added or dropped when the
            // room node is rebuilt, for example by a refresh.
            builder = roomDsNode.createChild("addMember", false);
            builder.setSerializable(false);
            builder.setDisplayName("Add a Person");
            act = new Action(Permission.WRITE, new AddPersonActionHandler());
            act.addParameter(new Parameter("Email", ValueType.STRING));
            builder.setAction(act);
            actionNode = builder.build();
            actionNode.setProfile("spark_action_node");

            builder = roomDsNode.createChild("removeMember", false);
            builder.setSerializable(false);
            builder.setDisplayName("Remove a Person");
            act = new Action(Permission.WRITE, new RemovePersonActionHandler());
            act.addParameter(new Parameter("Email", ValueType.STRING));
            builder.setAction(act);
            actionNode = builder.build();
            actionNode.setProfile("spark_action_node");

            builder = roomDsNode.createChild("delete", false);
            builder.setSerializable(false);
            builder.setDisplayName("Delete");
            act = new Action(Permission.WRITE, new DeleteActionHandler());
            builder.setAction(act);
            actionNode = builder.build();
            actionNode.setProfile("spark_action_node");
        }
    }

    /**
     * Config values are snapshots taken at init, and a refresh rebuilds them.
     */
    public void addChildren(Node roomDsNode) {
        // Expose room details as node configs
        roomDsNode.setConfig("id", new Value(room.getId()));
        roomDsNode.setConfig("creatorId", new Value(room.getCreatorId()));
        roomDsNode.setConfig("locked", new Value(room.getIsLocked()));
        roomDsNode.setConfig("roomType", new Value(room.getType()));
        roomDsNode.setConfig("created", new Value(room.getCreated().toString()));
        roomDsNode.setConfig("lastActivity", new Value(room.getLastActivity().toString()));
        // Uses the same admin rule that decides whether the admin actions were added.
        roomDsNode.setConfig("isAdmin", new Value(client.isRoomAdmin(room.getId())));
    }

    public void setNode(Node node) {
        nodeRef = node;
    }

    private class LeaveActionHandler implements Handler<ActionResult> {
        @Override
        public void handle(ActionResult event) {
            // If the client finds no cached membership it does nothing, and the node is still
            // deleted afterward.
            client.leaveRoom(room.getId());
            nodeRef.delete(true);
        }
    }

    private class DeleteActionHandler implements Handler<ActionResult> {
        @Override
        public void handle(ActionResult event) {
            // deleteRoom logs and returns when the room is not cached, and the node is still
            // removed afterward.
            client.deleteRoom(room.getId());
            nodeRef.delete(false);
        }
    }

    private class SendMessageActionHandler implements Handler<ActionResult> {
        @Override
        public void handle(ActionResult event) {
            String message = event.getParameter("Message").getString();
            // Sent only if the room is still in the client's cache; otherwise the client logs a
            // warning.
            client.publishMessageToRoom(room.getId(),message);
        }
    }

    private class AddPersonActionHandler implements Handler<ActionResult> {
        @Override
        public void handle(ActionResult event) {
            String email = event.getParameter("Email").getString();
            // inviteToRoom rechecks cache membership and admin rights at call time, not just when
            // this action was added.
            client.inviteToRoom(room.getId(), email);
        }
    }

    private class RemovePersonActionHandler implements Handler<ActionResult> {
        @Override
        public void handle(ActionResult event) {
            String email = event.getParameter("Email").getString();
            // removeFromRoom finds the person's membership through an API query by email.
            client.removeFromRoom(room.getId(), email);
        }
    }
}
