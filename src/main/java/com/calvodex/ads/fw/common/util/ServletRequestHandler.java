package com.calvodex.ads.fw.common.util;

import com.adventnet.iam.security.UploadedFileItem;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.PredefinedStatusCodes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONObject;

/**
 * The parameters of a request as JSON.
 */
public class ServletRequestHandler {

    /**
     * The parameters, name to value (the first value of a repeated one).
     */
    public static JSONObject getRequestParameters(HttpServletRequest request) {
        JSONObject parameters = new JSONObject();
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
            String[] values = parameter.getValue();
            parameters.put(parameter.getKey(), values != null && values.length > 0 ? values[0] : "");
        }
        return parameters;
    }

    /**
     * For a multipart request its form fields as REQUEST_PARAMS, and its uploaded items (the files,
     * with the fields when the body is read here) as REQUEST_ITEMS; for any other request its parameters.
     */
    /**
     * @throws BaseStatusCode FAILED when the multipart body cannot be read
     */
    public static JSONObject getMultipartRequestParamters(HttpServletRequest request) throws BaseStatusCode, IOException {
        if (!ServletFileUpload.isMultipartContent(request)) {
            return getRequestParameters(request);
        }
        Object uploaded = request.getAttribute("MULTIPART_FORM_REQUEST");
        if (uploaded instanceof List) {
            // the secured request has read the body: its form fields are parameters, its files the items
            List<FileItem> files = new ArrayList<FileItem>();
            for (Object file : (List<?>) uploaded) {
                files.add(((UploadedFileItem) file).getDiskFileItem());
            }
            return new JSONObject().put("REQUEST_PARAMS", getRequestParameters(request)).put("REQUEST_ITEMS", (Object) files);
        }
        JSONObject fields = new JSONObject();
        List<FileItem> items;
        try {
            items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
        } catch (FileUploadException e) {
            BaseStatusCode status = BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.FAILED, e.getMessage());
            status.initCause(e);
            throw status;
        }
        for (FileItem item : items) {
            if (item.isFormField()) {
                fields.put(item.getFieldName(), item.getString("UTF-8"));
            }
        }
        // put(String, Object): the item list is kept as it is (the Collection overload would make it a JSONArray)
        return new JSONObject().put("REQUEST_PARAMS", fields).put("REQUEST_ITEMS", (Object) new ArrayList<FileItem>(items));
    }
}
