/*
 * Membership of a person in a room, mapped by Gson field name: the roomId and personEmail setters
 * fill a request body, while id and isModerator are only read from answers.
 */
package com.cisco.kinetic.efm.spark.model.ciscosparksdk;

public class Membership {
    private String id;
    private String roomId;
    private String personEmail;
    private boolean isModerator;

    public String getId() {
        return id;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setPersonEmail(String personEmail) {
        this.personEmail = personEmail;
    }

    public boolean getIsModerator() {
        return isModerator;
    }
}
