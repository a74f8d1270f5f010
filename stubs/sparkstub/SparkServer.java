// Stand-in for the Spark REST API, which can't be reached from here: serves /v1 on 127.0.0.1 with people,
// rooms, memberships and messages kept in memory, for the calls the link's client makes.
// Start: java -cp target/spark-dslink.jar sparkstub.SparkServer PORT TOKEN=EMAIL ...
package sparkstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SparkServer implements HttpHandler {
    public final Map<String, JsonObject> rooms = new LinkedHashMap<>();
    public final Map<String, JsonObject> memberships = new LinkedHashMap<>();
    public final List<JsonObject> messages = new ArrayList<>();
    private final Map<String, JsonObject> people = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final HttpServer http;

    public SparkServer(int port, String... accounts) throws IOException {
        for (String account : accounts) {
            String[] tokenEmail = account.split("=", 2);
            tokens.put(tokenEmail[0], person(tokenEmail[1]).get("id").getAsString());
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/v1", this);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        SparkServer server = new SparkServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Spark REST API stand-in at http://127.0.0.1:" + server.getPort() + "/v1");
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement answer;
        try {
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            String me = auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
            if(me == null) {
                throw new Failure(401, "The request requires a valid access token.");
            }
            Map<String, String> query = new HashMap<>();
            for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], UTF_8) : "");
            }
            JsonElement body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), UTF_8));
            String[] path = exchange.getRequestURI().getPath().replaceFirst("^/v1/?", "").split("/");
            answer = answer(exchange.getRequestMethod() + " " + path[0] + (path.length > 1 ? "/" : ""), path, query,
                    body.isJsonObject() ? body.getAsJsonObject() : new JsonObject(), me);
        } catch (Failure failure) {
            status = failure.status;
            answer = new JsonObject();
            // Error bodies carry only a message here; the Spark REST API also includes a tracking
            // id with its errors.
            answer.getAsJsonObject().addProperty("message", failure.getMessage());
        }
        byte[] bytes = answer == null ? new byte[0] : answer.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 204 : status, answer == null ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JsonElement answer(String route, String[] path, Map<String, String> query, JsonObject body, String me) {
        switch (route) {
            case "GET people/":
                return found(people, path[1].equals("me") ? me : path[1]);
            case "GET rooms":
                return items(rooms.values().stream().filter(room -> member(id(room), me)));
            case "POST rooms":
                JsonObject room = room(string(body, "title"), "group", me);
                join(room, me);
                return room;
            case "DELETE rooms/":
                String roomId = id(found(rooms, path[1]));
                rooms.remove(roomId);
                memberships.values().removeIf(membership -> roomId.equals(string(membership, "roomId")));
                messages.removeIf(message -> roomId.equals(string(message, "roomId")));
                return null;
            case "GET memberships":
                String inRoom = query.get("roomId");
                return items(memberships.values().stream().filter(membership -> inRoom == null
                        ? me.equals(string(membership, "personId"))
                        : inRoom.equals(string(membership, "roomId"))
                                && matches(query.get("personId"), string(membership, "personId"))
                                && matches(query.get("personEmail"), string(membership, "personEmail"))));
            case "POST memberships":
                return join(found(rooms, string(body, "roomId")), id(person(string(body, "personEmail"))));
            case "DELETE memberships/":
                memberships.remove(id(found(memberships, path[1])));
                return null;
            case "POST messages":
                return message(body, me);
            case "GET messages":
                return items(messages.stream().filter(message -> message.get("roomId").getAsString().equals(query.get("roomId"))));
            default:
                throw new Failure(404, "No such resource.");
        }
    }

    private JsonObject message(JsonObject body, String me) {
        JsonObject room;
        if(body.has("roomId")) {
            room = found(rooms, string(body, "roomId"));
        } else if(body.has("toPersonEmail")) {
            JsonObject other = person(string(body, "toPersonEmail"));
            room = rooms.values().stream().filter(direct -> string(direct, "type").equals("direct")
                    && member(id(direct), me) && member(id(direct), id(other))).findFirst().orElse(null);
            if(room == null) {
                room = room(string(other, "displayName"), "direct", me);
                join(room, me);
                join(room, id(other));
            }
        } else {
            throw new Failure(400, "A message needs a roomId or a toPersonEmail.");
        }
        JsonObject message = created();
        message.addProperty("roomId", id(room));
        message.addProperty("text", string(body, "text"));
        message.addProperty("personId", me);
        message.addProperty("personEmail", email(me));
        message.add("toPersonEmail", body.get("toPersonEmail"));
        room.add("lastActivity", message.get("created"));
        messages.add(message);
        return message;
    }

    private JsonObject room(String title, String type, String creatorId) {
        JsonObject room = created();
        room.addProperty("title", title);
        room.addProperty("type", type);
        room.addProperty("isLocked", false);
        room.addProperty("creatorId", creatorId);
        room.add("lastActivity", room.get("created"));
        rooms.put(id(room), room);
        return room;
    }

    private JsonObject join(JsonObject room, String personId) {
        JsonObject membership = created();
        membership.addProperty("roomId", id(room));
        membership.addProperty("personId", personId);
        membership.addProperty("personEmail", email(personId));
        membership.addProperty("isModerator", false);
        memberships.put(id(membership), membership);
        return membership;
    }

    /** The person of that email, made on first mention. */
    private JsonObject person(String email) {
        for (JsonObject person : people.values()) {
            if(email(id(person)).equals(email)) {
                return person;
            }
        }
        JsonObject person = created();
        JsonArray emails = new JsonArray();
        emails.add(email);
        person.add("emails", emails);
        // The display name is the part of the email before '@', so an address starting alice@
        // gives alice; the Spark REST API returns the person's own name instead.
        person.addProperty("displayName", email.split("@")[0]);
        people.put(id(person), person);
        return person;
    }

    private String email(String personId) {
        return people.get(personId).getAsJsonArray("emails").get(0).getAsString();
    }

    private boolean member(String roomId, String personId) {
        return memberships.values().stream().anyMatch(membership -> roomId.equals(string(membership, "roomId"))
                && personId.equals(string(membership, "personId")));
    }

    private static JsonObject created() {
        JsonObject resource = new JsonObject();
        resource.addProperty("id", UUID.randomUUID().toString());
        resource.addProperty("created", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString());
        return resource;
    }

    private static JsonObject found(Map<String, JsonObject> resources, String id) {
        JsonObject resource = resources.get(id);
        if(resource == null) {
            throw new Failure(404, "No resource with id " + id + ".");
        }
        return resource;
    }

    /**
     * Every list is answered as a single page with no Link header, and any max parameter is
     * ignored. The Spark REST API instead splits long lists into pages linked by a rel="next" Link
     * header.
     */
    private static JsonObject items(Stream<JsonObject> resources) {
        JsonArray items = new JsonArray();
        resources.forEach(items::add);
        JsonObject list = new JsonObject();
        list.add("items", items);
        return list;
    }

    private static boolean matches(String wanted, String value) {
        return wanted == null || wanted.equals(value);
    }

    private static String id(JsonObject resource) {
        return string(resource, "id");
    }

    private static String string(JsonObject resource, String key) {
        JsonElement value = resource.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static class Failure extends RuntimeException {
        private final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
