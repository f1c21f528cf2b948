/*
 * Singleton whose importTemplates reads the multipart files attached to the request and returns
 * the non-blank lines of each accepted file. A file must have a .txt extension or the whole import
 * fails with status 1004023. Lines are trimmed, HTML-escaped with double quotes kept, and returned
 * as VALUES with their count in LENGTH. No file found, or any other exception, gives status
 * 1004013. The response is written in every path and the method returns null.
 */
package com.calvodex.itsf.common.settings.fim.api;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoadConfigurationFromFileAPI {

    private static final Logger LOGGER = Logger.getLogger ( LoadConfigurationFromFileAPI.class.getName ( ) );

    private static LoadConfigurationFromFileAPI instance = null;

    /**
     * Instantiates a new load configuration from file api.
     */
    private LoadConfigurationFromFileAPI () {

    }

    /**
     * Gets the single instance of LoadConfigurationFromFileAPI.
     *
     * @return single instance of LoadConfigurationFromFileAPI
     */
    public static LoadConfigurationFromFileAPI getInstance() {

        if ( instance == null ) {
            // Created lazily on first call.
            synchronized (LoadConfigurationFromFileAPI.class) {
                instance = new LoadConfigurationFromFileAPI();
            }
        }

        return instance;
    }
    /**
     * Import templates.
     *
     * @param request the request
     * @param response the response
     * @return the string
     * @throws IOException Signals that an I/O exception has occurred.
     */
    @SuppressWarnings ( "unchecked" )
    public String importTemplates ( HttpServletRequest request , HttpServletResponse response )
            throws IOException {

        ClientRequestHandler requestHandler = new ClientRequestHandler ( request , response );
        requestHandler.setContentType ( ResponseType.APPLICATIONJSON );
        ResponseBuilder responseBuilder = new ResponseBuilder ();
        try{
            boolean fileFound = false;
            // The cast is unchecked, so elements are checked again with instanceof in the loop.
            List<UploadedFileItem> multiparts = ( List<UploadedFileItem> ) SecurityRequestWrapper.getInstance ( request ).getMultipartFiles ();
            for ( Object item: multiparts ) {
                DiskFileItem fItem = null;
                if ( item instanceof UploadedFileItem ) {
                    fItem = ( ( UploadedFileItem ) item ).getDiskFileItem ();
                    String fileName =  fItem.getName ();
                    LOGGER.log(Level.INFO, "Configuration Field name : " + fItem.getFieldName() + "  File name :" + fileName);
                    // pos > 0 treats a name that starts with its only dot, such as ".txt", as
                    // having no extension; "a.b.TXT" yields "TXT" and is accepted since the test
                    // ignores case.
                    int pos = fileName.lastIndexOf(".");
                    String ext = null;
                    if (pos > 0) {
                        ext = fileName.substring(pos+1);
                    }
                    if (ext == null || !ext.equalsIgnoreCase("txt")) {
                        // Throwing here abandons any remaining parts; the catch below sends this
                        // status.
                        throw BaseStatusCode.getBaseStatusCode ( 1004023L );
                    }
                    // Form fields carry no file content and are passed over.
                    if (fItem.isFormField()) {

                    } else {
                        // Splitting on \n and then trimming also drops the \r left by Windows line
                        // endings.
                        String[] contents = fItem.getString().split("\n");
                        JSONArray values = new JSONArray();
                        JSONObject responseObject = new JSONObject();
                        for (int i = 0; i < contents.length; i++) {
                            contents[i] = contents[i].trim();
                            // Blank lines are skipped, so LENGTH counts only lines with content.
                            if (!"".equalsIgnoreCase(contents[i])) {
                                // HTML is escaped, but double quotes are restored: x<"y" becomes
                                // x&lt;"y".
                                String value = StringEscapeUtils.escapeHtml4(contents[i]).replaceAll("&quot;", "\"");
                                values.put(value);
                            }
                        }
                        responseObject.put("LENGTH",values.length());
                        responseObject.put("VALUES",values);
                        // Each accepted file calls setResponse again with its own lines.
                        responseBuilder.setResponse(responseObject);
                        // The count fills the {0} placeholder of the log message.
                        LOGGER.log(Level.INFO, "{0} items retrived.",values.length());
                        fileFound = true;
                    }
                }
            }
            // Also reached when the upload list is empty or holds only form fields.
            if ( ! fileFound ) {
                responseBuilder.setStatus (
                        BaseStatusCode.getBaseStatusCode ( 1004013L ) );
            }
        }catch( BaseStatusCode statuscode ) {
            responseBuilder.setStatus ( statuscode );
        }catch( Exception ex ) {
            // Other failures, such as a part without a file name, are reported with the same
            // status as a missing file.
            responseBuilder.setStatus ( BaseStatusCode.getBaseStatusCode ( 1004013L ) );
        }
        requestHandler.writeResponse ( responseBuilder.resolveStatusMsg ( requestHandler.getLocale () ).getResponse ( ) );
        return null;
    }
}
