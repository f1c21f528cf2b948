/*
 * Accepts a POST whose request parameter holds a JSON object, reads its OPERATION field and
 * dispatches to archive handlers for shared and cloud storage, old archive location correction,
 * index rebuild and load status. Each branch fills one ResponseBuilder, either by passing the
 * builder to a handler that writes into it or by setting the response, status, total count or
 * extra keys from a returned value. Failures become status codes rather than propagating, and the
 * builder is then written back as JSON with its status message resolved for the request locale.
 */
package com.calvodex.ela.webclient.ember.servlet.config.archive;

import com.adventnet.la.ssh.ScpFileUploader;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.archive.client.ArchiveOperationHandler;
import com.calvodex.ela.server.archive.config.ArchiveAwsStorageConfigHandler;
import com.calvodex.ela.server.archive.config.ArchiveSharedStorageConfigHandler;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.archive.load.ArchiveLoadManager;
import com.calvodex.ela.server.archive.tools.LocationCorrectorUtil;
import com.calvodex.ela.server.archive.tools.RebuildIndexUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains request handlers for various archive related configurations
 */
public class ArchiveConfigurationServlet extends HttpServlet {
    /**
     * Used only for path failures at INFO and unexpected exceptions at SEVERE.
     */
    private static final Logger LOGGER = Logger.getLogger(ArchiveConfigurationServlet.class.getName());

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler elaReqHandler = new ClientRequestHandler(req, resp);
        elaReqHandler.setContentType(ResponseType.APPLICATIONJSON);

        // The whole request arrives as one JSON string in the parameter named request; without it
        // no operation runs and status 7427 is returned.
        String request = elaReqHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();

        if (request != null) {
            try {
                JSONObject reqJsonObject = new JSONObject(request);
                // optString with a null default yields null when OPERATION is missing; switching
                // on a null String throws NullPointerException, which falls to the generic catch
                // and reports status 1.
                String operation = reqJsonObject.optString("OPERATION", null);

                switch (operation) {
                    case "UPDATE_PASSWORD":
                        // The payload passes through resolveDefaultEncytdFields before
                        // updatePassword receives it, and the returned code becomes the status.
                        elaReqHandler.resolveDefaultEncytdFields(reqJsonObject);
                        BaseStatusCode updation_status = ArchiveSharedStorageConfigHandler.updatePassword(reqJsonObject);
                        responseBuilder.setStatus(updation_status);
                        break;
                    case "CHECK_TOTAL_ARCHIVES":
                        JSONArray totalArchives = ArchiveAwsStorageConfigHandler.getTotalArchives(reqJsonObject);
                        responseBuilder.setResponse(totalArchives);
                        break;
                    case "DELETE_CONFIGURED_CLOUD_ARCHIVES":
                        // No response data or status is set here, so the client gets the builder's
                        // default unless the handler throws a BaseStatusCode.
                        ArchiveAwsStorageConfigHandler.deleteConfiguredCloudArchives(reqJsonObject);
                        break;
                    case "VIEW_SETTINGS":
                        ArchiveOperationHandler.getConfigForID(reqJsonObject, responseBuilder);
                        break;
                    case "LOCATION_VERIFY":
                        // The flag is declared in switch scope, so the MATCH_OLD_ARCHIVES case
                        // below can assign and reuse it; here verifyLoc gets false and its
                        // returned code is not read, leaving the handler to fill the builder.
                        boolean is_pathOrInterval_modified = false;
                        ArchiveOperationHandler.verifyLoc(reqJsonObject, responseBuilder, is_pathOrInterval_modified);
                        break;
                    case "ZIP_NOW":
                        ArchiveOperationHandler.configZip(reqJsonObject, responseBuilder);
                        break;
                    case "SAVE_SETTINGS":
                        // On the admin server both saving and disabling go to editASConfig;
                        // elsewhere saving first runs resolveDefaultEncytdFields on the payload,
                        // and disabling calls disableArchiving.
                        if (ServerDetailsBean.getInstance().isAdminServer()) {
                            ArchiveOperationHandler.editASConfig(reqJsonObject, responseBuilder);
                        } else {
                            elaReqHandler.resolveDefaultEncytdFields(reqJsonObject);
                            ArchiveOperationHandler.editConfigForID(reqJsonObject, responseBuilder);
                        }
                        break;
                    case "DISABLE_ARCHIVE":
                        if (ServerDetailsBean.getInstance().isAdminServer()) {
                            ArchiveOperationHandler.editASConfig(reqJsonObject, responseBuilder);
                        } else {
                            ArchiveOperationHandler.disableArchiving(reqJsonObject, responseBuilder);
                        }
                        break;
                    case "PRIORITY_CHANGES":
                        ArchiveOperationHandler.priorityChange(reqJsonObject, responseBuilder);
                        break;
                    case "DELETE_CONFIG":
                        ArchiveOperationHandler.disableOrDeleteConfig(reqJsonObject, true, responseBuilder);
                        break;
                    case "ARCHIVE_CONFIG_TABLE_CHECK":
                        ArchiveOperationHandler.checkConfigTable(responseBuilder);
                        break;
                    case "CENTRALIZED_ARCHIVE_STATUS":
                        // The call's outcome is not read, so this operation returns only what the
                        // builder holds by default.
                        ArchiveOperationHandler.cenrtralizedArchiveStatus();
                        break;
                    case "IS_CENTRALIZED_ARCHIVING_ENABLED_IN_AS":
                        // CENTRALIZED_ARCHIVE is read straight from a static field; getLong throws
                        // JSONException when ID is missing or not numeric, which maps to status
                        // 7427.
                        responseBuilder.addKeyPair("CENTRALIZED_ARCHIVE", ScpFileUploader.isCentralArchiveEnabled);
                        responseBuilder.addKeyPair("IS_S3_POLICY_ALREADY_CONFIGURED", ArchiveAwsStorageConfigHandler.getConfigIdForActivePolicies(reqJsonObject.getLong("ID")));
                        break;
                    case "PORT_AVAILABILTY":
                        ArchiveOperationHandler.portCheck(reqJsonObject, responseBuilder);
                        break;
                    case "PATH_OLD_ARCHIVES":
                        JSONArray path = LocationCorrectorUtil.getPathOldArchives();
                        responseBuilder.setResponse(path);
                        break;
                    case "MATCH_OLD_ARCHIVES":
                        // Reuses the flag declared in LOCATION_VERIFY, now set to true before
                        // verifyLoc runs.
                        is_pathOrInterval_modified = true;
                        BaseStatusCode update_location_status = ArchiveOperationHandler.verifyLoc(reqJsonObject, responseBuilder, is_pathOrInterval_modified);
                        responseBuilder.setStatus(update_location_status);
                        // Codes 11001 and 11002 lead to counting matching old archives: the status
                        // is reset to 0, the display text of the returned code becomes the custom
                        // message, and the matched paths become the response. Any other code stays
                        // as the status set just above.
                        if (update_location_status.equals(BaseStatusCode.getBaseStatusCode(11001)) || update_location_status.equals(BaseStatusCode.getBaseStatusCode(11002))) {
                            JSONArray newpath = LocationCorrectorUtil.getCountMatchOldArchives(reqJsonObject);
                            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                            responseBuilder.setCustomStatusMsg(update_location_status.getDisplayText());
                            responseBuilder.setResponse(newpath);
                        }
                        break;
                    case "UPDATE_OLD_ARCHIVES":
                        BaseStatusCode update_archive_location = LocationCorrectorUtil.updateMetaArchiveLocation(reqJsonObject);
                        responseBuilder.setStatus(update_archive_location);
                        // Only code 11004 is turned into status 0 with its display text kept as
                        // the message; any other returned code is reported as it is.
                        if (update_archive_location.equals(BaseStatusCode.getBaseStatusCode(11004))) {
                            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                            responseBuilder.setCustomStatusMsg(update_archive_location.getDisplayText());
                        }
                            break;
                    case "CHANGE_STATUS_ARCHIVES":
                        JSONArray change_status_archives = LocationCorrectorUtil.changeStatusOfArchives();
                        responseBuilder.setResponse(change_status_archives);
                        break;
                    case "CALCULATE_COUNT":
                        JSONArray jsonArray = RebuildIndexUtil.calculateArchivesRebuildCount(reqJsonObject);
                        // Called with false and two zero longs after the count is computed and
                        // before the count array is returned.
                        RebuildIndexUtil.fileNotAvailableWhileRebuilding(false,0L,0L);
                        responseBuilder.setResponse(jsonArray);
                        break;
                    case "ADD_ARCHIVE_ENTRY_VERIFY":
                        BaseStatusCode addarchiveentry = LocationCorrectorUtil.addMetaArchiveEntry(reqJsonObject);
                        // Status is always 0 here; the outcome from addMetaArchiveEntry reaches
                        // the client only as its display text in the custom message.
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                        responseBuilder.setCustomStatusMsg(addarchiveentry.getDisplayText());
                        break;
                    case "ADD_ARCHIVE_ENTRY":
                        JSONArray archivecount = LocationCorrectorUtil.addEntryToSysArchivedFiles(reqJsonObject);
                        responseBuilder.setResponse(archivecount);
                        break;
                    case "CHECK_ARCHIVE_ADD_PREVIOUS_STATE":
                        Boolean previousState = LocationCorrectorUtil.getAddEntriesPreviousState();
                        responseBuilder.setResponse(previousState);
                        break;
                    case "LOCATION_COUNT":
                        Long countLocation = LocationCorrectorUtil.checkLocationForCount(reqJsonObject);
                        responseBuilder.setTotalCount(countLocation);
                        break;
                    case "REBUILD_STOP":
                        // The rebuild is stopped through Container first, then RebuildIndexUtil
                        // updates the loaded status.
                        Container.stopArchiveRebuild(true);
                        RebuildIndexUtil.updateESLoadedStatusWhenStop();
                        break;
                    case "ES_COUNT":
                        // One poll gathers rebuild progress: the rebuilt count goes in total
                        // count, the file-not-found flag is the response, and suspension, missing
                        // file count and corrupted file count travel as extra keys.
                        Long esLoaderCount = RebuildIndexUtil.getRebuildArchiveCount();
                        Boolean fileNotAvailable = RebuildIndexUtil.ifFileNotFound();
                        Boolean loadSuspended = ArchiveLoadManager.isSuspended();
                        Long fileNotAvailableCount = RebuildIndexUtil.getCountFileNotFound();
                        Long corruptedFileCount = RebuildIndexUtil.getCorruptedFileCount();
                        responseBuilder.setTotalCount(esLoaderCount);
                        responseBuilder.setResponse(fileNotAvailable);
                        responseBuilder.addKeyPair("LOAD_SUSPENDED", loadSuspended);
                        responseBuilder.addKeyPair("FILE_NOT_FOUND_COUNT", fileNotAvailableCount);
                        responseBuilder.addKeyPair("CORRUPTED_FILE_COUNT", corruptedFileCount);
                        break;
                    case "REBUILD_ARCHIVE_STATS":
                        JSONArray rebuild_stats = RebuildIndexUtil.getRebuildLoadedAndTotalCount();
                        responseBuilder.setResponse(rebuild_stats);
                        break;

                    default:
                        // Unknown operations are thrown as status 7427 and land in the first catch
                        // below.
                        throw BaseStatusCode.getBaseStatusCode(7427);
                }
            } catch(BaseStatusCode statusCode) {
                // Handlers and the default branch throw BaseStatusCode; its code is passed to the
                // client unchanged.
                responseBuilder.setStatus(statusCode);
            }
            catch (JSONException e) {
                // Malformed JSON in the request parameter, or a failed typed lookup, reports 7427
                // like a missing parameter.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
            catch (InvalidPathException e) {
                // A location string that cannot form a path is logged at INFO without a stack
                // trace and reported as 11003.
                LOGGER.log(Level.INFO,"Location failed {0} ",e.toString());
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(11003));
            }

            catch (Exception e) {
                // Anything else, including a missing OPERATION, is logged with its stack trace and
                // reported as status 1.
                LOGGER.log(Level.SEVERE, "Exception in ArchiveConfigurationServlet", e);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        // The status text is localized for the request locale before the builder's JSON is
        // written, on success and error paths alike.
        elaReqHandler.writeResponse(responseBuilder.resolveStatusMsg(elaReqHandler.getLocale()).getResponse());
    }
}
