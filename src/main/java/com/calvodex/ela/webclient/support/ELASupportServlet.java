/*
 * Admin-only support page action that builds, reports and downloads the log support bundle. It
 * extends SupportServlet with an admin check, a disk-space flag and a download action. The "file"
 * action checks the log size, gathers three user and licence request values, calls the inherited
 * createZipFile and writes "result,fileurl" text straight to the response. "download" streams a
 * file from the support web directory after a canonical-path check, and any other action only
 * reports an existing bundle or one in progress. The static alreadyStarted and creationStarted
 * flags are shared across requests: they refuse a second build while one runs and mark status
 * pages "creatingFile".
 */
package com.calvodex.ela.webclient.support;

import com.adventnet.la.SupportZipUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ela.server.common.schedule.monitor.DiskSpaceMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ELASupportServlet extends SupportServlet {
    private static final Logger LOGGER = Logger.getLogger(ELASupportServlet.class.getName());
    /**
     * These static flags are separate from the private flags of the same names in SupportServlet.
     * The inherited createZipFile clears only the parent's alreadyStarted, which is why this class
     * clears its own after the call.
     */
    private static boolean alreadyStarted = false;
    private static boolean creationStarted = false;
    private static volatile ELASupportServlet instance = null;
    /**
     * Private, so instances come only from getInstance.
     */
    private ELASupportServlet() {
    }

    public static ELASupportServlet getInstance() {
        if (instance == null) {
            synchronized (ELASupportServlet.class) {
                if (instance == null) {
                    instance = new ELASupportServlet();
                }
            }
        }
        return instance;
    }

    @Override
    public String execute(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // A non-admin gets status text 7426 written to the response and a null return in place of
        // the view name, before any parameter is read.
        if (!UserHandler.isAdmin()) {
            LOGGER.log(Level.SEVERE, "User not authorized to create log files zip");
            CommonUtil.setResponseText(response, "text/html", BaseStatusCode.getBaseStatusCode(7426));
            return null;
        }
        String action = request.getParameter("action");
        // The disk-space flag is set on every admin request before the action is chosen, so each
        // view can show it.
        boolean diskSpaceAval = DiskSpaceMonitor.isDefaultMinDiskSpaceAvailable();
        request.setAttribute("diskSpaceAvailable", diskSpaceAval);
        if ("file".equals(action)) {
            // alreadyStarted is true only while a build is under way, so a second "file" request
            // during a build gets failure with Exception1.
            if (alreadyStarted) {
                request.setAttribute("result", "failure");
                request.setAttribute("exception", "SupportAction.Exception1");
                return ("supportAction");
            } else {
                // The size check looks at server.home/logs/, while the parent class uses
                // server.dir.
                String home = System.getProperty("server.home");
                String logHome = home + File.separator + "logs" + File.separator;
                boolean checkForSize = SupportZipUtil.checkForSize(logHome);
                if (checkForSize) {
                    creationStarted = true;
                    // The order is userType, userName, companyName; createZipFile receives this
                    // list as the licence details.
                    List licenseDetails = new ArrayList();
                    String userType = request.getParameter("userType");
                    String userName = request.getParameter("userName");
                    String companyName = request.getParameter("companyName");
                    licenseDetails.add(userType);
                    licenseDetails.add(userName);
                    licenseDetails.add(companyName);
                    String fileName = SupportZipUtil.getFileName();
                    try {
                        String realPath = super.getRealPath(request);
                        alreadyStarted = true;
                        String sysOsName = System.getProperty("os.name", "").toUpperCase();
                        // Any OS name that contains "LIN" after upper-casing counts as Linux. For
                        // example "Linux" becomes "LINUX" and matches, while "Windows 10" does
                        // not, so CopyAgentLogFiles runs only on other systems.
                        boolean isSAlinux = sysOsName.indexOf("LIN") != -1;
                        if (!isSAlinux) {
                            CopyAgentLogFiles();
                        }
                        // createZipFile catches its own build errors and returns "Success" or
                        // "Failed" instead of throwing.
                        String zipResult = super.createZipFile(fileName, home, realPath, licenseDetails);
                        alreadyStarted = false;
                        String existingSupportFile = super.getExistingSupportFile(request);
                        if (existingSupportFile != null) {
                            request.setAttribute("result", "existingFile");
                            request.setAttribute("fileurl", existingSupportFile);
                        }
                        response.setContentType("text/html");
                        PrintWriter writer = response.getWriter();
                        // The body is the zip result, a comma and the bundle URL, for example
                        // "Success,./support/bundle.gz". It reads "Success,null" when no gzip file
                        // is found.
                        writer.write(zipResult + "," + existingSupportFile);
                        request.setAttribute("result", "success");
                        request.setAttribute("exception", "SupportAction.Exception2");
                        creationStarted = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        request.setAttribute("result", "failure");
                        request.setAttribute("exception", "SupportAction.Exception3");
                    }
                } else {
                    response.setContentType("text/html");
                    PrintWriter writer = response.getWriter();
                    // When the logs are too large the client receives "sizeexceeds,", and the
                    // exception attribute carries the Exception4 key with the allowed size
                    // appended.
                    writer.write("sizeexceeds,");
                    request.setAttribute("result", "sizeexceeds");
                    request.setAttribute("exception", "SupportAction.Exception4" + SupportZipUtil.strAllowedFileSize);
                }
                return (null);
            }
        } else if ("download".equals(action)) {
            if (request.getParameter("fileurl") != null) {
                String fileName = request.getParameter("fileurl");
                // fileurl is expected to have the "./support/" prefix that getExistingSupportFile
                // produces. The first 10 characters are dropped whatever they are, so
                // "./support/a.gz" becomes "a.gz".
                fileName = fileName.substring("./support/".length());
                String basePath = System.getProperty("server.home")  + File.separator + "webapps" + File.separator + "event" + File.separator + "support";
                File supportFile = new File(basePath + File.separator + fileName);
                ArrayList<String> whitelistedPath = new ArrayList<>();
                // Both paths are made canonical, which resolves ".." segments and links in the
                // requested name before it is compared with the support directory.
                whitelistedPath.add(new File(basePath).getCanonicalPath());
                // A file outside the directory, or one that does not exist, gets nothing written
                // and a null return.
                if (SecurityFileUtil.isListedDirectory(supportFile.getCanonicalPath(), whitelistedPath) && supportFile.exists()) {
                    // The file is copied in 1024-byte chunks until read returns -1.
                    // Try-with-resources closes the file stream, and the servlet stream is only
                    // flushed.
                    byte buffer[] = new byte[1024];
                    int size = 0;
                    ServletOutputStream serverOutStream = response.getOutputStream();
                    response.setContentType("application/x-gzip");
                    response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
                    try (FileInputStream fileInputStream = new FileInputStream(supportFile)) {
                        while ((size = fileInputStream.read(buffer)) != -1) {
                            serverOutStream.write(buffer, 0, size);
                        }
                    }
                    serverOutStream.flush();
                }
            }
            return null;
        } else {
            // Default action: the status page, which shows either an existing bundle link or
            // "creatingFile" while a build is flagged.
            String existingSupportFile = getExistingSupportFile(request);
            if (existingSupportFile != null) {
                request.setAttribute("result", "existingFile");
                request.setAttribute("fileurl", existingSupportFile);
            }
            if (creationStarted) {
                request.setAttribute("result", "creatingFile");
            }
        }
        return ("supportAction");
    }

    /**
     * Does nothing in this class; execute calls it only on hosts whose OS name lacks "LIN".
     */
    public void CopyAgentLogFiles() {
    }

}
