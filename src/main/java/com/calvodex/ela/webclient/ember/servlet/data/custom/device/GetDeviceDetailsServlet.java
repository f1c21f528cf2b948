/*
 * Returns one device's stored details for the DEVICE_ID in the JSON request, after checking that
 * the user is delegated that device. An optional PARTIAL list narrows the lookup to named table
 * columns; without it DeviceDataSource gets a null column list. Two flags are added to the result:
 * whether the device is an agent, and the system setting for GUID editing. Failures map to
 * separate statuses: a denied device gets 7426, bad or incomplete JSON 7427, and any other error
 * 7429.
 */
package com.calvodex.ela.webclient.ember.servlet.data.custom.device;

import com.adventnet.ds.query.Column;
import com.adventnet.la.util.CommonUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.ela.server.logcollection.logcollector.LogCollectorUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.clientapi.DeviceDataSource;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDeviceDetailsServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        if (request != null) {
            try {
                JSONObject reqJsonObject = new JSONObject(request);
                // getLong throws JSONException when DEVICE_ID is missing or not numeric, which
                // leads to status 7427.
                Long deviceId = reqJsonObject.getLong("DEVICE_ID");
                if (!DelegationUtil.isDeviceDelegated(elarequestHandler, new Long[]{deviceId})) {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
                } else {
                    // Stays null unless PARTIAL is present and not JSON null. An empty PARTIAL
                    // array still produces an empty, non-null list.
                    ArrayList<Column> columnArrayList = null;
                    if (!reqJsonObject.isNull("PARTIAL")) {
                        JSONArray partialList = reqJsonObject.getJSONArray("PARTIAL");
                        columnArrayList = new ArrayList<>();
                        // Each PARTIAL entry names one table and its columns. For example,
                        // {TABLE_NAME: T, COLUMN_LIST: [A, B]} adds two Column objects, T.A and
                        // T.B.
                        for (int index = 0; index < partialList.length(); index++) {
                            JSONObject jsonObject = partialList.getJSONObject(index);
                            // A missing TABLE_NAME becomes null and is used as the table of every
                            // column in that entry. A missing COLUMN_LIST throws, giving status
                            // 7427.
                            String tableName = jsonObject.optString("TABLE_NAME", null);
                            JSONArray columnArray = jsonObject.getJSONArray("COLUMN_LIST");
                            for (int colIndex = 0; colIndex < columnArray.length(); colIndex++) {
                                Column column = Column.getColumn(tableName, columnArray.optString(colIndex, null));
                                columnArrayList.add(column);
                            }
                        }
                    }
                    JSONObject response = DeviceDataSource.getDeviceDetails(deviceId, columnArrayList);
                    response.put("IS_AGENT", LogCollectorUtil.isAgent(deviceId));
                    // The setting is read as a string and parsed, so any value other than true (in
                    // any case) gives false. The default is false.
                    response.put("IS_GUID_EDITABLE", Boolean.parseBoolean((String) CommonUtil.optSysConfiguration("IS_GUID_EDITABLE", "false")));
                    responseBuilder.setResponse(response);
                }
            } catch (BaseStatusCode e) {
                // Status codes thrown by the lookups pass through unchanged. JSON errors and all
                // other exceptions get their own codes below.
                responseBuilder.setStatus(e);
            } catch (JSONException e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            } catch (Exception e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }
}
