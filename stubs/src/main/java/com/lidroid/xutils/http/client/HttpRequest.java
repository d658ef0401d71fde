// Stands in for xUtils 2's HttpRequest, of which the apps use only the HttpMethod enum.
package com.lidroid.xutils.http.client;

public class HttpRequest {

    public enum HttpMethod {
        GET, POST
    }
}
