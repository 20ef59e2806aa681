package com.evvador.http.api;

import org.json.JSONObject;

/**
 * One back-office call: the HTTP verb, the path under the API base URL and its parameters.
 */
public class ApiFulleAppsRequest {

    private final String method;
    private final String path;
    private final JSONObject params;

    public ApiFulleAppsRequest(String method, String path, JSONObject params) {
        this.method = method;
        this.path = path;
        this.params = params;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public JSONObject getParams() {
        return params;
    }

    @Override
    public String toString() {
        return method + " " + path + " " + params;
    }
}
