/*
 * Routes each export request by its mTCall parameter to the shared ExportAPI instance, handling
 * GET and POST alike.
 */
package com.calvodex.ads.fw.common.export.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dispatches the mTCall parameter to the export operations: startExport, getExportStatus and
 * downloadExport.
 */
public class ExportServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // GET takes the same path as POST, so each operation works with either method.
        doPost(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String operation = req.getParameter("mTCall");
        if ("startExport".equals(operation)) {
            ExportAPI.getInstance().startExport(req, resp);
        } else if ("getExportStatus".equals(operation)) {
            ExportAPI.getInstance().getExportStatus(req, resp);
        } else if ("downloadExport".equals(operation) || "DOWNLOAD_EXPORT".equals(operation)) {
            ExportAPI.getInstance().downloadExport(req, resp);
        } else {
            // An unknown or missing mTCall, which arrives as null, is answered with 400 Bad
            // Request.
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
    }
}
