/*
 * Checks that a collector's request comes from an authenticated session tied to a known collector
 * before the sync, upload and format-download servlets do any work. Each of those servlets calls
 * getInstance().handlePreRequisites with its own request type and uses the returned entry's key as
 * the collector ID and its value as the session key. Any failure becomes a thrown BaseStatusCode,
 * which the caller turns into a status response.
 */
package com.calvodex.ela.webclient.common.servlet.data.logcollector;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.logcollection.logcollector.LogCollectorUtil;
import com.calvodex.ela.server.logcollection.logcollector.request.LCRequestManager;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;

import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CollectorRequestListener {

    /**
     * Created on the first getInstance call and then reused; the class holds no other state, so
     * every caller shares this one object.
     */
    private static CollectorRequestListener instance = null;
    private static final Logger LOGGER = Logger.getLogger(CollectorRequestListener.class.getName());

    public static CollectorRequestListener getInstance() {
        if (instance == null) {
            instance = new CollectorRequestListener();
        }
        return instance;
    }


    /**
     * Only SYNC, UPLOAD and DOWNLOAD_FORMATS are checked; they fall through to one block. For
     * CREATE_SESSION, REGISTRATION and PUBLIC_KEY the switch has no matching case, so nothing is
     * checked and null is returned.
     */
    Map.Entry<Long, String> handlePreRequisites(HttpServletRequest req, CollectorRequestType type) throws BaseStatusCode {

        Map.Entry<Long, String> entry = null;
        switch (type) {
            case SYNC:
            case UPLOAD:
            case DOWNLOAD_FORMATS:
                // The session ID is the lookup key, so a collector must first have created a
                // session under the same HTTP session before any checked request is accepted.
                entry = LCRequestManager.getRLCEntry(req.getSession().getId());
                if (entry == null) {
                    LOGGER.info("Request session is not Authenticated :" + req.getSession().getId());
                    throw BaseStatusCode.getBaseStatusCode(12295);
                }
                Long colID = entry.getKey();

                LCDetails details = ITSFLogCollectorUtil.getCollectorDetails(colID);
                if (details == null) {
                    LOGGER.info("Invalid collector::" + colID);
                    throw BaseStatusCode.getBaseStatusCode(12301);
                }
                // Runs only after both the session and the collector record are confirmed, so the
                // communication status is updated only for a known collector.
                LogCollectorUtil.checkAndUpdateCollectorCommunicationStatus(details);

        }

        return entry;
    }


    public enum CollectorRequestType {
        SYNC,
        CREATE_SESSION,
        UPLOAD,
        DOWNLOAD_FORMATS,
        REGISTRATION,
        PUBLIC_KEY
    }
}
