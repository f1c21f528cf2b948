/*
 * Serves the zipped log formats to an authenticated collector over GET. The custom or predefined
 * archive is picked by the "type" parameter. When "issecure" is true the archive is encrypted with
 * the collector's zip password and then Base64-encoded. If formats are still being regenerated
 * (RLCollectorUtil.isXMLCreated is false) the request is refused with status 12300. Every failure
 * is answered as a JSON status response instead of a file.
 */
package com.calvodex.ela.webclient.common.servlet.data.logcollector;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.logcollection.logcollector.config.remote.RLCollectorUtil;
import com.calvodex.ela.server.logcollection.logcollector.request.LCRequestManager;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.security.EnDecryptionHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;

public class LCDownloadLogFormatsServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(LCDownloadLogFormatsServlet.class.getName());

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {

        ClientRequestHandler elaReqHandler = new ClientRequestHandler(req, res, false);
        // Boolean.valueOf gives false for null or any value other than a case-insensitive "true",
        // so a missing parameter means an unencrypted download.
        Boolean isSecure = Boolean.valueOf(elaReqHandler.getRequestParameter("issecure"));

        Long colID = null;
        try {
            // Only the collector ID is used; the session key in the entry is not, as the secure
            // path uses the collector's zip password instead.
            Map.Entry<Long, String> entry = CollectorRequestListener.getInstance().handlePreRequisites(req, CollectorRequestListener.CollectorRequestType.DOWNLOAD_FORMATS);
            colID = entry.getKey();
            if (!RLCollectorUtil.isXMLCreated) {
                LOGGER.log(Level.INFO, "Agent Log Formats is being created/updated at the moment. Request from colID: " + colID);
                throw BaseStatusCode.getBaseStatusCode(12300);
            }

            byte[] zip;
            String respFileName;
            String type = req.getParameter("type");
            // The match is case-insensitive; any other value, or no type at all, gives the
            // predefined formats.
            if (type != null && type.equalsIgnoreCase("Custom")) {
                respFileName = "CUSTOM_LOGFORMATS.ZIP";
                zip = LCRequestManager.zipCustomLogFormats();
            } else {
                respFileName = "LOGFORMATS.ZIP";
                zip = LCRequestManager.zipPredefinedLogFormats();
            }

            // Encryption and then Base64 encoding, so a secure download is a text payload even
            // though the content type still says application/zip.
            if (isSecure) {
                InputStream is = new ByteArrayInputStream(zip);
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                EnDecryptionHandler.encrypt(is, os, ITSFLogCollectorUtil.getCollectorDetails(colID).getZipPassword());
                zip = os.toByteArray();
                zip = Base64.encodeBase64(zip);
            }

            // Headers are set before the first write because they cannot change once the body
            // starts being sent.
            ServletOutputStream serverOutStream = res.getOutputStream();
            res.setContentType("application/zip");
            res.setHeader("Content-Disposition", "attachment; filename=\"" + respFileName + "\"");
            serverOutStream.write(zip);
            serverOutStream.flush();
        } catch (BaseStatusCode b) {
            // The content type is switched to JSON here, so a refused download returns a status
            // body rather than a file.
            elaReqHandler.setContentType(ResponseType.APPLICATIONJSON);
            ResponseBuilder resBuilder = new ResponseBuilder();
            resBuilder.setStatus(b);
            elaReqHandler.writeResponse(resBuilder.resolveStatusMsg(elaReqHandler.getLocale()).getResponse());
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred while uploading log formats for {0}: {1}", new Object[]{colID, e.getMessage()});
            elaReqHandler.setContentType(ResponseType.APPLICATIONJSON);
            ResponseBuilder resBuilder = new ResponseBuilder();
            resBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            elaReqHandler.writeResponse(resBuilder.resolveStatusMsg(elaReqHandler.getLocale()).getResponse());
        }
    }
}
