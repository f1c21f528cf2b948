/* Stand-in for the sign-in service's REST resource address; requests fail because the service is not available. */
package com.zoho.resource;

import com.zoho.protobuf.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class URI {

    private final String path;
    private final List<String> subResources = new ArrayList<>();
    private final Map<String, String> headers = new HashMap<>();
    private final Map<String, Object> attributes = new HashMap<>();
    private AuthHeader authHeader;

    protected URI(String path) {
        this.path = path;
    }

    public URI addSubResource(String resource) {
        subResources.add(resource);
        return this;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public URI addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public AuthHeader getAuthHeader() {
        return authHeader;
    }

    public URI setAuthHeader(AuthHeader authHeader) {
        this.authHeader = authHeader;
        return this;
    }

    public Message[] GETS() throws ResourceException {
        throw notAvailable("GET");
    }

    public URI POSTONPUT(Message message) throws ResourceException {
        throw notAvailable("POST");
    }

    private ResourceException notAvailable(String method) {
        return new ResourceException(method + " " + path + subResources + ": the accounts service is not available");
    }
}
