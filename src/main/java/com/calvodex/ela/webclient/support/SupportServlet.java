/*
 * Base support-bundle action. On "file" it checks the size of server.dir/logs, builds a zip
 * through SupportZipUtil with the user type, name and company, and writes the outcome plus any
 * existing bundle URL to the response. Any other action sets request attributes for the support
 * page. getRealPath derives the web app root from the servlet path, getExistingSupportFile looks
 * in its support folder for a gzip file, and createZipFile stores "Success" or "Failed" in
 * zipResult. The static flags are shared by every request to this class, and zipResult lives on
 * the shared singleton.
 */
package com.calvodex.ela.webclient.support;

import com.adventnet.la.SupportZipUtil;
import com.adventnet.la.util.ProductBundle;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SupportServlet {

    private static final Logger LOGGER = Logger.getLogger(SupportServlet.class.getName());
    /**
     * Set when a build begins and cleared at the end of createZipFile; while it is true, "file"
     * requests are refused.
     */
    private static boolean alreadyStarted = false;
    /**
     * Set while a build is under way so that status requests report "creatingFile"; cleared only
     * after the response has been written.
     */
    private static boolean creationStarted = false;
    /**
     * Holds the outcome of the last build. The response below reads this field rather than the
     * return value of createZipFile.
     */
    String zipResult = new String();

    private static volatile SupportServlet instance = null;

    public static SupportServlet getInstance() {
        if (instance == null) {
            synchronized (SupportServlet.class) {
                if (instance == null) {
                    instance = new SupportServlet();
                }
            }
        }
        return instance;
    }

    /**
     * Returns "supportAction" for status pages and for a refused build, and null once a build has
     * been attempted or was rejected for size.
     */
    public String execute(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String action = request.getParameter("action");
        if ("file".equals(action)) {
            if (alreadyStarted) {
                request.setAttribute("result", "failure");
                request.setAttribute("exception", "SupportAction.Exception1");
                return ("supportAction");
            } else {
                String home = System.getProperty("server.dir");
                String logHome = home + File.separator + "logs" + File.separator;
                boolean checkForSize = SupportZipUtil.checkForSize(logHome);
                if (checkForSize) {
                    creationStarted = true;
                    List licenseDetails = new ArrayList();
                    String userType = request.getParameter("userType");
                    String userName = request.getParameter("userName");
                    String companyName = request.getParameter("companyName");
                    licenseDetails.add(userType);
                    licenseDetails.add(userName);
                    licenseDetails.add(companyName);
                    String fileName = SupportZipUtil.getFileName();
                    try {
                        String realPath = getRealPath(request);
                        // createZipFile clears this flag itself when it finishes, whether or not
                        // the zip succeeded.
                        alreadyStarted = true;
                        createZipFile(fileName, home, realPath, licenseDetails);
                        String existingSupportFile = getExistingSupportFile(request);
                        if (existingSupportFile != null) {
                            request.setAttribute("result", "existingFile");
                            request.setAttribute("fileurl", existingSupportFile);
                        }
                        response.setContentType("text/html");
                        PrintWriter writer = response.getWriter();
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
                    // Unlike the subclass, nothing is written to the response when the size check
                    // fails; only the attributes are set.
                    request.setAttribute("result", "failure");
                    request.setAttribute("exception", "SupportAction.Exception4" + SupportZipUtil.strAllowedFileSize);
                }
                return (null);
            }
        } else {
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
     * Returns the first entry whose name ends in "gz", so both ".gz" and ".tgz" match, as the
     * relative URL "./support/name". It returns null when the folder is missing, empty or cannot
     * be listed, or holds no match. File.list gives no fixed order, so with several gzip files the
     * winner is not fixed.
     */
    protected String getExistingSupportFile(HttpServletRequest request) {
        String realPath = getRealPath(request);

        realPath = realPath + File.separator + "support";

        File dir = new File(realPath);
        if (!dir.exists()) {
            return null;
        }
        String[] files = dir.list();
        if (files == null || files.length == 0) {
            return null;
        }

        boolean noGzFile = true;
        String file = null;
        // noGzFile ends the loop at the first match.
        for (int i = 0; i < files.length && noGzFile; i++) {
            if (files[i].endsWith("gz")) {
                noGzFile = false;
                file = files[i];
            }
        }
        if (file == null) {
            return null;
        }
        return "./support/" + file;
    }

    /**
     * Strips the servlet path from the real path of the servlet itself to get the web app root.
     * For example, "/support.do" mapped to "C:\app\webapps\event\support.do" becomes
     * "C:/app/webapps/event/support.do" and then "C:/app/webapps/event". Backslashes are replaced
     * first so that indexOf can find the forward-slash servlet path.
     */
    protected String getRealPath(HttpServletRequest request) {
        String virtualPath = request.getServletPath();
        ServletContext context = request.getSession().getServletContext();
        String realPath = context.getRealPath(virtualPath);
        realPath = realPath.replace('\\', '/');
        realPath = realPath.substring(0, realPath.indexOf(virtualPath));
        return realPath;
    }

    protected String createZipFile(String fileName, String home, String realPath, List licenseList) {
        try {

            // The language is used only for the log line below; any country other than US, JP or
            // CN is logged as Traditional Chinese.
            String install_country = ProductBundle.getInstance().country;
            String language = (install_country.equals("US")) ? "English" : (install_country.equals("JP")) ? "Japanese" : (install_country.equals("CN")) ? "Simplified Chinese" : "Traditional Chinese";

            LOGGER.log(Level.INFO, " Hei !!! Good Starting Support File Creator ============>>>>{0}", Thread.currentThread().getName());
            LOGGER.log(Level.INFO, " Installation Language of Log Analyzer ==> {0}", language);
            SupportZipUtil.createSupportZip(fileName, home, realPath, licenseList);
            zipResult = "Success";
        } catch (Exception ee) {
            ee.printStackTrace();
            zipResult = "Failed";
        }
        // Cleared after both outcomes, so the next "file" request is accepted even when this build
        // failed.
        alreadyStarted = false;
        return zipResult;
    }

}
