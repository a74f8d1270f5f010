/*
 * Entry point of the REST client. A Builder collects the base address and the access token, and
 * build makes an immutable Spark from them. Each resource method returns a new HttpRequestBuilder
 * whose address is the base followed by the resource path, with an empty query, so builders from
 * separate calls share no state. Neither value is checked, and a null base gives the address
 * null/rooms.
 */
package com.cisco.kinetic.efm.spark.model.ciscosparksdk;

import java.net.URI;

public class Spark {
    private final URI baseUrl;
    private final String accessToken;

    private Spark(URI baseUrl, String accessToken) {
        this.baseUrl = baseUrl;
        this.accessToken = accessToken;
    }

    public static Builder builder() {
        return new Builder();
    }

    public RequestBuilder<Person> people() {
        return request(Person.class, "/people");
    }

    public RequestBuilder<Room> rooms() {
        return request(Room.class, "/rooms");
    }

    public RequestBuilder<Membership> memberships() {
        return request(Membership.class, "/memberships");
    }

    public RequestBuilder<Message> messages() {
        return request(Message.class, "/messages");
    }

    private <T> RequestBuilder<T> request(Class<T> klass, String path) {
        return new HttpRequestBuilder<>(klass, accessToken, baseUrl + path, "");
    }

    public static class Builder {
        private URI baseUrl;
        private String accessToken;

        public Builder baseUrl(URI baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Spark build() {
            return new Spark(baseUrl, accessToken);
        }
    }
}
