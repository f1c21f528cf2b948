/*
 * Serves export downloads for ELA over HTTP and records each download in the technician audit log.
 * GET always downloads, while POST downloads only when the mTCall parameter names the download
 * operation and otherwise defers to the parent ExportServlet. The download path marks the response
 * as a file download, lets ExportAPI write the file, then reads the file name back from the
 * response headers for the audit record.
 */
package com.calvodex.ela.webclient.ember.servlet.export;

import com.calvodex.ads.fw.common.export.servlet.ExportAPI;
import com.calvodex.ads.fw.common.export.servlet.ExportServlet;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ELAExportServlet extends ExportServlet {

    //Singleton Instance
    private static volatile ELAExportServlet instance = null;
    /**
     * Lazily creates one shared instance using double-checked locking on the volatile field, with
     * the lock taken on ExportAPI.class rather than on this class.
     */
    public static ELAExportServlet getInstance() {
        if(instance == null) {
            synchronized (ExportAPI.class) {
                if(instance == null) {
                    instance = new ELAExportServlet();
                }
            }
        }
        return instance;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        downloadExport(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String operation = req.getParameter("mTCall");
        // Both the upper-case and camel-case spellings of the operation name are accepted; any
        // other value, including a missing parameter, goes to the parent handler.
        if (("DOWNLOAD_EXPORT".equals(operation)) || ("downloadExport".equals(operation))) {
            downloadExport(req, resp);
        } else {
            super.doPost(req, resp);
        }

    }

    public void downloadExport(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            // These headers are added before ExportAPI writes the body, because headers cannot be
            // added once the response is committed.
            resp.addHeader("FILE_DOWNLOAD_REQUEST", "true");
            resp.addHeader("FILE_NAME_HEADER", "DOWNLOADED_FILE_NAME");
            ExportAPI.getInstance().downloadExport(req, resp);
            // Reads whatever value the export call left under DOWNLOADED_FILE_NAME; the servlet
            // API returns null if no such header was set, and that null is passed to the audit
            // entry.
            String outputFileName = resp.getHeader("DOWNLOADED_FILE_NAME");
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.EXPORT, ELATechnicianAuditEntry.AuditActions.DOWNLOAD,"AUDIT_DOWNLOAD_EXPORT", outputFileName,"ads.technician_audit.success.message").commitEntry();
    }
}
