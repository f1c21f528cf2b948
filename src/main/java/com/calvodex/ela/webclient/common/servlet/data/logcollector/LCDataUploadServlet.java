/*
 * Accepts a collector's data upload and finishes it off the request thread. The session is
 * authenticated through CollectorRequestListener, the sync time updated, and
 * LCUploadManager.upload is then run on LCRequestManager's executor with the session key. The
 * response goes out through the request's async context, whose handle is given to the handler
 * before any other step. Authentication failures and other early errors are answered at once
 * through the same async channel.
 */
package com.calvodex.ela.webclient.common.servlet.data.logcollector;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.logcollection.logcollector.request.LCRequestManager;
import com.calvodex.ela.server.logcollection.logcollector.request.LCUploadManager;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

public class LCDataUploadServlet extends HttpServlet {

    private static final long serialVersionUID = -7240565339637286605L;
    private static final Logger LOGGER = Logger.getLogger(LCDataUploadServlet.class.getName());

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {

        ClientRequestHandler elaReqHandler = new ClientRequestHandler(req, res, false);
        elaReqHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder resBuilder = new ResponseBuilder();
        Long colID = null;
        try {
            // Must come first so that the error paths below can also use writeAsyncResponse.
            elaReqHandler.setAsyncContext(req.getAsyncContext());
            Map.Entry<Long, String> entry = CollectorRequestListener.getInstance().handlePreRequisites(req, CollectorRequestListener.CollectorRequestType.UPLOAD);
            colID = entry.getKey();
            String key = entry.getValue();
            ITSFLogCollectorUtil.updateCollectorSyncTime(colID);
            // Copy made because colID is reassigned above and so cannot be captured by the lambda.
            Long _colID = colID;
            // doPost returns right after handing off the task, so req, resBuilder and
            // elaReqHandler are used from the executor thread after the servlet method has ended.
            LCRequestManager.executor.execute(() -> {
                try {
                    // The async response is written only after upload returns normally. A
                    // JSONException is rethrown on the executor thread, and any other failure is
                    // only logged here, so neither writes a response from this task.
                    LCUploadManager.upload(req, resBuilder, _colID, key);
                    elaReqHandler.writeAsyncResponse(resBuilder.resolveStatusMsg(elaReqHandler.getLocale()).getResponse());
                } catch (JSONException jsonException) {
                    throw new JSONException(jsonException);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Unable to send async response for {0} ", new Object[]{_colID});
                }
            });
        } catch (BaseStatusCode b) {
            LOGGER.log(Level.WARNING, "Exception in LCDataUploadServlet for {0}: {1}", new Object[]{colID, b.getMessage()});
            b.printStackTrace();
            resBuilder.setStatus(b);
            elaReqHandler.writeAsyncResponse(resBuilder.resolveStatusMsg(elaReqHandler.getLocale()).getResponse());
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "Unable to process RemoteLC DataUpload request for colID: {0}: {1}", new Object[]{colID, exp.getMessage()});
            resBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            elaReqHandler.writeAsyncResponse(resBuilder.resolveStatusMsg(elaReqHandler.getLocale()).getResponse());
        }
    }
}
