/*
 * A table model runs one table request, writing its results and status into the shared response
 * builder.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model;

import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;

import org.json.JSONObject;

public interface EmberTableModel {
    public void execute(ClientRequestHandler elarequestHandler, JSONObject request, ResponseBuilder responseBuilder) throws IOException;

}
