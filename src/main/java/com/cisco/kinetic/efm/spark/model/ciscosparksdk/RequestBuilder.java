/*
 * Fluent request builder for one resource type T: queryParam, path and url shape the request, and
 * post, put, get, iterate, paginate or delete send it.
 */
package com.cisco.kinetic.efm.spark.model.ciscosparksdk;

import java.net.URL;
import java.util.Iterator;
import java.util.List;

public interface RequestBuilder<T> {

    RequestBuilder<T> queryParam(String key, String value);

    RequestBuilder<T> path(Object... path);

    <NewType> RequestBuilder<NewType> path(String path, Class<NewType> klass);

    RequestBuilder<T> url(URL url);

    T post(T resource);

    T put(T resource);

    T get();

    Iterator<T> iterate();

    LinkedResponse<List<T>> paginate();

    void delete();

}
