/*
 * Extends the distributed-server data servlet with a license reset and central-archive handling.
 * Request flow and response writing come from SendDataServlet, which calls
 * processCentralArchiveRequest before it syncs data. That hook stores the archive flag, copies SSH
 * settings and transfer flags from request parameters into static fields on ScpFileUploader, and
 * removes the archives listed in successAFIDs. The parent's startSCPFileTransfer reads those
 * static fields next.
 */
package com.calvodex.ela.server.enterprise.servlet;

import HTTPClient.Codecs;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.filetransfer.ArchiveFileTransfer;
import com.adventnet.la.filetransfer.ArchiveFileTransferFactory;
import com.adventnet.la.ssh.ScpFileUploader;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.EAService;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ELASendDataServlet extends SendDataServlet {

    protected String productName = "Firewall License";
    private static final Logger LOGGER = Logger.getLogger(ELASendDataServlet.class.getName());//No I18N


    public void init() throws ServletException {
        super.init();
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        super.doGet(req, res);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        super.doPost(req, res);
    }

    /**
     * Failures from the license reset are printed and swallowed, so callers never see an
     * exception.
     */
    protected void resetLicenseManager() {
        try {
            EAService.getInstance().resetLicense();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected void processCentralArchiveRequest(HttpServletRequest req) {

        // Only the exact lowercase string true enables archiving. A missing or other value
        // disables it.
        boolean isCenArchEnabled = "true".equals(req.getParameter("isCentralArchiveEnabled"));
        String cenArchStatus = null;
        String filBefArchStatus = System.getProperty("filtBeforeArch", "false");
        // The database write happens only when the requested flag differs from the cached
        // filtBeforeArch property, which defaults to false. Repeated requests with the same value
        // skip it.
        if(!filBefArchStatus.equals(String.valueOf(isCenArchEnabled))) {
            LOGGER.log(Level.INFO, "isCentralArchiveEnabled <-> {0}", isCenArchEnabled);
            try{
                DataObject obj = DataAccess.get("SystemConfigurations",new Criteria(new Column("SystemConfigurations","CONF_NAME"),"filtBeforeArch",0));
                Row row = obj.getFirstRow("SystemConfigurations");
                if(row != null) {
                    row.set("CONF_VALUE",String.valueOf(isCenArchEnabled));
                    obj.updateRow(row);
                }
                DataAccess.update(obj);
                // The property is set only after the update succeeds, so a failed write leaves the
                // cached value unchanged and the next request tries again.
                System.setProperty("filtBeforeArch",String.valueOf(isCenArchEnabled));
            } catch (Exception ee) {
                ee.printStackTrace();
            }

        }

        LOGGER.log(Level.INFO, "Setting the Central Archive Status ");
        // Set before the early return so that a disabling request also turns off the flag that
        // startSCPFileTransfer checks.
        ScpFileUploader.isCentralArchiveEnabled = isCenArchEnabled;
        if (!isCenArchEnabled) {
            return;
        }

        // SSH settings are replaced only when sshUserName is sent. sshPassword arrives
        // base64-encoded. A missing or non-numeric sshPort throws NumberFormatException out of
        // this method, and the parent's processRequest catches it and reports it as an error.
        if (req.getParameter("sshUserName") != null) {
            ScpFileUploader.scpUserName = req.getParameter("sshUserName");
            ScpFileUploader.scpPassword = Codecs.base64Decode(req.getParameter("sshPassword"));
            ScpFileUploader.scpPort = Integer.parseInt(req.getParameter("sshPort"));
            ScpFileUploader.scpDirectory = req.getParameter("CID");
            LOGGER.log(Level.INFO, "Setting the SSHParams scpUserName " + ScpFileUploader.scpUserName + " scpPort " + ScpFileUploader.scpPort + " scpDirectory " + ScpFileUploader.scpDirectory);
        }
        // Any value of filesReceived clears the completion flag, which lets startSCPFileTransfer
        // launch a new upload.
        if (req.getParameter("filesReceived") != null) {
            ScpFileUploader.isScpfileTransferComplete = false;
        }
        String successAFIDs = req.getParameter("successAFIDs");
        if (successAFIDs != null) {
            processSuccessArchives(successAFIDs);
        }

    }

    /**
     * successAFIDs is a comma list of single ids and from-to ranges. For example, 3-7,12,15 gives
     * one criterion built from 3 and 7 plus a list criterion on AFID for 12 and 15, and the two
     * are ORed. An empty string splits to one empty entry, leaves a lone comma that is trimmed to
     * empty, and so returns without a query.
     */
    private void processSuccessArchives(String successAFIDs) {
        try {
            LOGGER.log(Level.INFO, "Successfully transfered Archives from MS <-> {0}", successAFIDs);
            String[] archiveArray = successAFIDs.split(",");
            Criteria finalCriteria = null;
            Criteria rangeCriteria = null;
            Criteria individualCriteria = null;
            String individualArchives = "";
            for (int i = 0; i < archiveArray.length; i++) {
                if (archiveArray[i].indexOf("-") != -1) {
                    String[] rangeArr = archiveArray[i].split("-");
                    Criteria crit = new Criteria(new Column("SysArchivedFiles", "AFID"), rangeArr[0], 4);
                    crit = crit.and(new Criteria(new Column("SysArchivedFiles", "AFID"), rangeArr[1], 6));
                    rangeCriteria = rangeCriteria == null ? crit : rangeCriteria.or(crit);
                } else {
                    individualArchives = individualArchives + archiveArray[i] + ",";
                }
            }
            if (rangeCriteria != null) {
                finalCriteria = rangeCriteria;
            }
            // Drops the trailing comma the loop appends after each single id.
            individualArchives = individualArchives.indexOf(",") != -1 ? individualArchives.substring(0, individualArchives.length() - 1) : individualArchives;
            if (!"".equals(individualArchives)) {
                individualCriteria = new Criteria(new Column("SysArchivedFiles", "AFID"), individualArchives.split(","), 8);
                finalCriteria = finalCriteria == null ? individualCriteria : finalCriteria.or(individualCriteria);
            }
            // no ids given: nothing to delete
            if (finalCriteria == null) {
                return;
            }
            DataObject archiveDO = DataAccess.get("SysArchivedFiles", finalCriteria);
            Iterator archiveItr = archiveDO.getRows("SysArchivedFiles");
            while (archiveItr.hasNext()) {
                Row archiveRow = (Row) archiveItr.next();
                Long locationType = (Long) archiveRow.get("LOCATION_TYPE");
                // Stored files are deleted through the transfer object for each row's
                // LOCATION_TYPE before the rows are removed. If any deletion throws, the catch
                // skips the row delete and the rows remain.
                ArchiveFileTransfer archiveFileTransfer = ArchiveFileTransferFactory.getFileTransferObject(locationType);
                archiveFileTransfer.deleteFiles(archiveRow);
            }
            DataAccess.delete("SysArchivedFiles", finalCriteria);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
