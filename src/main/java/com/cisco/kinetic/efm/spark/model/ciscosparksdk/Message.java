/*
 * Message body that Gson writes as JSON from the room, text and recipient email set here; by
 * default Gson leaves out fields that are still null.
 */
package com.cisco.kinetic.efm.spark.model.ciscosparksdk;

public class Message {
    private String roomId;
    private String text;
    private String toPersonEmail;

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setToPersonEmail(String toPersonEmail) {
        this.toPersonEmail = toPersonEmail;
    }
}
