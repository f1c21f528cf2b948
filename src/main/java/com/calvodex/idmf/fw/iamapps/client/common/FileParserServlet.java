/*
 * Serves two file operations for servlet requests through one lazily created shared instance.
 * fileDownload streams the TEXT request parameter back as an attachment named by FILE_NAME.
 * renderFile reads an uploaded file through FileUtil and returns it in a JSON object: an image
 * becomes a base64 data URI under value, text is HTML-escaped under value, and a missing file
 * gives eSTATUS error. Both methods log exceptions and swallow them, and toQuotedFileName cleans
 * the attachment name before it goes into the Content-Disposition header.
 */
package com.calvodex.idmf.fw.iamapps.client.common;

import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class FileParserServlet
{
    private static Logger logger = Logger.getLogger("IDMFLogger");
    private static volatile FileParserServlet instance = null;

    /**
     * Uses double-checked locking: the unsynchronized first check skips the lock once the instance
     * exists, and the volatile field makes the fully constructed object visible to threads that
     * pass that check.
     */
    public static FileParserServlet getInstance()
    {
        if (instance == null)
        {
            synchronized (FileParserServlet.class)
            {
                if (instance == null)
                {
                    instance = new FileParserServlet();
                }
            }
        }
        return instance;
    }

    public void fileDownload(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        ServletOutputStream outStream = response.getOutputStream();
        BufferedOutputStream bos = new BufferedOutputStream(outStream);

        try
        {

            String text = request.getParameter("TEXT");
            String fileName = request.getParameter("FILE_NAME");

            // The content length comes from the encoded byte count, not the string length, so it
            // matches what bos writes. A missing TEXT parameter throws here and is only logged by
            // the catch below.
            byte[] byteArr = text.getBytes();

            response.setContentType("application/octet-stream");
            response.setContentLength(byteArr.length);
            response.setHeader("Content-Disposition", "attachment;filename=\"" + toQuotedFileName(fileName) + "\"");

            bos.write(byteArr);
            bos.flush();

            response.flushBuffer();
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception :: ", e);
        }
        finally
        {
            outStream.close();
            bos.close();
        }
    }

    /**
     * Replaces control characters 0x00-0x1F, DEL, double quotes and backslashes with underscores,
     * so none of them reaches the quoted filename value; for example a"b.txt becomes a_b.txt. A
     * null name is returned as null.
     */
    private static String toQuotedFileName(String fileName)
    {
        if (fileName == null)
        {
            return null;
        }
        return fileName.replaceAll("[\\x00-\\x1F\\x7F\"\\\\]", "_");
    }

    public void renderFile(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try
        {
            JSONObject responseObj = new JSONObject();

            String renderFileType = request.getParameter("RENDER_FILE_TYPE");
            String fileParamName = request.getParameter("RENDER_FILE_PARAM_NAME");

            JSONObject fileObj = FileUtil.getFileFromRequest(request, fileParamName);
            File file = (File) fileObj.get("FILE");

            if (file != null)
            {
                if ("IMAGE".equals(renderFileType))
                {
                    //Get the file mime type
                    URLConnection connection = file.toURL().openConnection();
                    // The type comes from the file's own connection, not from the request. If it
                    // is null or not an image type, value is never set and the reply is an empty
                    // JSON object.
                    String contentType = connection.getContentType();

                    //Only image files are rendered
                    if (contentType != null && contentType.toLowerCase().startsWith("image"))
                    {
                        String encodeImg = "";
                        InputStream fis = new FileInputStream(file);

                        //To convert the file to base64
                        byte[] imgBytes = IOUtils.toByteArray(fis);
                        byte[] encodedImage = Base64.encodeBase64(imgBytes);
                        encodeImg = new String(encodedImage);

                        // A PNG file, for example, yields data:image/png;base64, followed by the
                        // encoded bytes.
                        encodeImg = "data:" + contentType + ";base64," + encodeImg;

                        responseObj.put("value", encodeImg);
                    }
                }
                else if ("TEXT".equals(renderFileType))
                {
                    String fileContent = FileUtil.getFileContent(file, null);

                    // '&' must be replaced first. Otherwise the '&' inside the later &lt;, &gt;
                    // and similar entities would be escaped again, for example into &amp;lt;.
                    fileContent = fileContent.replaceAll("&", "&amp;");
                    // With these replacements a<b & "c" becomes a&lt;b &amp; &quot;c&quot;, so the
                    // text shows literally when placed in HTML.
                    fileContent = fileContent.replaceAll("<", "&lt;");
                    fileContent = fileContent.replaceAll(">", "&gt;");
                    fileContent = fileContent.replaceAll("\"", "&quot;");
                    fileContent = fileContent.replaceAll("'", "&#39;");

                    responseObj.put("value", fileContent);
                }
            }
            else
            {
                // Reached only when FileUtil returns no file. An unrecognised RENDER_FILE_TYPE
                // with a file present falls through instead and returns an empty object.
                responseObj.put("eSTATUS", "error");
            }

            CommonUtil.setResponseText(response, responseObj.toString());
        }
        catch (Exception e)
        {
            // Any failure above, such as a missing FILE key or a read error, is logged and no
            // response body is written.
            logger.log(Level.INFO, "Exception :: ", e);
        }
    }
}
