/*
 * Gathers the server's file helpers: writing properties, storing and moving files, reading text or
 * bytes, deleting, zipping, checksums, downloads, path masking and XML lookup. Writes and byte
 * reads are gated by a per-module whitelist. Each WHITE_LISTED_FILE_PATHS constant names keys into
 * COMMON_FILE_ACCESS_PATHS, a map of canonical locations built once at class load from
 * PRODUCT_HOME and WEBAPP_HOME. A requested canonical path is accepted when it starts with one of
 * the module's mapped paths. storeFile, writePropertiesToFile and moveSourceToDestDirectory use
 * isWritePermitted, and getFileContentAsBytes repeats the check with Path prefixes. Many methods
 * catch and log exceptions, so callers see failure only as null, false, an empty value or no
 * effect.
 */
package com.calvodex.adssp.server.util.file;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.calvodex.ads.fw.ssl.ADSURLConnection;
import com.calvodex.adssp.server.support.logsupload.LogsUploadHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.HashUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class FileUtil {

    private static Logger logger = Logger.getLogger(FileUtil.class.getName());

    /**
     * Parent of the working directory, kept with its literal ".." segment. For example, working
     * directory C:\prod\bin gives C:\prod\bin\.., which getHomePath resolves to C:\prod.
     */
    public static final String PRODUCT_HOME = System.getProperty("user.dir") + File.separator + "..";

    /**
     * Web application directory under the product home, likewise left uncanonicalized;
     * getCustomLogoDetails appends request-relative names to it directly.
     */
    public static final String WEBAPP_HOME = System.getProperty("user.dir") + File.separator + ".." + File.separator + "webapps" + File.separator + "adssp";

    /**
     * Maps whitelist keys to canonical absolute paths. It is filled only by the static block and
     * only read afterwards. The BIN entry is a single file rather than a directory, so a prefix
     * match on it covers that file.
     */
    private static final HashMap<String, String> COMMON_FILE_ACCESS_PATHS = new HashMap<>();

    static {
        // Entries are canonicalized here so permission checks can compare them with canonicalized
        // requests. If one getCanonicalPath call throws, the entries added before it stay and the
        // rest are missing, and containsKey then rejects modules that rely on the missing keys.
        try {
            COMMON_FILE_ACCESS_PATHS.put("BIN", new File(PRODUCT_HOME + File.separator + "bin" + File.separator + "ADSelfService_Enroll.hta").getCanonicalPath());
            COMMON_FILE_ACCESS_PATHS.put("CONF", new File(PRODUCT_HOME + File.separator + "conf").getCanonicalPath());
            COMMON_FILE_ACCESS_PATHS.put("IMAGES", new File(WEBAPP_HOME + File.separator + "images").getCanonicalPath());
            COMMON_FILE_ACCESS_PATHS.put("TEMP", new File(WEBAPP_HOME + File.separator + "temp").getCanonicalPath());
            COMMON_FILE_ACCESS_PATHS.put("RESOURCES_DICTIONARY", new File(WEBAPP_HOME + File.separator + "resources" + File.separator + "dictionaries").getCanonicalPath());
            COMMON_FILE_ACCESS_PATHS.put("RESOURCES_CHART", new File(WEBAPP_HOME + File.separator + "resources" + File.separator + "charts").getCanonicalPath());
            COMMON_FILE_ACCESS_PATHS.put("MAIL_ATTACHMENTS", new File(WEBAPP_HOME + File.separator + "mail_attachments").getCanonicalPath());
            COMMON_FILE_ACCESS_PATHS.put("IMAGE_LINKS", new File(WEBAPP_HOME + File.separator + "image_links").getCanonicalPath());
            COMMON_FILE_ACCESS_PATHS.put("HTML", new File(WEBAPP_HOME + File.separator + "html").getCanonicalPath());
            COMMON_FILE_ACCESS_PATHS.put("STYLES", new File(WEBAPP_HOME + File.separator + "styles").getCanonicalPath());
            COMMON_FILE_ACCESS_PATHS.put("RSA_SDK", new File(PRODUCT_HOME + File.separator + "bin" + File.separator + "rsa" + File.separator + "sdk").getCanonicalPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, e.getMessage());
        }
    }

    /**
     * Each constant lists the map keys its module may touch. DEFAULT_PATHS covers nine keys but
     * not RESOURCES_CHART or RSA_SDK.
     */
    public enum WHITE_LISTED_FILE_PATHS {
        PASSWORD_POLICY_ENFORCER("RESOURCES_DICTIONARY"),
        PERSONALIZE_PORTAL("STYLES", "IMAGES"),
        MAIL_ATTACHMENTS("MAIL_ATTACHMENTS", "IMAGE_LINKS", "TEMP"),
        MOBILE_MFA("TEMP"),
        ENROLLMENT_REPORT("HTML"),
        EXPORT_REPORT("IMAGES"),
        LOGON_SCRIPT("BIN"),
        GRAPH_GENERATOR("RESOURCES_CHART"),
        LOGON_LAYOUT("IMAGES", "TEMP"),
        AUTHENTICATOR_LOGO("IMAGES"),
        AGENT_CUSTOMIZATION("IMAGES"),
        LOGON_SETTINGS("IMAGES", "TEMP"),
        PRODUCT_LICENSE("CONF"),
        DEFAULT_PATHS("BIN", "CONF", "IMAGES", "TEMP", "RESOURCES_DICTIONARY", "MAIL_ATTACHMENTS", "IMAGE_LINKS", "HTML", "STYLES"),
        RSA_SDK("RSA_SDK");

        private final ArrayList<String> accessiblePaths;

        /**
         * The varargs keys are copied into a new ArrayList in the order given, which is also the
         * order checks try them.
         */
        WHITE_LISTED_FILE_PATHS(String... listPaths) {
            this.accessiblePaths = new ArrayList<>(Arrays.asList(listPaths));
        }

        /**
         * Returns the constant's own list, not a copy. Because enum constants are shared, changing
         * this list changes every later permission check for that module.
         */
        public ArrayList<String> getAccessiblePaths() {
            return accessiblePaths;
        }
    }

    /**
     * method to check if writing data in file is permitted
     *
     * @param filePath Absolute File Path
     * @param module module which need to write data in the file.
     * @return true file path is accessible else false
     */
    public static boolean isWritePermitted(String filePath, WHITE_LISTED_FILE_PATHS module) {
        // Stays false for a null path or module, for keys absent from the map, and when any
        // exception occurs.
        boolean isPermitted = false;
        try {
            if (filePath != null && module != null) {
                for (String whiteListedPath : module.getAccessiblePaths()) {
                    // Plain string prefix test against a canonical stored path, so callers must
                    // pass a canonical path. For example, with the web home at
                    // C:\prod\webapps\adssp, MOBILE_MFA accepts C:\prod\webapps\adssp\temp\a.png,
                    // while a relative path such as temp\a.png fails.
                    if (COMMON_FILE_ACCESS_PATHS.containsKey(whiteListedPath) && filePath.startsWith(COMMON_FILE_ACCESS_PATHS.get(whiteListedPath))) {
                        isPermitted = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "FileUtil :: isWritePermitted - Exception ", e);
            isPermitted = false;
        }
        return isPermitted;
    }

    /**
     * method to find and replace a word in a file without appending.
     *
     * @param modifiedFile
     * @param containsWord
     * @param targetWord
     * @param replaceWord
     * @return
     */
    public static boolean findAndReplaceInFile(File modifiedFile, String containsWord, String targetWord, String replaceWord) {
        // Becomes true only after every line has been rewritten and the writer closed; any failure
        // leaves it false.
        boolean isFileModified = false;
        // The whole file is held in memory because the same file is read and then rewritten.
        // Opening the FileWriter first would truncate it before it was read.
        List<String> lines = new ArrayList<>();
        BufferedReader bufferedReader = null;
        BufferedWriter bufferedWriter = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(modifiedFile));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Only lines containing containsWord are changed, and replace swaps every
                // occurrence of targetWord on such a line. With containsWord "port", targetWord
                // "8080" and replaceWord "9090", "port=8080" becomes "port=9090" while "host=8080"
                // stays unchanged.
                if (line.contains(containsWord)) {
                    line = line.replace(targetWord, replaceWord);
                }
                lines.add(line);
            }
            // The reader is closed before the FileWriter truncates the file. The finally block
            // covers the path where reading fails.
            bufferedReader.close();
            // FileReader and FileWriter both use the platform default charset, so non-ASCII text
            // round-trips only if the file was written in that charset.
            bufferedWriter = new BufferedWriter(new FileWriter(modifiedFile));
            for (String cLine : lines) {
                bufferedWriter.write(cLine);
                // newLine writes the platform separator, so original line endings are normalized
                // and the last line always ends with a separator.
                bufferedWriter.newLine();
            }
            bufferedWriter.flush();
            bufferedWriter.close();
            isFileModified = true;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "FileUtil :: findAndReplaceInFile - Exception ", ex);
        } finally {
            CommonUtil.closeResources(bufferedReader, bufferedWriter);
        }
        return isFileModified;
    }

    /**
     * This method is used to write the property in the file with the given key
     * and the value
     *
     * @param fileName
     * @param key
     * @param value
     * @param overWrite
     * @param module
     * @throws Exception
     */
    public static void writePropertyToFile(String fileName, String key, String value, boolean overWrite, WHITE_LISTED_FILE_PATHS module) throws Exception {
        Properties props = new Properties();
        // Properties.setProperty rejects a null key or value with a NullPointerException, which
        // reaches the caller before any file access.
        props.setProperty(key, value);
        writePropertiesToFile(fileName, props, overWrite, module);
    }

    /**
     * This method is used to write the properties in the file
     *
     * @param fileName
     * @param props
     * @param overWrite
     * @param module
     * @throws Exception
     */
    public static void writePropertiesToFile(String fileName, Properties props, boolean overWrite, WHITE_LISTED_FILE_PATHS module) throws Exception {
        // Logs the file name and every property value at INFO level.
        logger.log(Level.INFO, "FileUtil - writeToFile : fileName : " + fileName + "\t Props : " + props);
        OutputStream out = null;
        try {
            File file = new File(fileName);
            // Existing files only: a missing file is logged and the method returns without
            // creating anything.
            if (!file.exists()) {
                logger.log(Level.INFO, "FileUtil - writeToFile : File not found : " + fileName);
                return;
            }
            // The check uses the canonical path, so ".." segments are resolved before the prefix
            // match. The "Permission denied" exception is caught by the handler below and only
            // logged, so the caller returns normally.
            if (!isWritePermitted(file.getCanonicalPath(), module)) {
                throw new Exception("Permission denied");
            }
            // The append flag is the inverse of overWrite: true truncates the file, false appends
            // to it.
            out = new FileOutputStream(fileName, !overWrite);
            Enumeration e = props.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                // Each entry is written as a newline followed by key=value, with no escaping of
                // special characters, in Hashtable enumeration order. getBytes uses the default
                // charset.
                String configLine = "\n" + key + "=" + props.getProperty(key);
                out.write(configLine.getBytes());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage());
        } finally {
            CommonUtil.closeResources(out);
        }
    }

    /**
     * This method is used to store the file data in the specified directory
     * location with the given file name
     *
     * @param formFile
     * @param directory
     * @param fileName
     * @param module
     * @return
     * @throws Exception
     */
    public static String storeFile(File formFile, String directory, String fileName, WHITE_LISTED_FILE_PATHS module) throws Exception {
        FileOutputStream fOut = null;
        InputStream fileInput = null;
        try {
            // The destination is the directory joined with fileName. It is canonicalized and
            // checked before the directory exists, since getCanonicalPath works on paths that do
            // not exist yet.
            String destFilePath = directory + File.separator + fileName;
            File saveFile = new File(destFilePath);
            if (!isWritePermitted(saveFile.getCanonicalPath(), module)) {
                throw new Exception("adssp.login.common.error.permission_denied");
            }

            fileInput = new FileInputStream(formFile);
            // The whole source is read with one read call into an array sized by available().
            byte[] file = new byte[fileInput.available()];
            fileInput.read(file);

            File saveDir = new File(directory);
            // Missing parent directories are created only after the permission check has passed.
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }

            // Any existing destination is deleted first, so the stream writes a fresh file rather
            // than reusing the old one.
            if (saveFile.exists()) {
                saveFile.delete();
            }

            fOut = new FileOutputStream(saveFile);
            fOut.write(file);
            fOut.flush();
            // Returns the absolute path, which may still contain ".." segments, not the canonical
            // path that was checked.
            return saveFile.getAbsolutePath();
        } catch (FileNotFoundException ex) {
            throw new Exception("adssp.personalize.logo.file_not_found");
        } catch (IOException ex) {
            throw new Exception("adssp.personalize.logo.io_excep");
        } catch (Exception ex) {
            throw ex;
        } finally {
            CommonUtil.closeResources(fOut, fileInput);
        }
    }

    public static String getFileContent(String filePath, String tagDelimiter) {
        // Delegates with no text appended after each line.
        return getFileContent(filePath, tagDelimiter, null);
    }

    public static String getFileContent(String filePath, String tagDelimiter, String lineEndAppendText) {
        String fileContent = null;
        BufferedReader bufRead = null;
        try {
            // Reads the file as UTF-8; readLine drops each line terminator, so lines are
            // concatenated unless lineEndAppendText is given.
            bufRead = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
            StringBuilder outBuf = new StringBuilder();
            boolean startWrite = false;
            for (String line = bufRead.readLine(); line != null; line = bufRead.readLine()) {
                // With a non-empty delimiter, only lines from one containing it through one
                // containing "/" plus the delimiter are kept, inclusive, and the window can reopen
                // later. With delimiter "body", the lines "<head>", "<body>", "x", "</body>", "y"
                // yield "<body>x</body>".
                if (tagDelimiter != null && !tagDelimiter.equals("")) {
                    if (line.contains(tagDelimiter)) {
                        startWrite = true;
                    }
                    if (startWrite) {
                        outBuf.append(line);
                    }
                    if (line.contains("/" + tagDelimiter)) {
                        startWrite = false;
                    }
                } else {
                    outBuf.append(line);
                }
                // The suffix is added after every line read, including lines outside the window.
                // With suffix "|", the example above yields "|<body>|x|</body>||".
                if (lineEndAppendText != null) {
                    outBuf.append(lineEndAppendText);
                }
            }
            // Assigned only after the whole file has been read; any exception leaves the result
            // null.
            fileContent = outBuf.toString();
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage());
        } finally {
            CommonUtil.closeResources(bufRead);
        }
        return fileContent;
    }

    /**
     * method used to return the file contents as bytes after verifying
     * permissions
     *
     * @param filePath
     * @param module
     * @return
     */
    public static byte[] getFileContentAsBytes(String filePath, WHITE_LISTED_FILE_PATHS module) throws Exception {
        boolean isPermitted = false;
        try {
            String canonicalPath = null;
            if (filePath != null && module != null) {
                // Canonicalization resolves ".." before comparison. Path.startsWith then matches
                // whole name elements: ...\images\logo.png is under ...\images, but
                // ...\images2\logo.png is not.
                canonicalPath = new File(filePath).getCanonicalPath();
                Path requestedPath = Paths.get(canonicalPath);
                for (String whiteListedPath : module.getAccessiblePaths()) {
                    if (COMMON_FILE_ACCESS_PATHS.containsKey(whiteListedPath) && requestedPath.startsWith(Paths.get(COMMON_FILE_ACCESS_PATHS.get(whiteListedPath)))) {
                        isPermitted = true;
                        break;
                    }
                }
            }
            // The canonical path that was checked is the path opened. The file is read with one
            // available()-sized read.
            if (isPermitted) {
                try (FileInputStream fileInputStream = new FileInputStream(canonicalPath)) {
                    byte[] contentAsBytes = new byte[fileInputStream.available()];
                    fileInputStream.read(contentAsBytes);
                    return contentAsBytes;
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Error occurred while getting bytes of the file :: ", e);
                    // This wrapped exception is caught by the outer handler and logged. A denial,
                    // a read failure and an empty file therefore all return an empty array to the
                    // caller.
                    throw new Exception("Error occurred while getting bytes of the file");
                }
            }
            // Reached only when no whitelisted path matched or the path or module was null.
            logger.log(Level.WARNING, "FileUtil :: isReadPermitted - Unauthorized Path");
        } catch (Exception e) {
            logger.log(Level.WARNING, "FileUtil :: isReadPermitted - Exception ", e);
            isPermitted = false;
        }
        return new byte[0];
    }

    /**
     * Deletes only regular files at the top level and does not recurse. directory.delete then
     * fails silently if subdirectories remain. listFiles returns null for a non-directory, and the
     * resulting exception is caught and logged.
     */
    public static void deleteDirectory(String directoryPath) {
        try {
            File directory = new File(directoryPath);
            File[] files = directory.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    boolean isDeleteSuccess = files[i].delete();
                    if (!isDeleteSuccess) {
                        logger.log(Level.INFO, "Error occurred while deleting the file :: " + files[i].getName());
                    }
                }
            }
            directory.delete();
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage());
        }
    }

    public static String getFolderPath(String folderName) {
        String folderPath = null;
        try {
            if (folderName != null) {
                // If server.home is unset, the File constructor throws before folderPath is
                // assigned, so null is returned.
                folderPath = new File(System.getProperty("server.home")).getAbsolutePath();
                // Replaces the first backslash, "bin", backslash and any two characters (the regex
                // dots are wildcards) with a backslash and folderName. For example, C:\prod\bin\..
                // with "logs" becomes C:\prod\logs. Without a match, the absolute server.home is
                // returned unchanged.
                folderPath = folderPath.replaceFirst("\\\\bin\\\\..", "\\\\" + folderName + "");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage());
        }
        return folderPath;
    }

    public static File getFileFromRequest(HttpServletRequest request, String paramName) throws IAMSecurityException {
        File file = null;
        try {
            // A statusProps request attribute is treated as a rejected upload: its STATUS_MESSAGE
            // is thrown as an IAMSecurityException, which passes through the handler below.
            Properties statusProps = (Properties) request.getAttribute("statusProps");
            if (statusProps != null) {
                throw new IAMSecurityException(((String) statusProps.get("STATUS_MESSAGE")));
            }
            // The cast requires a SecurityRequestWrapper. Any other request type causes a
            // ClassCastException that is logged, and null is returned. A missing parameter also
            // yields null.
            UploadedFileItem uploadedFileItem = ((SecurityRequestWrapper) request).getMultipartParameter(paramName);
            if (uploadedFileItem != null) {
                file = uploadedFileItem.getUploadedFile();
            }
        } catch (IAMSecurityException iamEx) {
            throw iamEx;
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage());
        }
        return file;
    }

    public static String getFileExtension(String fileName) {
        String extension = "";
        try {
            // Only a dot after the first character counts: "a.tar.gz" gives "gz", while
            // ".profile", "readme" and a null name (exception logged) give an empty result.
            int i = fileName.lastIndexOf('.');
            if (i > 0) {
                extension = fileName.substring(i + 1);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage());
        }
        return extension;
    }

    public static boolean isUNCFilePath(String filePath) {
        // Windows UNC form: the path must start with two backslashes.
        return !StringUtil.isEmpty(filePath) && filePath.startsWith("\\\\");
    }

    public static String unmaskInstallationDir(String path) {
        try {
            if (StringUtil.isEmpty(path)) {
                return path;
            }
            String homeDire = FileUtil.getHomePath();
            // Replaces the token only when the path starts with it, though replace then swaps
            // every occurrence. "INSTALLATION_DIRECTORY\conf\a.xml" becomes C:\prod\conf\a.xml
            // when the home is C:\prod.
            if (path.startsWith("INSTALLATION_DIRECTORY")) {
                path = path.replace("INSTALLATION_DIRECTORY", homeDire);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in unmaskInstallationDir " + e.getMessage());
        }
        return path;
    }

    public static String maskInstallationDirectory(String path) {
        try {
            if (StringUtil.isEmpty(path)) {
                return path;
            }
            String homeDire = FileUtil.getHomePath();
            // The prefix test is element-based. Once it passes, replace swaps every occurrence of
            // the home path string for the token, which reverses unmaskInstallationDir.
            if (isStartsWithHomeDirectory(path)) {
                path = path.replace(homeDire, "INSTALLATION_DIRECTORY");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in maskInstallationDirectory " + e.getMessage());
        }
        return path;
    }

    public static boolean isStartsWithHomeDirectory(String filePath) {
        try {
            if (StringUtil.isEmpty(filePath)) {
                return false;
            }
            String homeDire = FileUtil.getHomePath();

            // Path.startsWith compares name elements, so C:\prod\conf starts with C:\prod but
            // C:\production does not. A string Paths.get rejects throws InvalidPathException,
            // which is logged and returns false.
            Path path = Paths.get(filePath);
            Path homePath = Paths.get(homeDire);
            return path.startsWith(homePath);
        } catch (Exception e) {
            logger.log(Level.SEVERE, ":: Exception in  isParentPath:: " + e.getMessage());
        }
        return false;
    }

    public static String getHomePath() {

        String homeDire = "";
        try {
            File productDir = new File(PRODUCT_HOME);
            // Canonicalization resolves the ".." in PRODUCT_HOME; if it fails, the empty string is
            // returned.
            homeDire = productDir.getCanonicalPath();
        } catch (Exception e) {
            logger.log(Level.SEVERE, ":: Exception in  getHomePath:: " + e.getMessage());
        }
        return homeDire;
    }

    public static void downloadFile(String downloadUrl, String outputPath) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(downloadUrl);
            connection = ADSURLConnection.openADSURLGetConnection(url);
            connection.setRequestMethod("GET");
            // The response stream is opened before the output file is touched. HttpURLConnection
            // throws here for error statuses, so no file is created in that case.
            try (InputStream in = connection.getInputStream();) {
                File file = new File(outputPath);
                // getParentFile is null for a bare file name, which throws; the exception is
                // logged and nothing is written.
                file.getParentFile().mkdirs();
                file.createNewFile();

                try (FileOutputStream out = new FileOutputStream(file);) {
                    byte[] buf = new byte[1024];
                    int len;
                    // Copies in 1 KB chunks until read returns -1. A failure partway is only
                    // logged and can leave a partial file behind.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "FileUtil :: sendHttpDownloadRequest : Exception - " + e.getMessage());
        } finally {
            if (connection != null) {
                // Disconnecting in finally releases the connection on both success and failure.
                connection.disconnect();
            }
        }
    }

    /**
     * Util to check if checkSum matches with hash value of files
     *
     * @param filePath
     * @param checkSum
     * @return
     */
    public static boolean isValidChecksum(String filePath, String checkSum, String algorithm) {
        File file = new File(filePath);
        // A missing file returns false without calling the hash routine.
        if (!file.exists()) {
            logger.log(Level.INFO, ":: isValidChecksum :: INVALID_FILE_PATH ::");
            return false;
        }
        try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));) {
            // Compares ignoring case, so upper- and lower-case hex checksums both match. A null
            // checkSum gives false, and a null hash result throws, which is logged and returns
            // false.
            return HashUtil.getHashValue(inputStream, algorithm).equalsIgnoreCase(checkSum);
        } catch (Exception e) {
            logger.log(Level.SEVERE, ":: Exception in isValidChecksum" + e.getMessage(), e);
        }
        return false;

    }

    public static void moveSourceToDestDirectory(String source, String dest, WHITE_LISTED_FILE_PATHS module, Boolean deleteSourceDir) {

        // Source and destination are resolved relative to the web application directory, built the
        // same way as WEBAPP_HOME.
        String serverHome = System.getProperty("user.dir");
        String sourcePath = serverHome + File.separator + ".." + File.separator + "webapps" + File.separator + "adssp" + File.separator + source;
        String destPath = serverHome + File.separator + ".." + File.separator + "webapps" + File.separator + "adssp" + File.separator + dest;
        try {

            File file = new File(sourcePath);
            File[] fList = file.listFiles();

            // Copies top-level entries in listFiles order. Each source entry must pass the
            // module's whitelist, and storeFile checks the destination. The first failure stops
            // the loop: files already copied stay, and the source is not deleted.
            if (fList != null) {
                for (int i = 0; i < fList.length; i++) {
                    String fName = fList[i].getName();
                    File tempFiles = new File(file + File.separator + fName);

                    if (!isWritePermitted(tempFiles.getCanonicalPath(), module)) {
                        throw new Exception("adssp.login.common.error.permission_denied");
                    }
                    // Copies rather than moves; the source files remain unless deleteSourceDir is
                    // true. A subdirectory entry makes storeFile throw and ends the loop.
                    storeFile(tempFiles, destPath, fName, module);

                }
            }
            // Unboxing a null deleteSourceDir throws, which the handler below logs after the
            // copies are made.
            if (deleteSourceDir) {
                deleteDirectory(sourcePath);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in moveSourceToDestDirectory method :: " + e.getMessage(), e);
        }
    }

    public static String getFileNameFromPath(String filePath) {
        Path path = Paths.get(filePath);
        // A root path has no file name, so getFileName returns null and toString throws; nothing
        // here catches that.
        return path.getFileName().toString();
    }

    public static JSONObject getCustomLogoDetails(String fileName) {
        JSONObject imageDetails = new JSONObject();
        // Forward slashes become backslashes, and the result is appended to WEBAPP_HOME without a
        // separator, so fileName needs a leading slash: "/images/logo.png" becomes WEBAPP_HOME
        // followed by \images\logo.png.
        String filePath = WEBAPP_HOME + fileName.replace("/", "\\");
        imageDetails.put("LOGO_FULL_PATH", filePath);
        imageDetails.put("LOGO_EXTENSION", getFileExtension(fileName));
        imageDetails.put("LOGO_FILE_NAME", getFileNameFromPath(filePath));
        return imageDetails;
    }

    public static void copyFileToZip(ZipOutputStream zipOutputStream, BufferedInputStream bufferedInputStream, String fileName) {
        try {
            // A null input stream writes no entry. The input stream is still passed to
            // closeResources.
            if (bufferedInputStream != null) {
                ZipEntry zipEntry = new ZipEntry(fileName);
                zipOutputStream.putNextEntry(zipEntry);
                byte[] bytes = new byte[1024];
                int length;
                // read returns 0 only for an empty buffer, so the loop ends on -1. The entry is
                // left open and is closed by the next putNextEntry or by closing the zip stream,
                // which the caller owns.
                while ((length = bufferedInputStream.read(bytes)) >= 0) {
                    zipOutputStream.write(bytes, 0, length);
                }
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Exception in copyFileToZp method :: " + e.getMessage(), e);
        } finally {
            CommonUtil.closeResources(bufferedInputStream);
        }
    }

    /**
     * @param listOfFiles this is used to determine distinct log files
     */
    public static void setDistinctLogFiles(List<String> listOfFiles) {
        // Files are sorted by name so the first file of each family decides its base name. Entries
        // already in listOfFiles, including ones the caller put there, act as prefixes that
        // suppress later files.
        File[] logFiles = new File(LogsUploadHandler.LOG_DIR).listFiles();
        if (logFiles != null) {
            Arrays.sort(logFiles, Comparator.comparing(File::getName));
            for (File logFile : logFiles) {
                if (logFile.isFile() && FileUtil.containsExtension(logFile.getName(), LogsUploadHandler.SELECTED_EXTENSIONS)) {
                    boolean isExist = false;
                    for (String file : listOfFiles) {
                        // Names are lower-cased before the prefix test, matching the lower-case
                        // entries this method adds.
                        if (logFile.getName().toLowerCase().startsWith(file)) {
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        // Takes the text before the last dot, then before the first underscore.
                        // "access_log_2.txt" gives "access", and "serverout0.txt" gives
                        // "serverout0".
                        String file = logFile.getName().substring(0, logFile.getName().lastIndexOf(".")).split("_")[0];
                        // A name ending in digits after at least one other character has every
                        // digit run removed: "serverout0" becomes "serverout" and "a1b2" becomes
                        // "ab".
                        if (file.matches(".+\\d+")) {
                            listOfFiles.add(file.replaceAll("\\d+", "").toLowerCase());
                        } else {
                            listOfFiles.add(file.toLowerCase());
                        }
                    }

                }
            }
        }
    }

    public static boolean containsExtension(String fileName, ArrayList<String> extensions) {
        // FilenameUtils.getExtension returns the text after the last dot without the dot, and
        // contains matches it case-sensitively.
        return extensions.contains(FilenameUtils.getExtension(fileName));
    }

    /**
     * copy files from one path to other and decide to delete the file in source
     * path or not,decision taken based on isDeleteSourceFile parameter
     *
     * @param sourcePath
     * @param destinationPath
     * @param isDeleteSourceFile
     */
    public static void replaceFile(Path sourcePath, Path destinationPath, Boolean isDeleteSourceFile) {
        try {
            // REPLACE_EXISTING overwrites the destination. The source is deleted only after the
            // copy succeeds, so a failed copy keeps it. A null isDeleteSourceFile throws after the
            // copy, leaving both files.
            Files.copy(sourcePath, destinationPath, StandardCopyOption.REPLACE_EXISTING);
            if (isDeleteSourceFile) {
                Files.delete(sourcePath);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in replaceFile method :: " + e.getMessage(), e);
        }
    }

    /**
     * check file path is valid or not
     *
     * @param pathStr
     * @return
     */
    public static boolean isValidFilePath(String pathStr) {
        // Accepts an absolute path starting with a drive such as C:, a backslash, or the
        // INSTALLATION_DIRECTORY token, then backslash-separated segments free of quote, asterisk,
        // slash, backslash, colon, pipe, angle brackets and question mark, with an optional
        // trailing backslash. "C:\Program Files\app" and "\\host\share" match; "C:/app" and
        // "conf\app" do not.
        String regex = "^(?:[A-Za-z]:|\\\\|INSTALLATION_DIRECTORY)(\\\\[^\"*\\\\/:|<>?]*?[^\"*\\\\/:|<>?]*)*[\\\\]?$";

        Pattern pattern = Pattern.compile(regex);
        // The pattern is compiled on every call, and a null pathStr throws a NullPointerException.
        Matcher matcher = pattern.matcher(pathStr);
        return matcher.matches();
    }

    /**
     * this is used get node list of xml file
     *
     * @param xmlFilePath
     * @param nodeName
     * @return
     */
    public static NodeList getNodeListFromXml(String xmlFilePath, String nodeName) {
        Document document = null;
        try {
            // A missing file returns null without parsing. A parse failure is logged and also
            // returns null.
            if (!(new File(xmlFilePath)).exists()) {
                return null;
            }
            DocumentBuilder documentBuilder = com.calvodex.ads.fw.common.util.CommonUtil.getSecurityDocumentBuilder();
            document = documentBuilder.parse(xmlFilePath);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getXMLDocument method :: " + e.getMessage(), e);
        }
        // getElementsByTagName returns matching elements in document order, and an empty list when
        // none match.
        return document != null ? document.getElementsByTagName(nodeName) : null;
    }
}
