package com.cisco.kinetic.efm.spark.model.ciscosparksdk;

import java.net.URL;

/** One answer of the REST API with the address of the next page, null on the last one. */
public class LinkedResponse<T> {
    private final T response;
    private final URL next;

    public LinkedResponse(T response, URL next) {
        this.response = response;
        this.next = next;
    }

    public T getResponse() {
        return response;
    }

    public URL getNext() {
        return next;
    }
}
