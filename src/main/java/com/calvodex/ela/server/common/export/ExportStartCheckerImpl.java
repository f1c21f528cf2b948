/*
 * Decides whether a requested export may start by checking the requesting user's allowed actions
 * against the export module named in the request JSON. canStartExport runs the check and returns
 * the verdict. On a refusal or failure, the status code and message are stored in fields on the
 * instance. So getStatusCode and getstatusMsg are meaningful only when read after canStartExport
 * on the same instance.
 */
package com.calvodex.ela.server.common.export;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.export.adapter.ExportStartChecker;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.incident.workbench.handler.AnalysisDataHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ExportStartCheckerImpl implements ExportStartChecker {
    /**
     * Written only on refusal and exception paths; a successful check leaves whatever an earlier
     * call stored.
     */
    private int statusCode;
    private String statusMsg;
    
    private static final Logger LOGGER = Logger.getLogger(ExportStartCheckerImpl.class.getName());
    
    @Override
    public boolean canStartExport(JSONObject jsonObject) throws Exception
    {
        return isAuthorisedExport(jsonObject);
    }

    @Override
    public int getStatusCode() throws Exception
    {
        return statusCode;
    }

    @Override
    public String getstatusMsg() {
        return statusMsg;
    }
    
    /**
     * A missing or non-numeric USER_ID makes getLong throw, and one of the catch blocks then
     * records a status.
     */
    private boolean isAuthorisedExport(JSONObject jsonObject) {
        boolean isAuthorised = false;
        UserAccessResource userAccessResource = null;
        try {
            userAccessResource = UserAccessResource.getUserAccessResource(jsonObject.getLong("USER_ID"));
            
            // A request without EXPORT_MODULE matches no case and falls to the default branch.
            switch (jsonObject.optString("EXPORT_MODULE")) {
            case "INCIDENT":
            case "COMPLIANCE":
            case "REPORT":
            case "SEARCH":
            case "ALERT":
            case "CORRELATION":
            case "ACTIVITY":
            case "ACTIVITY_VIEW_BASED":
            case "COMPLIANCE_ANALYZER":
                // These modules need only the EXPORT action.
                isAuthorised = userAccessResource.isValidAction("EXPORT");
                break;
                
            case "TECHNICIAN_AUDIT":
                // Technician audit also needs TECHNICIANS_AND_ROLES; the && skips that second
                // check when EXPORT is already denied.
                isAuthorised = userAccessResource.isValidAction("EXPORT") && userAccessResource.isValidAction("TECHNICIANS_AND_ROLES");
                break;
            case ExportRequestConstants.EXPORT_MODULE_INCIDENT_WORKBENCH:
                // Incident workbench exports add an analysis-specific access check that is given
                // the whole request JSON.
                isAuthorised = userAccessResource.isValidAction("EXPORT") && AnalysisDataHandler.checkAnalysisExportAccess(jsonObject);
                break;
            default:
                // Export not supported for any other module
                statusCode = 7427;
                statusMsg = BaseStatusCode.getBaseStatusCode(7427).getMessage();
            }
            
            // If authorisation failed, set error code and message
            if (!isAuthorised) {
                statusCode = 7426;
                statusMsg = BaseStatusCode.getBaseStatusCode(7426).getMessage();
            }
        }
        catch (BaseStatusCode baseStatusCode) {
            // A thrown status code carries its code as a hex string, which is parsed back to an int.
            statusCode = Integer.parseInt(baseStatusCode.getStatusCode(), 16);
            statusMsg = baseStatusCode.getMessage();
        }
        catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "Exception occurred during authorisation", e);
            statusCode = 7429;
            statusMsg = BaseStatusCode.getBaseStatusCode(7429).getMessage();
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occurred during authorisation", e);
            statusCode = 65535;
            statusMsg = BaseStatusCode.getBaseStatusCode(65535).getMessage();
        }
        
        // No exception escapes. Each assignment to isAuthorised is the last step of its branch, so
        // any exception leaves the result false.
        return isAuthorised;
    }
    
}
