/*
 * Person read from JSON answers; Gson fills id and displayName by field name.
 */
package com.cisco.kinetic.efm.spark.model.ciscosparksdk;

public class Person {
    private String id;
    private String displayName;

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
