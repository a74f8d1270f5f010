/*
 * Builds and sends authenticated HTTP requests for one resource type of the REST API and maps the
 * JSON answers to that type with Gson. path and queryParam change this builder in place and return
 * it, while path with a class creates a new builder for another type. A call to post, put, get,
 * delete, paginate or iterate then sends the request. send opens a new connection, adds the Bearer
 * header, writes any body as JSON, and turns a status of 400 or more into an IllegalStateException
 * with the server's message. paginate reads one page under items plus the page's next address;
 * iterate follows those addresses to the end.
 */
package com.cisco.kinetic.efm.spark.model.ciscosparksdk;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/** RequestBuilder over HttpURLConnection: JSON bodies, Bearer token, list answers as {"items": [...]}. */
public class HttpRequestBuilder<T> implements RequestBuilder<T> {
    private static final Gson GSON = new Gson();
    /**
     * Captures the text inside the angle brackets of the link marked rel="next"; for a header of
     * the form <X>; rel="next", group 1 is X.
     */
    private static final Pattern NEXT = Pattern.compile("<([^>]*)>;\\s*rel=\"next\"");

    private final Class<T> klass;
    private final String accessToken;
    private String url;
    /**
     * Either empty or the encoded query with its leading '?'. It is kept apart from url so that
     * path can still add segments after queryParam has been called.
     */
    private String query;

    HttpRequestBuilder(Class<T> klass, String accessToken, String url, String query) {
        this.klass = klass;
        this.accessToken = accessToken;
        this.url = url;
        this.query = query;
    }

    @Override
    public RequestBuilder<T> queryParam(String key, String value) {
        // URLEncoder turns a space into '+' and '@' into %40, so queryParam("personEmail", "a
        // b@x") on an empty query appends ?personEmail=a+b%40x.
        query += (query.isEmpty() ? "?" : "&") + URLEncoder.encode(key, UTF_8) + "=" + URLEncoder.encode(value, UTF_8);
        return this;
    }

    @Override
    public RequestBuilder<T> path(Object... path) {
        for (Object part : path) {
            // Each part is appended through its toString with no separator, so any slashes must be
            // part of the arguments.
            url += part;
        }
        return this;
    }

    @Override
    public <NewType> RequestBuilder<NewType> path(String path, Class<NewType> klass) {
        // The current builder is left unchanged; the new one starts from the current url plus
        // path, with the query built so far.
        return new HttpRequestBuilder<>(klass, accessToken, url + path, query);
    }

    @Override
    public RequestBuilder<T> url(URL url) {
        // A next-page address already holds its own query, so the stored query is cleared to keep
        // send from adding it a second time.
        this.url = url.toString();
        this.query = "";
        return this;
    }

    @Override
    public T post(T resource) {
        return read(send("POST", resource), klass);
    }

    @Override
    public T put(T resource) {
        return read(send("PUT", resource), klass);
    }

    @Override
    public T get() {
        return read(send("GET", null), klass);
    }

    @Override
    public Iterator<T> iterate() {
        List<T> items = new ArrayList<>();
        LinkedResponse<List<T>> page = paginate();
        items.addAll(page.getResponse());
        while (page.getNext() != null) {
            // url rewrites this builder, so each page is fetched from the previous page's next
            // address. All pages are loaded before the iterator is returned.
            page = url(page.getNext()).paginate();
            items.addAll(page.getResponse());
        }
        return items.iterator();
    }

    @Override
    public LinkedResponse<List<T>> paginate() {
        HttpURLConnection connection = send("GET", null);
        List<T> items = new ArrayList<>();
        read(connection, JsonObject.class).getAsJsonArray("items").forEach(item -> items.add(GSON.fromJson(item, klass)));
        // String.valueOf turns a missing Link header into the text null, which never matches, so
        // the last page gets a null next address.
        Matcher next = NEXT.matcher(String.valueOf(connection.getHeaderField("Link")));
        try {
            return new LinkedResponse<>(items, next.find() ? new URL(next.group(1)) : null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void delete() {
        send("DELETE", null).disconnect();
    }

    private HttpURLConnection send(String method, Object body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url + query).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            if(body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // Closing the writer completes the JSON body before getResponseCode sends the
                // request.
                try (Writer out = new OutputStreamWriter(connection.getOutputStream(), UTF_8)) {
                    GSON.toJson(body, out);
                }
            }
            // getResponseCode sends the request and waits for the status. For 400 or more the body
            // has to be read from getErrorStream, because getInputStream would throw.
            int status = connection.getResponseCode();
            if(status >= 400) {
                InputStream errorStream = connection.getErrorStream();
                JsonObject error = errorStream == null ? null : GSON.fromJson(new InputStreamReader(errorStream, UTF_8), JsonObject.class);
                // A body of {"message":"No such resource."} with status 404 gives "... failed with
                // 404: No such resource."; without such a body, the HTTP reason phrase is used.
                String message = error != null && error.has("message") ? error.get("message").getAsString() : connection.getResponseMessage();
                throw new IllegalStateException(method + " " + url + " failed with " + status + ": " + message);
            }
            return connection;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Gson returns null for an empty body, and the reader, and with it the stream, is closed after
     * parsing.
     */
    private static <R> R read(HttpURLConnection connection, Class<R> type) {
        try (Reader reader = new InputStreamReader(connection.getInputStream(), UTF_8)) {
            return GSON.fromJson(reader, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
