/*
 * Builds a diagnostic support zip from the server's logs and related files. createSupportZip can
 * first write three license fields into productHome/logs/build.properties and, on MySQL, copy the
 * database's .err files into productHome/logs. It then copies the chosen directories into
 * destDir/supportTemp/logs, keeping only today's and yesterday's serverout files, and zips that
 * folder into a support directory under server.dir. Afterwards it empties the temp folder and
 * deletes build.properties. The method is synchronized and stores the zip's bare name in a shared
 * static field, which getSupportFileName returns.
 */
package com.calvodex.ela.server.settings.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.la.util.ServerUtil;
import com.calvodex.ela.server.settings.systemdiagnostics.constants.SystemDiagnosticsConstants;
import com.zoho.za.dae.utils.DAEUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SupportFileZipUtil {
    private static final Logger LOGGER = Logger.getLogger(SupportFileZipUtil.class.getName());
    /**
     * Read once at class load from the DBType system property, defaulting to "mysql"; only the
     * copyErrFile decision uses it, while the postgres check below reads the property afresh on
     * each call.
     */
    private static String dbType = System.getProperty("DBType", "mysql");

    /**
     * Creates dirName if it is missing; if it already exists, deletes each entry directly inside
     * it whose name ends with fileExt, so older zips are removed before createSupportZip writes a
     * new one.
     */
    private static void createSupportDirectory(String dirName, String fileExt){

        File supportDir = new File(dirName);

        if(supportDir.exists()){

            String[] fileContents = supportDir.list();

            for(int fileIndex = 0 ; fileIndex < fileContents.length ; fileIndex++){

                String fileContentName =        fileContents[fileIndex];

                if(fileContentName.endsWith(fileExt)){
                     new File(supportDir+File.separator+fileContentName).delete();
                }
            }

           LOGGER.log(Level.INFO," Support Dir ::" + supportDir + " already exists. ");
        }
        else{
            supportDir.mkdirs();
            LOGGER.log(Level.INFO," Support Dir ::" + supportDir + " created.  ");
        }

    }

    private static void setServerSupportFile(String fileName){
        serverSupportFile = fileName;
    }

    public static String getSupportFileName(){
        return serverSupportFile;
    }

    /**
     * Holds the bare zip name without its directory; it keeps this default until the first
     * createSupportZip call replaces it.
     */
    public static String serverSupportFile = "supportInfo.zip";

    /**
     * fileName comes without an extension; licenseDetails, when non-empty, must hold userType,
     * userName and companyName at indices 0 to 2; fileToZip holds selector keys such as "server"
     * or "heap". Returns the zip's full path, or null if the zip was written but cleanup failed.
     * Note that the zip goes under the server.dir property (producthome), while build.properties
     * and .err files use the productHome parameter.
     */
    public static synchronized String createSupportZip(String fileName, String productHome, String destDir, List licenseDetails,ArrayList<String> fileToZip) throws Exception {
        String downLoadLink = "";
        String producthome = System.getProperty("server.dir");
        if (licenseDetails != null && licenseDetails.size() > 0) {
            populateLicenseDetails(productHome, licenseDetails);
        }

        if ("mysql".equals(dbType)) {
            copyErrFile(productHome);
        }

        ZipOutputStream out = null;
        FileInputStream in = null;

        try {
            // The "logs" segment of this path is where zipRecursively starts each entry name.
            String tempFolder = destDir + File.separator + "supportTemp" + File.separator + "logs";

            File dirTemp = new File(tempFolder);
            dirTemp.mkdirs();
            // A failed copy is only logged, so the zip still gets whatever was copied before the
            // failure.
            try{
                // "server" selects the full set: the logs directory, the pgsql directory on
                // postgres, the log folder under DAEUtils.getESPath(), and wrapper.conf. The four
                // selectors below apply only when "server" is absent, so ["thread","heap"] copies
                // two directories while ["server","heap"] copies only the server set.
                if (fileToZip.contains("server")) {
                    String ESlogDirectoryPath = DAEUtils.getESPath()+File.separator+"logs";
                    copyDirectory(SystemDiagnosticsConstants.SupportFileZipUtilConstants.LOGSDIRECTORYPATH, tempFolder);
                    if ("postgres".equals(System.getProperty("DBType"))) {
                        copyDirectory(SystemDiagnosticsConstants.SupportFileZipUtilConstants.PGSQLDIRECTORYPATH, tempFolder);
                    }
                    copyDirectory(ESlogDirectoryPath,tempFolder+"\\ES");
                    String confDir=System.getProperty("server.dir")+File.separator+"server"+File.separator+"conf"+File.separator+"wrapper.conf";
                    File confFile=new File(confDir);
                    ServerUtil.copyFile(confFile,new File(tempFolder),true);
                }
                if (fileToZip.contains("thread") && !fileToZip.contains("server")) {
                    copyDirectory(SystemDiagnosticsConstants.SupportFileZipUtilConstants.THREADDIRECTORYPATH, tempFolder);
                }
                if (fileToZip.contains("agent") && !fileToZip.contains("server")) {
                    copyDirectory(SystemDiagnosticsConstants.SupportFileZipUtilConstants.AGENTDIRECTORYPATH, tempFolder);
                }
                if (fileToZip.contains("build") && !fileToZip.contains("server")) {
                    copyDirectory(SystemDiagnosticsConstants.SupportFileZipUtilConstants.BUILDINFODIRECTORYPATH, tempFolder);
                }
                if (fileToZip.contains("heap") && !fileToZip.contains("server")) {
                    copyDirectory(SystemDiagnosticsConstants.SupportFileZipUtilConstants.HEAPDIRECTORYPATH, tempFolder);
                }
            }catch (Exception e){
                LOGGER.log(Level.INFO, e.getMessage(), e);
            }
            // For example, "X" becomes "X.zip", is stored as the shared name, and then turns into
            // server.dir/SERVERSUPPORTDIR/X.zip for writing.
            fileName = fileName + ".zip";
            String serverDir = producthome + File.separator + SystemDiagnosticsConstants.SupportFileZipUtilConstants.SERVERSUPPORTDIR;

            createSupportDirectory( serverDir,".zip");

            setServerSupportFile(fileName);

            fileName = serverDir + File.separator + fileName;
            String zipDir = destDir + File.separator + "supportTemp" + File.separator + "logs";
            out = new ZipOutputStream(new FileOutputStream(fileName));

            // Zips the folder filled above. Entry names depend on each path containing a "logs"
            // folder segment.
            SupportFileZipUtil.zipRecursively(out, zipDir);

            // Closing here finishes the zip before the temp folder is emptied; the second close in
            // finally then does nothing.
            out.close();
            try {
                ServerUtil.emptyFile(dirTemp);

                // Deletes build.properties whether or not populateLicenseDetails rewrote it in
                // this call.
                String tmpBuildFileName = productHome + File.separator + "logs" + File.separator + "build.properties";
                File tmpBuildFile = new File(tmpBuildFileName);

                if (tmpBuildFile.exists()) {
                    tmpBuildFile.delete();
                }

                downLoadLink = fileName;
                LOGGER.info("Deleted build.prop, download="+downLoadLink);
            } catch (Exception dte) {
                // A null return tells the caller that cleanup failed, even though the zip file
                // exists.
                downLoadLink = null;
                LOGGER.log(Level.SEVERE, "Exception in deleting the Folder logs under support directory", dte);
            }

            LOGGER.log(Level.INFO," Support File ::" + fileName + " Successfully created ");

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "There was a problem in creating the support file. Please zip it manually.");
            throw e;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception e) {
                LOGGER.log(Level.INFO, e.getMessage(), e);
            }
        }

        return downLoadLink;
    }

    /**
     * Asks MySQL for its datadir and keeps the last row's Value, but copies only when the Context
     * property is "fw". The regex reduces server.dir to its first drive:\folder prefix, so
     * "C:\ela\server" becomes "C:\ela". The .err files are copied into productHome/logs only when
     * the datadir's parent differs from that prefix: "D:\db\data" is copied, "C:\ela\data" is
     * skipped. Every failure is logged and none is thrown.
     */
    private static void copyErrFile(String productHome) {

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            String path = null;
            String query = "show variables like \"datadir\"";
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(query);

            while (rs.next()) {
                path = (String) rs.getObject("Value");
            }
            rs.close();
            String home = System.getProperty("server.dir");
            String proContext = System.getProperty("Context");
            if (path != null && "fw".equals(proContext)) {
                String dstPath = productHome + File.separator + "logs";
                File dstDir = new File(dstPath);
                File srcFile = dstDir;

                File errDir = new File(path);
                String errParent = errDir.getParent();
                String findPattern = "((\\w+):\\\\(\\w+))";
                Pattern pattern = Pattern.compile(findPattern);

                Matcher matcher = pattern.matcher(home);
                if (matcher.find()) {
                    home = matcher.group(1);
                }

                if (errDir.exists() && !home.equals(errParent)) {
                    String[] errFiles = errDir.list();
                    for (int fi = 0; fi < errFiles.length; fi++) {
                        String errFileName = errFiles[fi];
                        if (errFileName.endsWith(".err")) {
                            // Joins path and the file name with no separator, so path must already
                            // end with one.
                            srcFile = new File(path + errFileName);
                            File destsrc = new File(dstDir.getPath() + File.separator + srcFile.getName());
                            ServerUtil.copyFile(srcFile, destsrc, false);
                        }
                    }
                    LOGGER.log(Level.INFO, " Err files copied from remote mysql directory... ");
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        } finally {
            try {
                if (stmt != null) stmt.close();
                if (rs != null) rs.close();
                if (conn != null) conn.close();
            } catch (Exception e) {
                LOGGER.log(Level.INFO, e.getMessage(), e);
            }
        }
    }

    /**
     * Does nothing unless build.properties exists. The three list values are cast to String and
     * stored under fixed keys. A list shorter than three or holding a non-String element only logs
     * an exception and leaves the file unchanged.
     */
    private static void populateLicenseDetails(String productHome, List licenseParams) {
        String buildFileName = productHome + File.separator + "logs" + File.separator + "build.properties";
        File buildFile = new File(buildFileName);

        if (buildFile.exists()) {
            try {
                Properties licenseProp = new Properties();
                licenseProp.load(new FileInputStream(buildFile));
                licenseProp.put("userType", (String) licenseParams.get(0));
                licenseProp.put("userName", (String) licenseParams.get(1));
                licenseProp.put("companyName", (String) licenseParams.get(2));

                // Properties.store rewrites the whole file, with a timestamp comment line and keys
                // in no fixed order.
                licenseProp.store(new FileOutputStream(buildFile), null);
            } catch (Exception e) {
                LOGGER.log(Level.INFO, e.getMessage(), e);
            }
        }
    }

    /**
     * Walks depth-first and adds one entry per regular file; directories get no entry of their
     * own, so empty folders are left out of the zip. If the absolute path has a "logs" folder
     * earlier than the temp one, the entry name starts at that earlier folder. Each file's failure
     * is logged and the loop moves on.
     */
    public static void zipRecursively(ZipOutputStream outputStream, String directory)  {
        File dir = new File(directory);
        File[] files = dir.listFiles();

        ZipEntry entry = null;
        String fileName = null;
        File file = null;

        for (int i = 0; i < files.length; i++) {
            file = files[i];
            if (file.isDirectory()) {
                zipRecursively(outputStream, file.getAbsolutePath());
            } else {
                // Entry name is the path relative to the first "logs" folder
                fileName = file.getAbsolutePath().substring(file.getAbsolutePath().indexOf("logs" + File.separator));
                // Each putNextEntry call closes the previous entry, and closing the stream
                // finishes the last one.
                entry = new ZipEntry(fileName);
                try {
                    outputStream.putNextEntry(entry);
                } catch (IOException e) {
                    LOGGER.log(Level.INFO, e.getMessage(), e);
                }
                try {
                    getFileContents(file.getAbsolutePath(), outputStream);
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Copies one byte at a time through a buffer and leaves outputStream open, so the caller can
     * add more zip entries. Returns false if the file can't be opened or read.
     */
    public static boolean getFileContents(String fileName, OutputStream outputStream) {
        File file = new File(fileName);
        FileInputStream fileInputStream = null;

        BufferedInputStream bufferedInputStream = null;

        try {
            fileInputStream = new FileInputStream(file);
            bufferedInputStream = new BufferedInputStream(fileInputStream);
        } catch (FileNotFoundException e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
            return false;
        }

        try {
            int i;
            while ((i = bufferedInputStream.read()) != -1) {
                outputStream.write(i);
            }
        } catch (IOException e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
            return false;
        } finally {
            try {
                if (fileInputStream != null) fileInputStream.close();
                if (bufferedInputStream != null) bufferedInputStream.close();
            } catch (Exception e) {
                LOGGER.log(Level.INFO, e.getMessage(), e);
            }
        }
        return true;
    }

    /**
     * Uses the default locale's month abbreviation and stops at seconds, so two calls within one
     * second return the same name.
     */
    public static String getFileName() {
        Date now = new Date();
        SimpleDateFormat format = new SimpleDateFormat("MMM_dd_yyyy_HH_mm_ss");
        return "Support_" + format.format(now);
    }

    /**
     * Copies source into destination/<source's own name> and returns false, copying nothing, when
     * source is missing or is not a directory.
     */
    public static boolean copyDirectory(String source, String destination) {
        File src = new File(source);

        if (src.exists() && src.isDirectory()) {
            File dest = new File(destination);
            File destsrc = new File(dest.getPath() + File.separator + src.getName());
            copyRecursively(SupportFileZipUtil.getListOfFiles(src), destsrc.getPath(),"");
            return true;
        }
        return false;
    }

    /**
     * Creates dest if needed and copies each listed file into it through ServerUtil.copyFile.
     * Subdirectories are listed again through getListOfFiles, so the serverout filter applies at
     * every depth.
     */
    public static void copyRecursively(List filesList, String dest, String subFolder) {
        File file = new File(dest);

        if (!file.exists()) {
            file.mkdirs();
        }

        Iterator iter = filesList.iterator();

        while (iter.hasNext()) {
            file = (File) iter.next();
            if (file.isDirectory()) {
                subFolder += "\\";
                copyRecursively(SupportFileZipUtil.getListOfFiles(file), dest + subFolder + file.getName(),subFolder);
            } else {
                ServerUtil.copyFile(file, new File(dest), true);
            }
        }
    }

    /**
     * Builds today's and yesterday's yyyy-MM-dd strings from the default clock and time zone.
     * Going back one day with DAY_OF_YEAR also crosses year boundaries.
     */
    public static List getListOfFiles(File src) {
        Calendar calendar = Calendar.getInstance();

        Date date1 = calendar.getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String formattedcurrentDate = formatter.format(date1);

        calendar.add(Calendar.DAY_OF_YEAR, -1);
        Date date2 = calendar.getTime();
        String formattedbeforeDate = formatter.format(date2);

        String index1 = "_" + formattedcurrentDate + ".";
        String index2 = "_" + formattedbeforeDate + ".";

        String tmpStr = src.getAbsolutePath() + File.separator;

        String fileArr[] = src.list();
        ArrayList filesList = new ArrayList();

        // serverout logs are kept only for today and yesterday; everything else is taken
        for (int i = 0; i < fileArr.length; i++) {
            String fileName = fileArr[i];
            if (fileName.indexOf("serverout") > -1) {
                if (fileName.startsWith("serverout" + index1) || fileName.startsWith("serverout" + index2)) {
                    filesList.add(new File(tmpStr + fileName));
                }
            } else {
                filesList.add(new File(tmpStr + fileName));
            }
        }
        return filesList;
    }
}
