/*
 * Reads uploaded plain-text files from a multipart request and returns their non-blank lines as a
 * JSON array. Every uploaded file item must end in a "txt" extension, compared case-insensitively
 * on the text after the last dot, or the whole request fails with status 1004023. The content of
 * each non-form file is split into lines, trimmed, HTML-escaped with double quotes kept, and
 * stored under VALUES, with the count under LENGTH. If no file is read, status 1004013 is set;
 * other exceptions give status 7427, and the result is written in the request's locale.
 */
package com.calvodex.ela.webclient.ember.servlet.config.fim;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoadConfigurationFromFile extends HttpServlet {
    private static final Logger LOGGER = Logger.getLogger(LoadConfigurationFromFile.class.getName());

    public void  doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ClientRequestHandler elarequestHandler= new ClientRequestHandler(request,response);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);

        ResponseBuilder responseBuilder= new ResponseBuilder();
        try {
            boolean fileFound = false;
            List<?> multiparts = SecurityRequestWrapper.getInstance(request).getMultipartFiles();

            // Items that are not UploadedFileItem instances are skipped silently.
            for (final Object item : multiparts) {
                DiskFileItem fItem = null;
                if (item instanceof UploadedFileItem) {
                    fItem = ((UploadedFileItem) item).getDiskFileItem();
                    String fileName = fItem.getName();
                    LOGGER.log(Level.INFO, "Configuration Field name : " + fItem.getFieldName() + "  File name :" + fileName);
                    int pos = fileName.lastIndexOf(".");
                    String ext = null;
                    // Requiring pos > 0 makes a name with no dot, or one whose only dot is first,
                    // count as having no extension. For example, "hosts.TXT" gives pos 5 and ext
                    // "TXT", which is accepted, while ".txt" gives pos 0 and ext null, which is
                    // rejected.
                    if (pos > 0) {
                        ext = fileName.substring(pos + 1);
                    }
                    if (ext == null || !ext.equalsIgnoreCase("txt")) {
                        // Throwing here leaves the loop, so one badly named file fails the request
                        // even if earlier files were already read.
                        throw BaseStatusCode.getBaseStatusCode(Long.valueOf(1004023L));
                    } else {
                        // Form fields are skipped without setting fileFound.
                        if (!fItem.isFormField()) {
                            // The split uses "\n" only, and the trim below removes the trailing
                            // "\r" of CRLF lines along with other surrounding whitespace.
                            String[] contents = fItem.getString().split("\n"); //No I18N
                            JSONArray values = new JSONArray();
                            JSONObject responseObject = new JSONObject();
                            for (int i = 0; i < contents.length; i++) {
                                contents[i] = contents[i].trim();
                                if (!"".equalsIgnoreCase(contents[i])) {
                                    // escapeHtml4 turns a double quote into &quot;, and replaceAll
                                    // restores it, so quotes come back as typed while <, > and &
                                    // stay escaped.
                                    String value = StringEscapeUtils.escapeHtml4(contents[i]).replaceAll("&quot;", "\"");
                                    values.put(value);
                                }
                            }
                            responseObject.put("LENGTH", values.length());
                            responseObject.put("VALUES", values);
                            // Each processed file replaces the response object, so with several
                            // files only the last file's values are returned.
                            responseBuilder.setResponse(responseObject);
                            LOGGER.log(Level.INFO, "{0} items retrived.", values.length());
                            fileFound = true;
                        }
                    }
                }
            }
            if (!fileFound) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(Long.valueOf(1004013L)));
            }
        }catch (BaseStatusCode statuscode) {
            responseBuilder.setStatus(statuscode);
        }catch (Exception exp) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }
}
