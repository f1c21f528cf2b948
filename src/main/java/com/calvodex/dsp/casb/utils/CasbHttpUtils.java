package com.calvodex.dsp.casb.utils;

import com.calvodex.dsp.casb.component.common.CasbGatewayVersion;
import com.calvodex.dsp.framework.zcp.impl.utils.FileStoreManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

/**
 *CasbHttpUtils is a utils used to write data to the HttpServletResponse.
 */
public class CasbHttpUtils {

    /**
     * All methods here log to the shared "CPLogger" logger, as the other utils in this package do.
     */
    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    /**
     * Used to send a File in Http Response.
     * @param sourcePathToReadFile Path to the Directory where File is kept.
     * @param fileName File to be sent as Response.
     * @param mimeType Media type of the file.
     * @param httpServletResponse HttpServeltResponse object
     * @throws Exception
     */
    public static void sendFileInResponse(String sourcePathToReadFile, String fileName, String mimeType, HttpServletResponse httpServletResponse) throws Exception {
        // Only fileName is checked; the directory argument is passed to the file store as given.
        CasbCommonUtils.doPathTraversalCheck(fileName);
        InputStream zis = FileStoreManager.getFileStore().getInputStream(sourcePathToReadFile, sourcePathToReadFile + File.separator + fileName);
        CasbHttpUtils.sendFileInResponse(zis, fileName,mimeType, httpServletResponse);
    }

    /**
     * Used to send a File in Http Response.
     * @param sourcePathToReadFile Path to the Directory in local where File is kept.
     * @param fileName File to be sent as Response.
     * @param mimeType Media type of the file.
     * @param httpServletResponse HttpServeltResponse object
     * @throws Exception
     */
    public static void sendLocalFileInResponse(String sourcePathToReadFile, String fileName, String mimeType, HttpServletResponse httpServletResponse) throws Exception {
        CasbCommonUtils.doPathTraversalCheck(fileName);
        // The stream is opened before the next call, which closes it in all cases, including when
        // it fails.
        InputStream zis = new FileInputStream(sourcePathToReadFile + File.separator + fileName);
        CasbHttpUtils.sendFileInResponse(zis, fileName,mimeType, httpServletResponse);
    }

    /**
     * Used to send a File in Http Response.
     * @param inputStream InputStream of a File.
     * @param fileName File to be sent as Response.
     * @param mimeType Media type of the file.
     * @param httpServletResponse HttpServeltResponse object
     * @throws Exception
     */
    public static void sendFileInResponse(InputStream inputStream, String fileName, String mimeType, HttpServletResponse httpServletResponse) throws Exception {
        ServletOutputStream servletOutputStream = null;
        try {
            // The check runs again here because this overload is also called directly with a
            // caller's stream.
            CasbCommonUtils.doPathTraversalCheck(fileName);
            servletOutputStream = httpServletResponse.getOutputStream();
            // The name is URL-encoded before it goes into the header, so "a b.txt" is sent as
            // "a+b.txt".
            fileName = URLEncoder.encode(fileName, "UTF-8");
            if (mimeType != null) {
                httpServletResponse.setContentType(mimeType);
            }
            // Headers have to be set before the first write below. Once bytes are written the
            // response may be committed and later headers are dropped.
            httpServletResponse.addHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
            httpServletResponse.addHeader("IS_FILE", "true");
            httpServletResponse.addHeader("AGENT_VERSION", CasbGatewayVersion.getCurrentVersion());
            int readBytes = 0;
            byte[] bytes = new byte[5120];
            // This copies in 5120-byte chunks until read returns -1. An empty stream sends the
            // headers with no body.
            while ((readBytes = inputStream.read(bytes)) > 0) {
                servletOutputStream.write(bytes, 0, readBytes);
            }
            servletOutputStream.flush();
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), exp);
        } finally {
            CasbCommonUtils.checkAndClose(servletOutputStream);
            CasbCommonUtils.checkAndClose(inputStream);
        }
    }

    /**
     * Used to send a File in Http Response.
     * @param bytes Byte array of a File.
     * @param fileName File to be sent as Response.
     * @param mimeType Media type of the file.
     * @param httpServletResponse HttpServeltResponse object
     * @throws Exception
     */
    public static void sendFileInResponse(byte[] bytes, String fileName, String mimeType, HttpServletResponse httpServletResponse) throws Exception {
        ServletOutputStream servletOutputStream = null;
        LOGGER.log(Level.INFO,"Casb - CasbHttpUtils - sendFileInResponse - start");
        try {
            CasbCommonUtils.doPathTraversalCheck(fileName);
            servletOutputStream = httpServletResponse.getOutputStream();
            fileName = URLEncoder.encode(fileName, "UTF-8");
            if (mimeType != null) {
                httpServletResponse.setContentType(mimeType);
            }
            httpServletResponse.addHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
            httpServletResponse.addHeader("IS_FILE", "true");
            httpServletResponse.addHeader("AGENT_VERSION", CasbGatewayVersion.getCurrentVersion());
            // This must come before the write, because the length header is lost once the response
            // is committed.
            httpServletResponse.setContentLength(bytes.length);
            servletOutputStream.write(bytes);
            servletOutputStream.flush();
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), exp);
        } finally {
            CasbCommonUtils.checkAndClose(servletOutputStream);
        }
        LOGGER.log(Level.INFO,"Casb - sendFileInResponse - end");
    }

    /**
     * Used to send a File in Http Response.
     * @param inputStream InputStream of a File.
     * @param fileName File to be sent as Response.
     * @param mimeType Media type of the file.
     * @param httpServletResponse HttpSelvetResponse object
     * @throws Exception
     */
    public static void sendFileinResponseAsZip(InputStream inputStream, String fileName, String mimeType, HttpServletResponse httpServletResponse) throws Exception {
        ServletOutputStream servletOutputStream = null;
        ZipOutputStream zipOutputStream = null;
        try {
            CasbCommonUtils.doPathTraversalCheck(fileName);
            servletOutputStream = httpServletResponse.getOutputStream();
            fileName = URLEncoder.encode(fileName, "UTF-8");
            // The servlet stream is wrapped here, so the bytes written below go out compressed.
            zipOutputStream = new ZipOutputStream(servletOutputStream);
            ZipEntry entry = new ZipEntry(fileName);
            zipOutputStream.putNextEntry(entry);
            if (mimeType != null) {
                httpServletResponse.setContentType(mimeType);
            }
            httpServletResponse.addHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
            httpServletResponse.addHeader("IS_FILE", "true");
            httpServletResponse.addHeader("AGENT_VERSION", CasbGatewayVersion.getCurrentVersion());
            int readBytes = 0;
            byte[] bytes = new byte[5120];
            while ((readBytes = inputStream.read(bytes)) > 0) {
                zipOutputStream.write(bytes, 0, readBytes);
            }
            // The entry has to be closed and the archive finished before flushing. finish() writes
            // the zip central directory, and without it the client receives an unreadable archive.
            zipOutputStream.closeEntry();
            zipOutputStream.finish();
            servletOutputStream.flush();
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), exp);
        } finally {
            // The zip stream is closed first. Closing it also closes the servlet stream, so the
            // next close only runs on a stream that is already closed.
            CasbCommonUtils.checkAndClose(zipOutputStream);
            CasbCommonUtils.checkAndClose(servletOutputStream);
            CasbCommonUtils.checkAndClose(inputStream);
        }
    }

    /**
     * Used to send the failure response.
     * @param httpServletResponse HTTPServeletResponse object.
     */
    public static void sendNotModifiedResponse(HttpServletResponse httpServletResponse){
        // The AGENT_VERSION header is added before sendError, because sendError commits the
        // response and later headers would be ignored. The status sent is always 403.
        try {
            httpServletResponse.addHeader("AGENT_VERSION", CasbGatewayVersion.getCurrentVersion());
            httpServletResponse.sendError(403);
        } catch(Exception exception){
            LOGGER.log(Level.INFO,CasbCommonUtils.getExLoggerPrefixText(),exception);
        }
    }

    /*
    * This method is used to set header 'IS_DELETED' as true to the response.
    * */
    public static void deleteHeader(HttpServletResponse httpServletResponse){
        // setHeader replaces any IS_DELETED value already on the response instead of adding a
        // second one.
        httpServletResponse.setHeader("IS_DELETED", Boolean.TRUE.toString());
    }
}
