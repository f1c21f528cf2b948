/*
 * Provides static helpers that turn HTML strings into or out of entity form and rewrite the
 * product's HTML pages on disk. The page editors parse a page with htmlparser and let a
 * DULUpdateVisitor change its logo or title. They then write the edited markup back over the same
 * file. replaceBase64Image streams a report through a temp file and inlines each image it finds as
 * a data URI. Most paths come from the server.home system property. storeFile instead writes under
 * imageDir, derived from user.dir, and rejects targets that resolve outside it.
 */
package com.calvodex.adssp.server.util;

import com.adventnet.sym.adsm.common.webclient.util.DULUpdateVisitor;
import com.adventnet.sym.adsm.start.util.SDInstallUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlparser.Parser;
import org.htmlparser.util.NodeList;

public class HtmlUtil {

    private static final Logger LOGGER = Logger.getLogger(HtmlUtil.class.getName());
    /**
     * Root for stored images. It ends with a separator so storeFile can append a relative
     * directory and name straight onto it.
     */
    private static String imageDir = System.getProperty("user.dir") + File.separator + ".."
            + File.separator + "webapps" + File.separator + "adssp" + File.separator;

    public static String htmlUnescape(String str) {
        if (str != null) {
            // keys[i] is replaced by vals[i], so both arrays must keep the same length and
            // pairing.
            final String[] keys = {"&amp;", "&gt;", "&lt;", "&quot;", "&#39;"};
            final String[] vals = {"&", ">", "<", "\"", "'"};
            for (int i = 0; i < keys.length; i++) {
                String s = keys[i];
                if (str.contains(s)) {
                    // replaceAll takes a regex, but none of these keys holds a metacharacter, so
                    // each matches literally.
                    str = str.replaceAll(s, vals[i]);
                }
            }
        }
        return str;
    }

    /**
     * "&" is replaced first so the ampersands added by the later replacements are not escaped
     * again, e.g. "<" becomes "&lt;" and not "&amp;lt;". Null is returned as null.
     */
    public static String htmlEscape(String str) {
        if (str != null) {
            // Pairs by index with vals, as in htmlUnescape, and "&" stays first for the reason
            // given above.
            final String[] keys = {"&", ">", "<", "\""};
            final String[] vals = {"&amp;", "&gt;", "&lt;", "&quot;"};
            for (int i = 0; i < keys.length; i++) {
                String s = keys[i];
                if (str.contains(s)) {
                    str = str.replaceAll(s, vals[i]);
                }
            }
        }
        return str;
    }

    /**
     * to replace the image from images folder to base64 images
     *
     * @param htmlFile path of the original html file
     */
    public static void replaceBase64Image(String htmlFile) {
        BufferedReader br = null;
        BufferedWriter bw = null;
        try {
            // The temp name is the current time in milliseconds, under server.home/temp, so the
            // original stays readable while the copy is built.
            String tempFile = System.getProperty("server.home") + File.separator + "temp" + File.separator + new Date().getTime() + ".html";
            br = new BufferedReader(new FileReader(htmlFile));
            bw = new BufferedWriter(new FileWriter(tempFile));
            String reportLine;
            while ((reportLine = br.readLine()) != null) {
                if (reportLine.indexOf("<img ") != -1) {
                    String imgTag = "";
                    int startIndex = reportLine.indexOf("<img ");
                    int endIndex;
                    /* Get the whole image tag */
                    while ((endIndex = reportLine.indexOf(">", startIndex)) == -1) {
                        reportLine = reportLine + br.readLine();
                    }
                    imgTag = reportLine.substring(startIndex, endIndex);
                    // For an imgTag of <img src="images/a.png", srcStart moves past the quote
                    // after "src", and the substring up to the next quote yields images/a.png.
                    int srcStart = imgTag.indexOf("src");
                    srcStart = imgTag.indexOf("\"", srcStart) + 1;
                    String imgPath = imgTag.substring(srcStart, imgTag.indexOf("\"", srcStart));
                    String imgPathCopy = imgPath;
                    String contextPath = SDInstallUtil.getContextPathName(null);
                    // With context path "adssp", "/adssp/images/a.png" matches the second branch
                    // and becomes "/images/a.png", which is then resolved under webapps/adssp.
                    if (contextPath != null && !contextPath.equals("")) {
                        if (imgPath.startsWith(contextPath)) {
                            imgPath = imgPath.substring(contextPath.length());
                        } else if (imgPath.startsWith("/" + contextPath)) {
                            imgPath = imgPath.substring((contextPath.length() + 1));
                        }
                    }
                    LOGGER.log(Level.FINE, "Image to be replaced:" + imgPath);
                    if (!imgPath.equals("")) {
                        String base64src = ImageUtil.getBase64Image(System.getProperty("server.home") + File.separator + "webapps" + File.separator + "adssp" + File.separator + imgPath, FileUtil.WHITE_LISTED_FILE_PATHS.EXPORT_REPORT);
                        // Replaces the untrimmed src text, because that is what actually appears
                        // in the line.
                        reportLine = reportLine.replace(imgPathCopy, "data:image/bmp;base64," + base64src);
                    }
                }
                bw.write(reportLine);
            }
            // Both streams are closed before the delete and rename, so the temp file is fully
            // written before it takes the original's name.
            br.close();
            bw.close();
            File removeFile = new File(htmlFile);
            removeFile.delete();
            File reportFile = new File(tempFile);
            reportFile.renameTo(removeFile);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":: Exception in the replaceBase64Image:: " + e.getMessage(), e);
        } finally {
            CommonUtil.closeResources(br, bw);
        }
    }

    public static String replaceResourceBundle(String message, ADSSPResourceBundle rb) {
        StringBuffer sbf = new StringBuffer();
        // Group 1 takes everything up to the "}" and the trailing "." consumes the brace itself.
        // "Go to ${requestContextPath}/x" matches with group "requestContextPath".
        Pattern pattern = Pattern.compile("\\$\\{([^\\}]*).");
        Matcher matcher = pattern.matcher(message);
        while (matcher.find()) {
            String groupString = matcher.group(1);
            LOGGER.log(Level.INFO, groupString);
            if ("requestContextPath".equals(groupString)) {
                groupString = SDInstallUtil.getContextPathName(null);
            } else {
                // Any other placeholder is treated as a resource-bundle key and replaced by that
                // key's text.
                groupString = (String) rb.handleGetObject(groupString);
            }
            // quoteReplacement keeps "$" and "\" in the looked-up text literal instead of reading
            // them as group references.
            matcher.appendReplacement(sbf, Matcher.quoteReplacement(groupString));
        }
        // Copies the text after the last placeholder; a message with no placeholders comes back
        // unchanged.
        matcher.appendTail(sbf);
        return sbf.toString();
    }

    public static String getLogonCustomizationFilePath() {
        String productHomeDir = System.getProperty("server.home");
        String path = productHomeDir + File.separator + "webapps" + File.separator + "adssp" + File.separator + "html" + File.separator + "DomainLogin.html";
        return path;
    }

    public static String getWebclientIndexFilePath() {
        String productHomeDir = System.getProperty("server.home");
        String path = productHomeDir + File.separator + "webapps" + File.separator + "adssp" + File.separator + "webclient" + File.separator + "index.html";
        return path;
    }

    public static String getSelfServiceIndexFilePath() {
        String productHomeDir = System.getProperty("server.home");
        String path = productHomeDir + File.separator + "webapps" + File.separator + "adssp" + File.separator + "selfservice" + File.separator + "index.html";
        return path;
    }

    public static void setLogonOnDULPage(Properties p) {
        FileOutputStream fos = null;
        OutputStreamWriter osr = null;
        BufferedWriter out = null;
        try {
            String res = null;
            String filePath = getLogonCustomizationFilePath();
            // The whole page is parsed into a node list before the file is opened for writing
            // below.
            Parser parser = new Parser(filePath);
            parser.setEncoding(System.getProperty("file.encoding"));
            DULUpdateVisitor visitor = new DULUpdateVisitor("updateLogo", p);
            NodeList nList = parser.parse(null);
            nList.visitAllNodesWith(visitor);
            res = nList.toHtml();

            // Opening the stream truncates the page, which is why parsing must already be
            // finished. The platform default encoding is used for both reading and writing.
            fos = new FileOutputStream(filePath);
            osr = new OutputStreamWriter(fos, System.getProperty("file.encoding"));
            out = new BufferedWriter(osr);
            out.write(res);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":: Exception in the setLogonOnDULPage:: " + e.getMessage(), e);
        } finally {
            CommonUtil.closeResources(out, osr, fos);
        }
    }

    public static void setTitleOnIndexPage(String title) {
        String webclientIndexFilePath = getWebclientIndexFilePath();
        // Escaped once here, so "<" or "&" in the title lands in both pages as entities rather
        // than markup.
        title = HtmlUtil.htmlEscape(title);
        setTitleOnIndexPage(title, webclientIndexFilePath);
        String selfServiceIndexFilePath = getSelfServiceIndexFilePath();
        setTitleOnIndexPage(title, selfServiceIndexFilePath);
    }

    /**
     * Writes the title as given; the one-argument overload is the one that escapes it.
     */
    public static void setTitleOnIndexPage(String title, String filePath) {
        FileOutputStream fos = null;
        OutputStreamWriter osr = null;
        BufferedWriter out = null;
        try {
            Properties p = new Properties();
            p.put("title", title);

            String res = null;
            Parser parser = new Parser(filePath);
            parser.setEncoding(System.getProperty("file.encoding"));
            DULUpdateVisitor visitor = new DULUpdateVisitor("updateTitle", p);
            NodeList nList = parser.parse(null);
            nList.visitAllNodesWith(visitor);
            res = nList.toHtml();

            fos = new FileOutputStream(filePath);
            osr = new OutputStreamWriter(fos, System.getProperty("file.encoding"));
            out = new BufferedWriter(osr);
            out.write(res);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":: Exception in the setTitleOnIndexPage:: " + e.getMessage(), e);
        } finally {
            CommonUtil.closeResources(out, osr, fos);
        }
    }

    /**
     * This method will store the image file in the images folder
     *
     * @param formFile the image file to be stored
     * @param args     the file name at index 0 and the relative directory at index 1
     * @return the relativePath of the stored image
     */
    public static String storeFile(File formFile, String... args) throws Exception {
        FileOutputStream fout = null;
        InputStream fileInput = null;
        try {
            fileInput = new FileInputStream(formFile);
            byte[] file = new byte[fileInput.available()];
            fileInput.read(file);
            String imageLocation = imageDir;
            // args must hold at least two entries. With args {"logo.png", "images/"} the file goes
            // to imageDir + "images/logo.png", so a non-empty directory needs a trailing
            // separator.
            if (!"".equals(args[1])) {
                imageLocation = imageDir + args[1];
            }
            File saveDir = new File(imageLocation);
            File writeFile = new File(imageLocation + args[0]);
            // Both the directory and the final file are canonicalised, so a value containing ".."
            // that resolves outside imageDir fails before any directory is created or written.
            if (!isInsideImageDir(saveDir) || !isInsideImageDir(writeFile)) {
                throw new IOException("File location is outside the images directory: " + args[1] + args[0]);
            }
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }
            LOGGER.log(Level.INFO, "Stored location :: " + imageLocation + " :: " + args[0]);
            fout = new FileOutputStream(writeFile);
            fout.write(file);
            // Returns the path relative to imageDir, for example "images/logo.png".
            return args[1] + args[0];
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ":: Exception in the storeFile:: " + ex.getMessage(), ex);
            // Logged, then rethrown so the caller still sees the failure.
            throw ex;
        } finally {
            CommonUtil.closeResources(fout, fileInput);
        }
    }

    private static boolean isInsideImageDir(File file) throws IOException {
        // A separator is appended to both sides so that imageDir itself passes. A sibling such as
        // ".../adsspold/x" does not pass, because it lacks the "adssp/" prefix.
        String basePath = new File(imageDir).getCanonicalPath() + File.separator;
        return (file.getCanonicalPath() + File.separator).startsWith(basePath);
    }

}
