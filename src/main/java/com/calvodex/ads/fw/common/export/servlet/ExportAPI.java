/*
 * Serves the export operations that ExportServlet dispatches to. startExport and getExportStatus
 * answer JSON through ClientRequestHandler and ResponseBuilder, with the status message resolved
 * in the caller's locale, while downloadExport streams the export's output file as raw bytes. The
 * export id comes from the EXPORT_ID parameter or, failing that, exportId.
 */
package com.calvodex.ads.fw.common.export.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.export.ExportHandler;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The export operations of the web client: start an export, read its status, download its file.
 */
public class ExportAPI {

    private static final Logger LOGGER = Logger.getLogger(ExportAPI.class.getName());

    /**
     * Holds no per-request state, so one shared instance serves every call.
     */
    private static final ExportAPI INSTANCE = new ExportAPI();

    public static ExportAPI getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the export of the "request" parameter for the user; answers its EXPORT_ID.
     */
    public void startExport(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            // A request parameter that does not parse as JSON fails here and is answered with
            // status 7427 by the general catch.
            JSONObject exportRequest = new JSONObject(requestHandler.getRequestParameter("request"));
            long exportId = ExportHandler.getInstance().export(requestHandler.getUserID(), requestHandler.getLocale(), exportRequest);
            responseBuilder.setResponse(new JSONObject().put("EXPORT_ID", exportId));
        } catch (BaseStatusCode statusCode) {
            responseBuilder.setStatus(statusCode);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Export could not be started", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        // Written on both the success and the failure path.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }

    /**
     * Answers the history row (status and progress) of the EXPORT_ID parameter.
     */
    public void getExportStatus(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            // The adapter's history JSON becomes the response as is; an id that does not parse
            // fails inside the try and gives status 7427.
            responseBuilder.setResponse(ObjectFactory.getInstance().getExportAdapter().getHistory(getExportId(request)));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Export status could not be read", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }

    /**
     * Sends the output file of the EXPORT_ID parameter as an attachment named without its unique
     * part. When the response names a header in FILE_NAME_HEADER, that header gets the name.
     */
    public void downloadExport(HttpServletRequest request, HttpServletResponse response) throws IOException {
        File file = null;
        try {
            ExportAdapter adapter = ObjectFactory.getInstance().getExportAdapter();
            file = new File(adapter.getFileName(getExportId(request), true));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Export file could not be found", e);
        }
        // A lookup failure leaves file null, so it gets the same 404 as a name that is not a
        // regular file.
        if (file == null || !file.isFile()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String fileName = ExportHandler.formReadableFileName(file.getName());
        // The value of a FILE_NAME_HEADER header already set on the response names a further
        // header, which receives the readable name.
        String nameHeader = response.getHeader("FILE_NAME_HEADER");
        if (nameHeader != null) {
            response.setHeader(nameHeader, fileName);
        }
        response.setContentType("application/octet-stream");
        // URLEncoder's form encoding is used, so a space in the name is sent as a plus sign.
        response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8"));
        // The length is set before any byte of the body is written.
        response.setContentLength((int) file.length());
        InputStream in = new FileInputStream(file);
        try {
            OutputStream out = response.getOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read reports no more bytes.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            // Only the file stream is closed here; the response stream is left to the container.
            in.close();
        }
    }

    private static Long getExportId(HttpServletRequest request) {
        String exportId = request.getParameter("EXPORT_ID");
        // EXPORT_ID wins over exportId; with neither present Long.valueOf throws
        // NumberFormatException, which each caller catches.
        return Long.valueOf(exportId != null ? exportId : request.getParameter("exportId"));
    }
}
