/*
 * Room mapped by Gson from JSON answers, each field filled from the key with the same name, for
 * example isLocked. Only the title has a setter, which is used for a creation body. created and
 * lastActivity are read into Date fields.
 */
package com.cisco.kinetic.efm.spark.model.ciscosparksdk;

import java.util.Date;

public class Room {
    private String id;
    private String title;
    private String type;
    private boolean isLocked;
    private String creatorId;
    private Date created;
    private Date lastActivity;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public boolean getIsLocked() {
        return isLocked;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public Date getCreated() {
        return created;
    }

    public Date getLastActivity() {
        return lastActivity;
    }
}
