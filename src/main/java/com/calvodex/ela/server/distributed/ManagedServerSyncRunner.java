/*
 * Runs one synchronisation pass of this managed server against the admin server. A
 * ManagedServerSyncHandler writes pending changes into an in-memory stream. If it reports changes,
 * a GET request is sent to the admin server carrying the process, start ID range, build number,
 * sync type and time zone. The STATUS_CODE header of the response then selects the follow-up in
 * handleResponse: mark states synced, reschedule, reset and resync, or only log. Passes are
 * serialised by one static lock, the written text is kept in the static syncData, and reachability
 * is recorded through DistributedSystemParameters.setAdminServerDown.
 */
package com.calvodex.ela.server.distributed;

import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ela.server.distributed.DistributedSystemConstants.RequestFrom;
import com.calvodex.ela.server.distributed.DistributedSystemException.InvalidCaseException;
import com.calvodex.ela.server.distributed.DistributedSystemUtil.ManagedServerUtil;
import com.calvodex.itsf.common.util.TimeZoneUtil;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.logging.Level;

import static com.calvodex.ela.server.distributed.DistributedSystemConstants.Limits.TIMEUNIT;
import static com.calvodex.ela.server.distributed.DistributedSystemProperties.LOGGER;
import static com.calvodex.ela.server.distributed.DistributedSystemUtil.log;

public class ManagedServerSyncRunner implements Runnable {

    /**
     * Static, so passes from every instance, including the fresh one built in run, are serialised
     * against each other.
     */
    private static final Object SYNC_RESET_LOCK = new Object();
    /**
     * Text the handler wrote during the latest pass. It is replaced on every pass that reaches the
     * toString call, whether or not changes were found.
     */
    public static String syncData = null;
    private ManagedServerSyncHandler syncHandler = null;

    ManagedServerSyncRunner() {
        syncHandler = new ManagedServerSyncHandler();
    }

    @Override
    public void run() {
        LOGGER.log(Level.FINE, "ManagedServerSyncRunner.run() : started running");
        // Each execution builds a new runner, so every pass starts with a fresh
        // ManagedServerSyncHandler instead of reusing the one created for the scheduled instance.
        new ManagedServerSyncRunner().checkForChanges();
        LOGGER.log(Level.FINE, "ManagedServerSyncRunner.run() : finished running");
    }

    /***
     * This method synchronize the collected data with Admin Server.
     ***/
    private void checkForChanges() {
        synchronized (SYNC_RESET_LOCK) {
            try (final OutputStream outputStream = new ByteArrayOutputStream()) {
                // sync both fills the stream and reports whether anything needs sending; the
                // stream text is captured before the flag is checked.
                final boolean isChangesAvailable = syncHandler.sync(outputStream);
                // ByteArrayOutputStream.toString decodes the bytes with the platform default
                // charset.
                syncData = outputStream.toString();
                LOGGER.log(Level.INFO, "ManagedServerSynchronizer.checkForChanges() : isChangesAvailable : {0}", isChangesAvailable);
                if (isChangesAvailable) {
                    final DistributedSystemServletHandler.HttpParameter process = new DistributedSystemServletHandler.HttpParameter("process", (short) 1);
                    final DistributedSystemServletHandler.HttpParameter startID = new DistributedSystemServletHandler.HttpParameter("startID", DistributedSystemProperties.getInstance().getEnterpriseProperties().getProperty("server.startidrange"));
                    final DistributedSystemServletHandler.HttpParameter managedServerBuildHeader = new DistributedSystemServletHandler.HttpParameter("buildNumber", DistributedSystemProperties.getInstance().getBuildNumber());
                    // Sync type 2 is sent for a cold sync and 1 otherwise.
                    final DistributedSystemServletHandler.HttpParameter syncTypeHeader = new DistributedSystemServletHandler.HttpParameter("syncType", (ManagedServerUtil.isColdSync()) ? (short) 2 : (short) 1);
                    final DistributedSystemServletHandler.HttpParameter timeZoneIdHeader = new DistributedSystemServletHandler.HttpParameter("collTimeZoneID", TimeZoneUtil.DEFAULT_TIME_ZONE.getID());

                    LOGGER.log(Level.INFO, "ManagedServerSynchronizer.checkForChanges() : {0} {1} {2}", new Object[]{managedServerBuildHeader, syncTypeHeader, timeZoneIdHeader});

                    final ArrayList<DistributedSystemServletHandler.HttpParameter> httpParameters = new ArrayList<>();
                    httpParameters.add(process);
                    httpParameters.add(startID);
                    httpParameters.add(managedServerBuildHeader);
                    httpParameters.add(syncTypeHeader);
                    httpParameters.add(timeZoneIdHeader);

                    final NVPair[] headers = {new NVPair("Pragma", "no-cache")};
                    final HTTPResponse httpResponse = DistributedSystemServletHandler.adminServerGetRequest(httpParameters, headers);

                    // Only an HTTP 200 that also carries a STATUS_CODE header is acted on, and any
                    // other answer is only logged. A STATUS_CODE that is not a number makes
                    // Short.valueOf throw, and the generic catch logs it.
                    if (httpResponse.getStatusCode() == 200) {
                        if (httpResponse.getHeader("STATUS_CODE") != null) {
                            AdminServerProperties.getAdminServerProperties().setLog360IntegrationStatus(httpResponse.getHeader("ADMIN_SERVER_LOG360_INTEGRATION_STATUS"));
                            LOGGER.log(Level.INFO, "ManagedServerSynchronizer.checkForChanges() : AS response STATUS_CODE : {0}", httpResponse.getHeader("STATUS_CODE"));
                            handleResponse(Short.valueOf(httpResponse.getHeader("STATUS_CODE")), httpResponse.getHeader("EXCEPTION_MESSAGE"));
                        } else {
                            LOGGER.log(Level.SEVERE, "ManagedServerSynchronizer.checkForChanges() : {0} = {1}", new Object[]{"STATUS_CODE", httpResponse.getHeader("STATUS_CODE")});
                        }
                    } else {
                        LOGGER.log(Level.SEVERE, "ManagedServerSynchronizer.checkForChanges() : httpResponse StatusCode = {0}", httpResponse.getStatusCode());
                    }

                    // This is reached after any HTTP response, 200 or not, because getting a
                    // response shows the admin server is reachable. Only the ConnectException
                    // catch sets the flag back to down.
                    DistributedSystemParameters.setAdminServerDown(false);
                } else {
                    LOGGER.log(Level.INFO, "ManagedServerSynchronizer.checkForChanges() : No changes available to sync");
                }
            } catch (final ConnectException ce) {
                DistributedSystemParameters.setAdminServerDown(true);
                LOGGER.log(Level.WARNING, "ManagedServerSynchronizer.checkForChanges() :: Admin server not reachable");
            } catch (Exception e) {
                log(e);
            }
        }
    }

    /**
     * Maps the admin server's status code to a follow-up. Example: code 3 or 4 replaces the
     * periodic schedule so that the next pass starts 30 TIMEUNIT units later. Code 2, 6 or 7
     * resets the stored sync state and schedules an immediate pass. Code 1 commits local states as
     * synced. Codes 5 and 8 to 11 only log the error message.
     */
    private void handleResponse(final short statusCode, final String errorMessage) throws DataAccessException, InvalidCaseException {
        switch (statusCode) {
            case 1: {
                LOGGER.log(Level.FINE, "ManagedServerSynchronizer.syncData() : StatusMessage.SYNC_SUCCEEDED");
                syncHandler.updateStatesOnSyncSuccess();
                break;
            }
            case 3:
            case 4: {
                final long timeToReschedule = 30L;
                LOGGER.log(Level.SEVERE, "ManagedServerSynchronizer.syncData() : Rescheduling after {0} {1}", new Object[]{
                        timeToReschedule, TIMEUNIT.toString()});
                // This runs inside a scheduled pass. The scheduler cancels the current future
                // without interrupting it, so this pass finishes, and the single thread starts the
                // new schedule only afterwards.
                ManagedServerSyncScheduler.sync(RequestFrom.DISTRIBUTED_SYNC_RUNNER, timeToReschedule);
                break;
            }
            case 2:
            case 6:
            case 7: {
                LOGGER.log(Level.SEVERE, "ManagedServerSynchronizer.syncData() : SYNC_FAILURE : {0} calling Reset", errorMessage);
                // The reset comes before syncNow so that the immediate pass starts from cleared
                // pointers and flags.
                ManagedServerSyncStateReset.resetSyncStatus(RequestFrom.DISTRIBUTED_SYNC_RUNNER);
                ManagedServerSyncScheduler.syncNow(RequestFrom.DISTRIBUTED_SYNC_RUNNER);
                break;
            }
            case 5:
            case 8:
            case 9:
            case 10:
            case 11: {
                LOGGER.log(Level.SEVERE, "ManagedServerSynchronizer.syncData() : SYNC_FAILURE : {0}", errorMessage);
                break;
            }
            default: LOGGER.log(Level.SEVERE, "ManagedServerSynchronizer.syncData() : no case matched = {0}", statusCode);
        }
    }
}
