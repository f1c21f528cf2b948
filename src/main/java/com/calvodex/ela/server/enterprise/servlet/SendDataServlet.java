/*
 * Answers data requests from the admin server on a distributed server. processRequest checks that
 * this is a distributed server that can register with the admin server, then marks the admin
 * server as up. When adminBuild is sent, it reports build compatibility in response headers and
 * stops unless the result is NC. It then lets subclasses handle central-archive parameters and
 * writes a fixed first line and the sync output for the requested process to the body. Next it
 * starts the SCP archive upload when the static flags allow, and syncs archives when asked.
 * Failures set a status header and append the stack trace to the body.
 */
package com.calvodex.ela.server.enterprise.servlet;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.la.ssh.SSHUtils;
import com.adventnet.la.ssh.ScpFileUploader;
import com.calvodex.ads.fw.common.util.PropertiesFileUtil;
import com.calvodex.ela.server.distributed.DistributedSystemConstants;
import com.calvodex.ela.server.distributed.DistributedSystemParameters;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;
import com.calvodex.ela.server.distributed.DistributedSystemUtil;
import com.calvodex.ela.server.enterprise.dc.DataHandlerUtil;
import com.calvodex.itsf.common.util.TimeZoneUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

/**
 *   servlet get's invoked from AS and sends data to AS
 */
public class SendDataServlet extends HttpServlet {

    protected String productName = "Event License";

    public void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        processRequest(req, res);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        processRequest(req, res);
    }

    private void processRequest(HttpServletRequest req, HttpServletResponse res) {
        DistributedSystemUtil.setServerTypeHeader(res);
        if(!(DistributedSystemProperties.getInstance().isDistributedServer())) {
            DistributedSystemProperties.LOGGER.log(Level.SEVERE, "SendDataServlet : Cannot process since this is not a distributed system");
            return;
        }
        if(!DistributedSystemUtil.ManagedServerUtil.registerWithAdminServer()) {
            DistributedSystemProperties.LOGGER.log(Level.SEVERE, "SendDataServlet :: Installation is not of type Distributed Server" );
            return;
        }
        DistributedSystemParameters.setAdminServerDown(false);//AS state is changed to UP status here
        DistributedSystemProperties.LOGGER.log(Level.INFO, "SendDataServlet: processing request");
        String adminBuild = req.getParameter("adminBuild");
        if(adminBuild != null) {
            String collectorBuild = DistributedSystemUtil.getBuildNumber();
            String result = DistributedSystemUtil.AdminServerUtil.getBuildDiff(adminBuild, collectorBuild);
            String buildVersion = null;
            try {
                buildVersion = PropertiesFileUtil.getPropertyValue(DistributedSystemConstants.Files.Build.PATH, "buildversion");
            }catch(IOException e){
                DistributedSystemProperties.LOGGER.log(Level.INFO, "Error in getting the Build version of the server "+e);
            }
            // These headers are added before the result is tested, so the admin server gets the
            // result, build version and time zone even when the request stops here.
            res.addHeader("BCResult", result);
            res.addHeader("buildVersion", buildVersion);
            res.addHeader("collTimeZoneID", TimeZoneUtil.DEFAULT_TIME_ZONE.getID());

            // Only NC continues to the data sync. Any other result returns with headers and an
            // empty body.
            if(!("NC".equals(result))) {
                DistributedSystemProperties.LOGGER.info("Data is not sent to Admin server as Build Compatibility check for first time check is not passed");
                return;
            }
        }
        OutputStream outStream = null;
        try {
            String toProcess = req.getParameter("process");// Building parameter to identify which process/thread request to execute
            /** Central Archive Code Start */
            processCentralArchiveRequest(req);
            /** Central Archive Code End */
            outStream = res.getOutputStream();
            outStream.write("No sData response\n".getBytes());
            DataHandlerUtil.getInstance().getHandlerForDataSyncing().sync(toProcess,outStream);
            // Runs after processCentralArchiveRequest, so the flags and SSH settings taken from
            // this request are already in place.
            startSCPFileTransfer();

            if(Boolean.valueOf(req.getParameter("isCentralArchiveEnabled")))
            {
                DataHandlerUtil.getInstance().getHandlerForDataSyncing().sync("archive",outStream);
            }
        } catch (Exception exp) {
            res.setHeader("status", "error");
            exp.printStackTrace();
            sendErrorMsg(exp,res,outStream);
        }
    }
    private void sendErrorMsg(Throwable exception, HttpServletResponse response, OutputStream outStream) {
        try {
            // Reuses the stream already obtained so that the trace follows any partial output;
            // otherwise it opens the response stream. The trace is written between the
            // stackTrace=Start and stackTrace=Completed lines.
            PrintStream pw = new PrintStream(outStream!=null?outStream:response.getOutputStream());
            pw.println("stackTrace=Start");
            exception.printStackTrace(pw);
            pw.println("stackTrace=Completed");
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Compares builds of the form number_patch. For collector 8020_SP3 against admin 8020_SP5, the
     * build numbers match, the pattern takes 3 and 5 from the patch parts, and 3 < 5 gives UP.
     * Different build numbers are compared directly, so 8100 against 8020 gives DOWN. Equal
     * strings, or a null collector build, give NC.
     */
    private String getBuildDiff(String adminBuild) {
        String state="NC";
        try{
            String collectorBuild = DistributedSystemUtil.getBuildNumber();

            if(collectorBuild==null || collectorBuild.equals(adminBuild)){//to check whether both are same
                DistributedSystemProperties.LOGGER.log(Level.INFO, "SendDataServlet.getBuildDiff() 1 - Admin Build no: {0} Collector Build no: {1} BuildCompatibility result: Collector needs {2}", new Object[]{adminBuild, collectorBuild, state});
                return state;
            }
            String[] collectorInfo = collectorBuild.split("_");
            String[] adminInfo = adminBuild.split("_");

            int collectorBuildNo = new Integer(collectorInfo[0]);
            int adminBuildNo = new Integer(adminInfo[0]);

            if(collectorBuildNo==adminBuildNo) {//to check the patch no
                Pattern p = Pattern.compile("\\D+(\\d+)");//No i18n
                if(collectorInfo.length>1 && adminInfo.length>1) {//Both admin and collector has Patch no.
                    Matcher m1 = p.matcher(collectorInfo[1]);
                    Matcher m2 = p.matcher(adminInfo[1]);
                    if(m1.matches() && m2.matches()) {

                        int collectorPatch = new Integer(m1.group(1));
                        int adminPatch = new Integer(m2.group(1));

                        // Equal patch numbers also give DOWN. If either patch part is not
                        // non-digits followed by digits, state stays NC.
                        state = (collectorPatch < adminPatch) ? "UP" : "DOWN";
                    }
                }else if(adminInfo.length > 1 && collectorInfo.length == 1) {   //Admin has a patch while the collector has none
                    state = "UP";
                }
                else {
                    state = "DOWN";
                }
            }
            else {//Not same build no
                state = (collectorBuildNo < adminBuildNo) ? "UP" : "DOWN";

            }
            DistributedSystemProperties.LOGGER.log(Level.INFO, "SendDataServlet.getBuildDiff() 2 - Admin Build no: {0} Collector Build no: {1} BuildCompatibility result: Collector needs {2}",new Object[]{adminBuild, collectorBuild, state});
        }catch (Exception e){
            e.printStackTrace();
            state = "NC";
        }
        return state;
    }
    /**
     * TO BE OVERRIDDEN IF LICENSE MANAGER TO RESET
     */
    protected void resetLicenseManager() {}
    protected void processCentralArchiveRequest(HttpServletRequest req) {}

    static void startSCPFileTransfer() {
        DistributedSystemProperties.LOGGER.log(Level.INFO, "isCentralArchiveEnabled " + ScpFileUploader.isCentralArchiveEnabled + " isScpfileTransferComplete <-> " + ScpFileUploader.isScpfileTransferComplete + " isScpThreadAlive <-> " + ScpFileUploader.isScpThreadAlive);
        // A new uploader starts only when archiving is enabled, the last transfer is not marked
        // complete, no uploader thread is alive and there are archived files to send.
        if (ScpFileUploader.isCentralArchiveEnabled && !ScpFileUploader.isScpfileTransferComplete && !ScpFileUploader.isScpThreadAlive && !SSHUtils.getArchivedFileDO().isEmpty()) {
            DistributedSystemProperties.LOGGER.log(Level.INFO, "Initializing the Scp Thread ........");
            ScpFileUploader scpuploader = new ScpFileUploader();
            scpuploader.start();
        }
    }
    /**
     * @param file
     * The file uploaded to MS is copied as a file
     * **/
    private static java.io.File copyFile(FileItem file, String fileName)
    {
        // Writes the uploaded item to the given path and returns that file. Any failure is logged
        // and gives null.
        try
        {
            File outfile =new File(fileName);
            file.write(outfile);
            return outfile;
        }
        catch (Exception e)
        {
            DistributedSystemProperties.LOGGER.log(Level.INFO,e.getMessage(),e);
            return null;
        }
    }
    private static java.io.File copyContent(List<UploadedFileItem> listItems, String fileName) throws FileNotFoundException {
        // An empty list throws FileNotFoundException. Otherwise only the first non-null item is
        // written, and null is returned if every item is null.
        if(listItems.size()==0){
            throw new FileNotFoundException();
        }
        for (UploadedFileItem listItem : listItems) {
            if (listItem != null) {
                return copyFile(listItem.getDiskFileItem(), fileName);
            }
        }
        return null;
    }

}
