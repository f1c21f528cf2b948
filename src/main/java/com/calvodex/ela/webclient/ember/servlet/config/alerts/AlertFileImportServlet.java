/*
 * Handles multipart uploads that import alert profiles, correlation rules, scripts and Sigma
 * rules. doPost parses the JSON request parameter and passes it to importAlertProfile.
 * importAlertProfile first checks the caller's permission for the import source, then branches on
 * OPERATION. getLocalFilePath saves uploads into one of three directories created when the class
 * loads, and the saved path or stream goes to the import handlers. The handler's status string is
 * translated into a BaseStatusCode or custom message on the shared ResponseBuilder, which doPost
 * writes back in the caller's locale.
 */
package com.calvodex.ela.webclient.ember.servlet.config.alerts;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.alert.sigma.handler.SigmaAlertFileImportHandler;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.provider.ImplProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.json.JSONObject;

public class AlertFileImportServlet extends HttpServlet {

    private static final Logger LOGGER= Logger.getLogger(AlertFileImportServlet.class.getName());
    /**
     * These public strings are read only while the class initializes to build the File constants
     * below, so reassigning them later does not change where uploads are written.
     */
    public static String xmlUploadlocation =System.getProperty("server.dir")+File.separator+"server"+File.separator+"config_imported_localfiles";
    public static String scriptUploadLocation =System.getProperty("server.dir")+File.separator+"script";
    public static String sigmaUploadLocation =System.getProperty("server.dir")+File.separator+"data"+File.separator+"sigma";
    /**
     * IMPORT_FILE_PATH is built in its declaration and the other two in the static block; all
     * three stay fixed for the life of the class.
     */
    private static final File IMPORT_FILE_PATH = new File(xmlUploadlocation);
    private static final File SCRIPT_FILE_PATH ;
    private static final File SIGMA_FILE_PATH ;

    static {
        // Each upload directory is created at class load if absent; getLocalFilePath repeats the
        // existence check before every write.
        if (!IMPORT_FILE_PATH.exists()) {
            IMPORT_FILE_PATH.mkdirs();
        }
        SCRIPT_FILE_PATH = new File(scriptUploadLocation);
        if (!SCRIPT_FILE_PATH.exists()) {
            SCRIPT_FILE_PATH.mkdirs();
        }
        SIGMA_FILE_PATH = new File(sigmaUploadLocation);
        if (!SIGMA_FILE_PATH.exists()) {
            SIGMA_FILE_PATH.mkdirs();
        }

    }

    /**
     * A missing request parameter skips all processing, and the builder's default response is
     * written as is.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {

        ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
        elarequestHandler.setContentType(ResponseType.PLAINORHTML);
        String request = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        InputStream stream = null ;

        if(request != null) {
            try {
                JSONObject requestObject = new JSONObject(request);
                importAlertProfile(elarequestHandler,requestObject,responseBuilder,req,stream);
            }
            catch (BaseStatusCode baseStatusCode) {
                responseBuilder.setResponse(new JSONObject().put("status", false));
                responseBuilder.setStatus(baseStatusCode);
            }
            catch (Exception e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                e.printStackTrace();
            }
            finally {
                if(stream != null){
                    try {
                        stream.close();
                    } catch (IOException ex) {
                        LOGGER.log(Level.SEVERE,ex.getMessage());
                    }
                }
            }

        }

        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }

    /**
     * Overload for callers without a stream; it passes null, which only the SIGMA_IMPORT branch
     * replaces.
     */
    public static void importAlertProfile(ClientRequestHandler elarequestHandler,JSONObject requestObject, ResponseBuilder responseBuilder, HttpServletRequest req)throws Exception{
        importAlertProfile(elarequestHandler,requestObject,responseBuilder,req,null);
    }

    /**
     * The outcome is left on the caller's responseBuilder rather than returned. The
     * denied-permission path is the only one that also writes the response itself.
     */
    public static void importAlertProfile(ClientRequestHandler elarequestHandler,JSONObject requestObject, ResponseBuilder responseBuilder, HttpServletRequest req,InputStream stream)throws Exception{
        String importSource = requestObject.optString("IMPORTSOURCE",null);
        UserAccessResource userAccessResource=  elarequestHandler.getUserAccessResource();
        // Access is denied when a CorrelationRuleImport caller lacks
        // CREATE_MANAGE_CORRELATION_RULES or an AlertProfileImport caller lacks
        // MANAGE_ALERT_PROFILES; any other import source passes this check.
        if(importSource.equalsIgnoreCase("CorrelationRuleImport") && !userAccessResource.isValidAction("CREATE_MANAGE_CORRELATION_RULES") || (importSource.equalsIgnoreCase("AlertProfileImport") && !userAccessResource.isValidAction("MANAGE_ALERT_PROFILES"))){
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
            return;
        }
        String operation = requestObject.optString("OPERATION",null);
        JSONObject returnObject = null ;

        // Only IMPORT, DUPLICATE_IMPORT and SIGMA_IMPORT set returnObject. UPLOAD_SCRIPT puts its
        // result on the builder directly and skips the status mapping below, and an unknown
        // operation leaves the builder untouched.
        switch (operation){
            case "IMPORT":
                // Saves the uploaded file under the import directory with the user ID in its name
                // and returns its absolute path as fileLocation.
                JSONObject path = getLocalFilePath(req,IMPORT_FILE_PATH,elarequestHandler.getUserID());
                String fileLocation = path.get("fileLocation").toString();
                if ("fileNotFound".equals(path.optString("status", null))) {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(5000));
                    returnObject = path;
                    break;
                }
                // The LACriteria cleanup runs before each file-based import, after the upload is
                // saved; DUPLICATE_IMPORT does not run it.
                deleteAdditionalLacriteriaEntries();
                returnObject = com.calvodex.ela.server.common.exportimporthandler.importprofile.alert.AlertProfileImportActionHandler.importAlertProfile(elarequestHandler.getUserID(),elarequestHandler.getViewID(),elarequestHandler.isAdministrator(),fileLocation,requestObject);
                break;

            // Imports from the path the client sends in PATH instead of a new upload, with the
            // same user, view and administrator arguments as IMPORT.
            case "DUPLICATE_IMPORT":
                String filePath = requestObject.optString("PATH",null);
                returnObject = com.calvodex.ela.server.common.exportimporthandler.importprofile.alert.AlertProfileImportActionHandler.importAlertProfile(elarequestHandler.getUserID(),elarequestHandler.getViewID(),elarequestHandler.isAdministrator(),filePath,requestObject);
                break;
            // Saves the script under the script directory and makes the fileLocation JSON the
            // whole response, with no import step.
            case "UPLOAD_SCRIPT":
                JSONObject scriptPath = getLocalFilePath(req,SCRIPT_FILE_PATH,elarequestHandler.getUserID());
                responseBuilder.setResponse(scriptPath);
                break;
            // The uploaded file is read as a stream through the filter implementation and parsed
            // by the Sigma handler; as the last case it needs no break.
            case "SIGMA_IMPORT" :
                stream = ImplProvider.getFilterImpl().getInputStreamFromImportFile(req,requestObject);
                returnObject = SigmaAlertFileImportHandler.importSigmaProfile(stream,requestObject);
        }
        if(returnObject != null) {

            // Maps the handler's status string onto the builder. For example, a returned
            // {status:"duplicate"} sets code 20003 and keeps the string, while "success" rewrites
            // status to true. A missing status switches on null and throws NullPointerException,
            // which doPost reports as code 7427.
            switch (returnObject.optString("status", null)){
                case "duplicate":
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(20003));
                    break;
                case "invalidname":
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(20001));
                    break;
                case "invalidprofile":{
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(20005));
                    break;
                }
                // The code depends on the import source; any other source gets no code here.
                case "existingprofile":{
                    if(requestObject.optString("IMPORTSOURCE",null).equals("CorrelationRuleImport"))
                    {
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(21003));
                    }
                    else if(requestObject.optString("IMPORTSOURCE",null).equals("AlertProfileImport")){
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(20002));
                    }
                    break;
                }
                // The code is set, and the object is rewritten with status true and
                // isPartialResult true, marking a partial import.
                case "incidentwfskipped": {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(20004));
                    returnObject.put("status",true);
                    returnObject.put("isPartialResult",true);
                    break;
                }
                // Only correlation rule imports get the overwriteError message, yet status becomes
                // true for every source.
                case "invalidAlerts":{
                    if(requestObject.optString("IMPORTSOURCE",null).equals("CorrelationRuleImport"))
                    {
                        responseBuilder.setCustomStatusMsg("ela.correlation.import.overwriteError");
                    }
                    returnObject.put("status",true);
                    break;
                }
                case "unabletoaddrule":
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(21002));
                    break;
                case "unabletoaddcustomaction":
                {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(21001));
                    returnObject.put("status",true);
                    returnObject.put("isPartialResult",true);
                    break;
                }
                // A correlation import that reports differentimportsource gets code 6665, and any
                // other correlation failure gets the generic failure message. Alert profile
                // imports set no code here, but still end with status false.
                case "failed": {
                    if (requestObject.optString("IMPORTSOURCE", null).equals("CorrelationRuleImport")) {
                        if (returnObject.optBoolean("differentimportsource", false)) {
                            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(6665));
                        } else {
                            responseBuilder.setCustomStatusMsg("ela.correlation.import.failure");
                        }
                    }
                    returnObject.put("status",false);
                    break;
                }
                case "success": {
                    if (requestObject.optString("IMPORTSOURCE", null).equals("CorrelationRuleImport"))
                    {
                        responseBuilder.setCustomStatusMsg("ela.correlation.import.success");
                    }
                    returnObject.put("status",true);
                    break;
                }
                default:
            }
            // The object, with any status rewritten above, becomes the response body.
            responseBuilder.setResponse(returnObject);
        }
    }

    /**
     * Writes every non-form part of the multipart request into the given directory and returns
     * {status:"success", fileLocation} naming the last file written. With no parts at all it
     * returns {status:"fileNotFound"} without a fileLocation.
     */
    private static JSONObject getLocalFilePath(HttpServletRequest request,File file,Long userId) throws Exception
    {
        JSONObject returnJson = null;
        List<UploadedFileItem> listItems = SecurityRequestWrapper.getInstance(request).getMultipartFiles();
        File uploadedFile = null;
        String modifiedFileName = null;
        String tempUserId = "";
        if(!file.exists())
        {
            file.mkdirs();
        }
        if(listItems.size() == 0){
            returnJson = new JSONObject();
            returnJson.put("status","fileNotFound");
            return returnJson;
        }
        for (UploadedFileItem fileItem : listItems) {
            DiskFileItem item = fileItem.getDiskFileItem();
            if (!item.isFormField()) {
                String fileName =fileItem.getFileName();
                // Drops any client-side directory prefix, whether separated by / or \; for example
                // "C:\rules\a.xml" leaves "a.xml".
                fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
                String[] splitFileName = fileName.split("\\.");
                long currentTime = System.currentTimeMillis();
                if(userId!=null){
                    tempUserId = userId.toString();
                }
                // The name needs at least one dot. Only the text before the first dot and the text
                // after it, up to the next dot, are kept, with the time and user ID inserted
                // between them. For user 5 at time 1234, "a.xml" becomes "a_1234_5.xml"; with a
                // null user ID the segment after the time is empty.
                modifiedFileName = splitFileName[0] + "_" + currentTime + "_" + tempUserId+ "." +splitFileName[1];
                uploadedFile = new File(file + File.separator + modifiedFileName);
                // Canonical paths are compared, so a name that resolves outside the target
                // directory is rejected with IOException before anything is written.
                if (!uploadedFile.getCanonicalFile().toPath().startsWith(file.getCanonicalFile().toPath())) {
                    throw new IOException("Invalid file name : " + fileName);
                }
                // Every non-form part is written, each under its own timestamped name, but only
                // the last file's path reaches the returned JSON.
                item.write(uploadedFile);
            }
        }
        returnJson = new JSONObject();
        returnJson.put("status","success");
        returnJson.put("fileLocation",uploadedFile.getAbsolutePath());
        return returnJson;
    }
    /**
     * Runs through the shared persistence layer, and any DataAccessException propagates through
     * the import to doPost.
     */
    private static void deleteAdditionalLacriteriaEntries() throws DataAccessException {

        LOGGER.log(Level.INFO, "deleteAdditionalLacriteriaEntries is called");
        DeleteQuery deleteQuery = new DeleteQueryImpl("LACriteria");
        // Joins each LACriteria row to NotificationType where CRIT_ID equals NOTIFID.
        deleteQuery.addJoin(new Join("LACriteria","NotificationType",new String[]{"CRIT_ID"},new String[]{"NOTIFID"}, 1));
        // Criteria on NotificationType.NOTIFID with a null value; it selects which of the joined
        // LACriteria rows the delete removes.
        Criteria criteria = new Criteria( new Column("NotificationType", "NOTIFID"),
                null, 0);
        deleteQuery.setCriteria(criteria);
        PersistenceDBUtil.getPersistence().delete(deleteQuery);

    }

}
