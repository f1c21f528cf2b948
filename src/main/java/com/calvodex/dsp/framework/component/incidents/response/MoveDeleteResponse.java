/*
 * Runs a file move-or-delete response for an incident event. The constructors that take a response
 * id read this response's settings once from DspIncidentUtilities: the mode, the destination, the
 * impersonation flag, the file-path variable and its parameter string. The copy constructors
 * instead reuse those settings from an existing task for a new event row. doAction, reached
 * through ResponseProcessTask.run, resolves the file path from the event row with parseParams,
 * takes a server name from the event, and calls MoveDeleteOperations according to the mode.
 */
package com.calvodex.dsp.framework.component.incidents.response;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.component.incidents.DspIncidentUtilities;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MoveDeleteResponse extends ResponseProcessTask {

    protected Long filePathVariableId = null;
    protected String filePathVariableName = null;
    protected String param = null;
    /**
     * Mode read from moveOrDelete: 1 moves, 2 deletes, and 0 or any other value makes doAction do
     * nothing and return false.
     */
    protected int moveDelete = 0;
    /**
     * Used only when moveDelete is 1, as the move target.
     */
    protected String destinationDirectory = null;

    public MoveDeleteResponse(Long responseId, Row row, Long incidenId) {
        super(responseId, row, incidenId);

        DspIncidentUtilities.getInstance();
        // The settings sit under the DspMoveDeleteResponse key of the response map; a missing key
        // or entry throws here and aborts construction.
        HashMap responseMap = (HashMap) DspIncidentUtilities.getResponseForResponseId(responseId).get("DspMoveDeleteResponse");
        // Going through toString accepts the value whether it is stored as a number or as text.
        moveDelete = Integer.parseInt(responseMap.get("moveOrDelete").toString());
        destinationDirectory = (String) responseMap.get("destinationPath");
        isImpersonationNeeded = (Boolean) responseMap.get("needsImpersonation");
        // The argument entry is itself a map describing the rule variable that holds the file
        // path.
        HashMap varMap = (HashMap) responseMap.get("argument");
        filePathVariableId = (Long) varMap.get("OBJECT_ID");
        filePathVariableName = (String) varMap.get("OBJECT_NAME");
        // A '<'-separated list of variable ids; doAction uses only the first resolved value, as
        // the file path.
        param = (String) responseMap.get("argumentParams");

    }

    public MoveDeleteResponse(Long responseId, JSONObject row, Long incidenId) {
        super(responseId, row, incidenId);

        DspIncidentUtilities.getInstance();
        HashMap responseMap = (HashMap) DspIncidentUtilities.getResponseForResponseId(responseId).get("DspMoveDeleteResponse");
        moveDelete = Integer.parseInt(responseMap.get("moveOrDelete").toString());
        destinationDirectory = (String) responseMap.get("destinationPath");
        isImpersonationNeeded = (Boolean) responseMap.get("needsImpersonation");
        HashMap varMap = (HashMap) responseMap.get("argument");
        filePathVariableId = (Long) varMap.get("OBJECT_ID");
        filePathVariableName = (String) varMap.get("OBJECT_NAME");
        param = (String) responseMap.get("argumentParams");

    }

    public MoveDeleteResponse(MoveDeleteResponse responseProcessTask, Row row) {
        // The superclass copies the impersonation flag and the incident and response ids, and
        // builds the new event row; only the move/delete settings are copied here.
        super(responseProcessTask, row);
        moveDelete = responseProcessTask.moveDelete;
        destinationDirectory = responseProcessTask.destinationDirectory;
        filePathVariableId = responseProcessTask.filePathVariableId;
        filePathVariableName = responseProcessTask.filePathVariableName;
        param = responseProcessTask.param;
    }

    public MoveDeleteResponse(MoveDeleteResponse responseProcessTask, JSONObject row) {
        super(responseProcessTask, row);
        moveDelete = responseProcessTask.moveDelete;
        destinationDirectory = responseProcessTask.destinationDirectory;
        filePathVariableId = responseProcessTask.filePathVariableId;
        filePathVariableName = responseProcessTask.filePathVariableName;
        param = responseProcessTask.param;
    }

    @Override
    public boolean doAction() {
        List parsedParams = null;
        try {
            // Throws when the parameter string is not made of numeric ids or the event lacks a
            // mapped column; the catch below turns that into false.
            parsedParams = parseParams(param, eventRow);
            LOGGER.info("Move/delete response " + parsedParams.get(0) + "  type " + moveDelete);
            String filePath = (String) parsedParams.get(0);
            String serverName = null;
            // Takes the first of SERVER_NAME, SERVERNAME and ENDPOINT_NAME present in the event;
            // with none of them, serverName stays null and is passed on as null.
            if (eventRow.has("SERVER_NAME")) {
                serverName = (String) eventRow.get("SERVER_NAME");
            } else if (eventRow.has("SERVERNAME")) {
                serverName = (String) eventRow.get("SERVERNAME");
            } else if (eventRow.has("ENDPOINT_NAME")) {
                serverName = (String) eventRow.get("ENDPOINT_NAME");
            }
            switch (moveDelete) {
                case 0:
                    return false;
                case 1:
                    if (parsedParams != null) {
                        MoveDeleteOperations.getInstance().moveFile(filePath, destinationDirectory, serverName);
                    }
                    // Reports success once the operation call returns without throwing.
                    return Boolean.TRUE;
                case 2:
                    if (parsedParams != null) {
                        MoveDeleteOperations.getInstance().deleteFile(filePath, serverName);
                    }
                    return Boolean.TRUE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Boolean.FALSE;
    }
}
