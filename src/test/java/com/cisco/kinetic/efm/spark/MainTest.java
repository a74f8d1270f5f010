/*
 * JUnit tests that start an in-memory REST server on a free port before each test and drive the
 * link's node tree the way a broker would. The server's base address is passed through the
 * spark.baseUrl system property. connect builds the tree through Main.onResponderConnected, and
 * invoke calls an action's handler directly with string parameters. A second account, alice, sets
 * up rooms and invitations beforehand through SparkClient. The server's public maps are then
 * inspected to check what the link sent. Only the two registered tokens are accepted, each bound
 * to one email.
 */
package com.cisco.kinetic.efm.spark;

import com.cisco.kinetic.efm.spark.model.SparkClient;
import com.cisco.kinetic.efm.spark.model.ciscosparksdk.Room;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.dsa.iot.dslink.DSLink;
import org.dsa.iot.dslink.node.Node;
import org.dsa.iot.dslink.node.actions.ActionResult;
import org.dsa.iot.dslink.node.value.Value;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import sparkstub.SparkServer;

import static org.junit.Assert.*;

/** Drives the link as the broker does, against the REST API stand-in. */
public class MainTest {
    private SparkServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which getPort reads back. Each account is
        // written as token=email.
        server = new SparkServer(0, "bot-token=bot@example.com", "alice-token=alice@example.com");
        // The port changes with every server, so this property is set again before each test.
        System.setProperty("spark.baseUrl", "http://127.0.0.1:" + server.getPort() + "/v1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static Node connect(DSLink link) {
        new Main().onResponderConnected(link);
        return link.getNodeManager().getSuperRoot();
    }

    private static void invoke(Node node, String... keysAndValues) {
        Map<String, Value> parameters = new HashMap<>();
        // Arguments alternate between key and value, so "Name", "bot", "Token", "bot-token" gives
        // {Name=bot, Token=bot-token}; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            parameters.put(keysAndValues[i], new Value(keysAndValues[i + 1]));
        }
        // The handler runs synchronously, so the assertions can follow the call at once.
        node.getAction().getHandler().handle(new ActionResult(node, parameters));
    }

    private static Node createRobot(Node root, String token) {
        // Every robot here is named bot, so the node is looked up under that name whatever token
        // was given.
        invoke(root.getChild("createRobot", false), "Name", "bot", "Token", token);
        return root.getChild("bot", false);
    }

    private static SparkClient alice() {
        SparkClient alice = new SparkClient("alice-token");
        alice.init();
        return alice;
    }

    private boolean isMember(String roomId, String email) {
        return server.memberships.values().stream().anyMatch(membership -> membership.get("roomId").getAsString().equals(roomId)
                && membership.get("personEmail").getAsString().equals(email));
    }

    private static Node createSpace(Node robot, String title) {
        invoke(robot.getChild("createSpace", false), "Name", title);
        // Space nodes are keyed by room id, so the new one is found by its display name; get
        // throws NoSuchElementException when no child carries the title.
        return robot.getChildren().values().stream().filter(node -> title.equals(node.getDisplayName())).findFirst().get();
    }

    @Test
    public void startShowsCreateRobot() {
        Node root = connect(new DSLink());
        Node createRobot = root.getChild("createRobot", false);
        assertEquals("Create a Robot", createRobot.getDisplayName());
        assertEquals(2, createRobot.getAction().getParameters().size());
    }

    @Test
    public void createRobotListsItsActionsAndGroupSpacesOnce() {
        SparkClient alice = alice();
        Room team = alice.createRoom("Team");
        alice.inviteToRoom(team.getId(), "bot@example.com");
        alice.sendMessageToUser("bot@example.com", "hi");
        Node root = connect(new DSLink());

        Node robot = createRobot(root, "bot-token");
        // A second robot under a name that is already taken must not replace the first; the
        // password checked below stays bot-token.
        createRobot(root, "alice-token");

        assertEquals("bot-token", String.valueOf(robot.getPassword()));
        // Children keep insertion order, so this fixes the order of the four actions and shows
        // exactly one space. That space is the Team group room, not the direct room made by
        // Alice's message.
        assertEquals("[sendMessageToUser, createSpace, refreshRoomList, delete, " + team.getId() + "]", robot.getChildren().keySet().toString());
        Node space = robot.getChild(team.getId(), false);
        assertEquals("spark_space_node", space.getProfile());
        for (String config : new String[] {"id", "creatorId", "locked", "roomType", "created", "lastActivity"}) {
            assertNotNull(space.getConfig(config));
        }
        // Alice created Team, so the robot is not its admin here and its space offers no addMember
        // action.
        assertEquals("false", space.getConfig("isAdmin").toString());
        assertNull(space.getChild("addMember", false));
    }

    @Test
    public void savedRobotIsRestoredWithItsSpaces() {
        SparkClient alice = alice();
        Room team = alice.createRoom("Team");
        alice.inviteToRoom(team.getId(), "bot@example.com");
        DSLink link = new DSLink();
        // Built by hand with the profile and password that a saved robot carries, before the
        // responder connects.
        Node saved = link.getNodeManager().getSuperRoot().createChild("bot", "spark_connection_node", false).build();
        saved.setPassword("bot-token".toCharArray());

        connect(link);

        assertNotNull(saved.getChild("createSpace", false));
        assertNotNull(saved.getChild(team.getId(), false));
    }

    @Test
    public void contactAPersonReachesTheirDirectSpace() {
        Node robot = createRobot(connect(new DSLink()), "bot-token");

        invoke(robot.getChild("sendMessageToUser", false), "Email", "alice@example.com", "Message", "hello Alice");

        JsonObject message = server.messages.get(0);
        assertEquals("hello Alice", message.get("text").getAsString());
        String roomId = message.get("roomId").getAsString();
        // Sending by email must go through a direct room, which the server creates with both the
        // robot and Alice as members.
        assertEquals("direct", server.rooms.get(roomId).get("type").getAsString());
        assertTrue(isMember(roomId, "alice@example.com"));
    }

    @Test
    public void createSpaceMakesTheRobotItsAdminOnce() {
        Node robot = createRobot(connect(new DSLink()), "bot-token");

        Node space = createSpace(robot, "Ops");
        // A second call with the same title must not create another room, so the server ends up
        // holding exactly one.
        createSpace(robot, "Ops");

        assertEquals(1, server.rooms.size());
        assertEquals("true", space.getConfig("isAdmin").toString());
        assertNotNull(space.getChild("addMember", false));
        assertNotNull(space.getChild("removeMember", false));
        assertNotNull(space.getChild("delete", false));
    }

    @Test
    public void refreshShowsASpaceJoinedLaterAndLeaveLeavesIt() {
        Node robot = createRobot(connect(new DSLink()), "bot-token");
        SparkClient alice = alice();
        Room team = alice.createRoom("Team");
        alice.inviteToRoom(team.getId(), "bot@example.com");

        invoke(robot.getChild("refreshRoomList", false));
        Node space = robot.getChild(team.getId(), false);
        // Leaving must delete the robot's membership on the server and drop the space node from
        // the tree.
        invoke(space.getChild("leave", false));

        assertFalse(isMember(team.getId(), "bot@example.com"));
        assertNull(robot.getChild(team.getId(), false));
    }

    @Test
    public void deleteRemovesTheRobot() {
        Node root = connect(new DSLink());
        Node robot = createRobot(root, "bot-token");

        invoke(robot.getChild("delete", false));

        assertNull(root.getChild("bot", false));
    }

    @Test
    public void sendAMessageGoesToTheSpace() {
        Node space = createSpace(createRobot(connect(new DSLink()), "bot-token"), "Ops");

        invoke(space.getChild("postMessage", false), "Message", "deploy done");

        JsonObject message = server.messages.get(0);
        assertEquals("deploy done", message.get("text").getAsString());
        assertEquals(space.getConfig("id").toString(), message.get("roomId").getAsString());
    }

    @Test
    public void addAndRemoveAPerson() {
        Node space = createSpace(createRobot(connect(new DSLink()), "bot-token"), "Ops");
        String roomId = space.getConfig("id").toString();

        invoke(space.getChild("addMember", false), "Email", "alice@example.com");
        assertTrue(isMember(roomId, "alice@example.com"));
        invoke(space.getChild("removeMember", false), "Email", "alice@example.com");
        assertFalse(isMember(roomId, "alice@example.com"));
        // Carol was never a member. Removing her must not throw, and the robot's own membership
        // stays as the only one left.
        invoke(space.getChild("removeMember", false), "Email", "carol@example.com");
        assertEquals(1, server.memberships.size());
    }

    @Test
    public void deleteASpace() {
        Node robot = createRobot(connect(new DSLink()), "bot-token");
        Node space = createSpace(robot, "Ops");
        String roomId = space.getConfig("id").toString();

        invoke(space.getChild("delete", false));

        // The server also drops the room's memberships and messages when it deletes the room.
        assertTrue(server.rooms.isEmpty());
        assertNull(robot.getChild(roomId, false));
    }

    /**
     * The server answers 401 to any token it was not started with, and init is expected to surface
     * that as IllegalStateException.
     */
    @Test(expected = IllegalStateException.class)
    public void anUnknownTokenIsRefused() {
        new SparkClient("wrong-token").init();
    }
}
