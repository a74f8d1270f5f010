/*
 * Wraps a Spark API session for one access token and keeps local caches of group rooms and of this
 * user's memberships, both keyed by room id. init must run first. It builds the client, then loads
 * identity, rooms and memberships in that order, since memberships are kept only for rooms already
 * cached and admin checks compare a room's creator with the identity id. Mutating calls hit the
 * API first and then update the caches. Several of them refuse to act on room ids absent from the
 * rooms map.
 */
package com.cisco.kinetic.efm.spark.model;

import com.cisco.kinetic.efm.spark.model.ciscosparksdk.Membership;
import com.cisco.kinetic.efm.spark.model.ciscosparksdk.Message;
import com.cisco.kinetic.efm.spark.model.ciscosparksdk.Person;
import com.cisco.kinetic.efm.spark.model.ciscosparksdk.Room;
import com.cisco.kinetic.efm.spark.model.ciscosparksdk.Spark;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(SparkClient.class);
    private final String authToken;

    private Spark spark = null;
    /**
     * Room id to room, holding only rooms whose type is group.
     */
    private final Map<String, Room> rooms = new HashMap<>();
    /**
     * Room id to this user's membership in that room; a later entry for the same room replaces an
     * earlier one.
     */
    private final Map<String, Membership> memberships = new HashMap<>();
    /**
     * An empty Person until updateIdentity replaces it, so getName and getId do not dereference
     * null before init.
     */
    private Person identity = new Person();

    /**
     * Returns the live map rather than a copy, so later cache updates made by this class show
     * through it.
     */
    public Map<String, Room> getRooms() {
        return rooms;
    }

    public Map<String, Membership> getMemberships() {
        return memberships;
    }

    public String getName() { return identity.getDisplayName(); }

    public String getId() { return identity.getId(); }

    public SparkClient(String authToken) {

        this.authToken = authToken;
    }

    /**
     * The base URL can be overridden with the spark.baseUrl system property. Each update call is a
     * network request, and rooms must be loaded before memberships.
     */
    public void init() {
        spark = Spark.builder()
                .baseUrl(URI.create(System.getProperty("spark.baseUrl", "https://api.ciscospark.com/v1")))
                .accessToken(authToken)
                .build();

        updateIdentity();
        updateRooms();
        updateMemberships();
    }

    /**
     * The /me path returns the person the token belongs to.
     */
    public void updateIdentity() {
        identity = spark.people()
                .path("/me")
                .get();
    }

    public void updateRooms() {
        // The map is cleared first so rooms the API no longer returns drop out; then every room
        // the iterator yields is examined.
        rooms.clear();
        spark.rooms().iterate().forEachRemaining(room -> {
            if(room.getType().equals("group")) {
                rooms.put(room.getId(), room);
            }
        });
        LOGGER.info("Updated spark rooms.");
    }

    public void updateMemberships() {
        memberships.clear();
        spark.memberships().iterate().forEachRemaining(membership -> {
            // Memberships for rooms not in the cache, including rooms of any non-group type, are
            // dropped, so updateRooms must run first.
            Room room = rooms.get(membership.getRoomId());
            if(room != null) {
                memberships.put(membership.getRoomId(), membership);
            }
        });
        LOGGER.info("Updated spark memberships.");
    }

    /**
     * True only when the room is cached, a membership for it is cached, and this user either
     * created the room or is a moderator. Example: a cached room created by someone else, with
     * isModerator false, gives false.
     */
    public boolean isRoomAdmin(String roomId) {
        boolean retVal = false;

        Room room = rooms.get(roomId);
        if(room != null) {
            Membership membership = memberships.get(roomId);
            if(membership != null) {
                if(room.getCreatorId().equals(identity.getId()) || membership.getIsModerator()) {
                    retVal = true;
                }
            }
        }
        return retVal;
    }

    public void deleteRoom(String roomId) {
        Room room = rooms.get(roomId);

        if(room == null) {
            LOGGER.warn("Room '" + roomId + "' does not exist.");
            return;
        }

        // The API delete happens first; if it throws, the following cache removals do not run.
        spark.rooms().path("/" + roomId).delete();
        rooms.remove(roomId);
        memberships.remove(roomId);
    }

    /**
     * Titles are matched exactly against cached rooms, and an existing match is returned without
     * creating anything.
     */
    public Room createRoom(String title) {
        Room room = getRoomByTitle(title);

        if(room != null) {
            LOGGER.warn("Room '" + title + "' already exists. Ignoring request and returning existing room.");
        } else {
            room = new Room();
            room.setTitle(title);
            // The posted room comes back with its server-assigned id, which then keys the cache.
            room = spark.rooms().post(room);
            rooms.put(room.getId(), room);

            // Fetches this user's membership in the new room so isRoomAdmin can succeed for it
            // immediately.
            spark.memberships()
                    .queryParam("roomId", room.getId())
                    .queryParam("personId", identity.getId())
                    .iterate().forEachRemaining(membership -> memberships.put(membership.getRoomId(), membership));
        }

        return room;
    }

    /**
     * Leaving is done by membership id, not room id; a room with no cached membership is ignored
     * without logging.
     */
    public void leaveRoom(String roomId) {
        Membership membership = memberships.get(roomId);
        if(membership != null) {
            spark.memberships().path("/" + membership.getId()).delete();
            rooms.remove(roomId);
            memberships.remove(roomId);
        }
    }

    /**
     * A direct message by email, with no check against the room caches.
     */
    public void sendMessageToUser(String personEmail, String messageText) {
        Message message = new Message();
        message.setToPersonEmail(personEmail);
        message.setText(messageText);
        message = spark.messages().post(message);
    }

    public void publishMessageToRoom(String roomId, String messageText) {
        // Messages go only to rooms in the cache; otherwise a warning is logged and nothing is
        // sent.
        Room room = rooms.get(roomId);
        if(room == null) {
            LOGGER.warn("Not a member of room ('" + roomId + "'). Message not sent.");
            return;
        }

        Message message = new Message();
        message.setRoomId(roomId);
        message.setText(messageText);
        message = spark.messages().post(message);
    }

    public void inviteToRoom(String roomId, String userEmail) {
        Room room = rooms.get(roomId);
        if(room == null) {
            LOGGER.warn("Not a member of room ('" + roomId + "'). Invitation not sent.");
            return;
        }

        // Inviting also requires admin rights as isRoomAdmin defines them.
        if(!isRoomAdmin(roomId)) {
            LOGGER.warn("Not an owner or moderator for room ('" + roomId + "'). Invitation not sent.");
            return;
        }

        Membership membership = new Membership();
        membership.setRoomId(roomId);
        membership.setPersonEmail(userEmail);
        spark.memberships().post(membership);
    }

    /**
     * Queries the API rather than the cache, so it can find other people's memberships. It returns
     * the first match's id, or null when there is none.
     */
    public String getMembershipId(String roomId, String personEmail) {
        ArrayList<Membership> members = new ArrayList<>();
        spark.memberships()
                .queryParam("roomId", roomId)
                .queryParam("personEmail", personEmail)
                .iterate().forEachRemaining(membership -> members.add(membership));
        return members.isEmpty() ? null : members.get(0).getId();
    }

    public void removeFromRoom(String roomId, String personEmail) {
        if(isRoomAdmin(roomId)) {
            String membershipId = getMembershipId(roomId, personEmail);

            if(membershipId != null) {
                spark.memberships().path("/" + membershipId).delete();
            } else {
                LOGGER.warn("User " + personEmail + " not a member of room.  Ignoring remove request.");
            }
        } else {
            LOGGER.warn("Not an owner or moderator for room ('" + roomId + "'). Unable to remove user.");
        }
    }

    /**
     * A linear scan over a HashMap. With duplicate titles, whichever room HashMap iteration
     * reaches first is returned.
     */
    private Room getRoomByTitle(String title) {
        Room retVal = null;

        for (Map.Entry<String, Room> roomInfoEntry : rooms.entrySet()) {
            if(roomInfoEntry.getValue().getTitle().equals(title)) {
                retVal = roomInfoEntry.getValue();
                break;
            }
        }

        return retVal;
    }
}
