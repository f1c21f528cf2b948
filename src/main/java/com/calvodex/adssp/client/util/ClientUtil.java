package com.calvodex.adssp.client.util;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers of the web client: the files of multipart requests, which the security filter has
 * parsed and validated, and the customized texts of the pages.
 */
public class ClientUtil {

    private ClientUtil() {
    }

    /** The file uploaded under the form field; null when the request has none. */
    public static UploadedFileItem getUploadedItemFromRequest(HttpServletRequest request, String fieldName) {
        return SecurityRequestWrapper.getInstance(request).getMultipartParameter(fieldName);
    }

    /** The uploaded file of the form field on disk; null when the request has none. */
    public static File getFileFromRequest(HttpServletRequest request, String fieldName) {
        UploadedFileItem item = getUploadedItemFromRequest(request, fieldName);
        return item == null ? null : item.getUploadedFile();
    }

    /** The name the client gave the uploaded file of the form field, without its path; null when none. */
    public static String getUploadedFileName(HttpServletRequest request, String fieldName) {
        UploadedFileItem item = getUploadedItemFromRequest(request, fieldName);
        return item == null ? null : item.getFileName();
    }

    /**
     * The customized header or footer text of a page (e.g. url-reset-header) in the language of
     * the request; empty when none is customized.
     */
    public static String readCustomLayoutText(String layoutName, HttpServletRequest request) {
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        String text = rb.getString(layoutName);
        return layoutName.trim().equals(text) ? "" : text;
    }
}
