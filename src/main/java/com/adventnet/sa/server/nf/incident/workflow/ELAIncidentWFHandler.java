/*
 * Implements the incident-workflow interface for this product: it stores per-notification workflow
 * inputs, resolves device credentials, checks user rights, serves export downloads and turns
 * workflow input templates into concrete values by substituting %MACRO% tokens from a log
 * document. Log documents are fetched from Elasticsearch by a logUUID of the form index###docId,
 * converted to a JSONObject and passed down through the getInputDetails overloads to replaceMacros
 * or to the correlation field replacer. The IDs of triggered runs are appended to the same
 * document as a JSON-array string, which getExecutionIdList and getLastExecutionId read back. On
 * an admin server, downloads are proxied to the managed server URL held in the session, and a
 * REPORT_FILEPATH response header marks binary replies. The only shared state is the static
 * compiled macro pattern.
 */
package com.adventnet.sa.server.nf.incident.workflow;

import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.LaUtil;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.METrackerUtil;
import com.adventnet.sa.server.agent.AgentUtil;
import com.adventnet.sa.server.fieldgen.LogFormatHandlerImpl;
import com.adventnet.sa.server.nf.NewHTMLTemplate;
import com.adventnet.sa.server.nf.NotificationManager;
import com.adventnet.sa.server.nf.NotificationProfile;
import com.adventnet.sa.server.nf.NotifierUtil;
import com.adventnet.sa.server.util.HostDBHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.incident.imworkflow.IMDataTemplate;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.incident.imworkflow.IMWorkflowConstants;
import com.calvodex.ads.fw.incident.imworkflow.IMWorkflowInterface;
import com.calvodex.ads.fw.onpremise.export.ExportHistory;
import com.calvodex.ads.fw.onpremise.export.ExportStatusUpdater;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.webhook.WebhookTemplate;
import com.calvodex.ela.server.common.alerts.AlertEditAndUpdateHandler;
import com.calvodex.ela.server.common.alerts.AlertProfileActionHandler;
import com.calvodex.ela.server.common.alerts.AlertProfileDataRetriever;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.device.DeviceProperties;
import com.calvodex.ela.server.common.export.utils.TableExportUtil;
import com.calvodex.ela.server.common.log.CommonSeverityConverter;
import com.calvodex.ela.server.correlation.notification.CorrelationNotificationHandler;
import com.calvodex.ela.server.dataenrichment.uem.store.UEMStoreUtil;
import com.calvodex.ela.server.distributed.DistributedSystemException;
import com.calvodex.ela.server.enterprise.EnterpriseException;
import com.calvodex.ela.server.enterprise.HTTPUtil;
import com.calvodex.ela.server.logsource.device.util.ELADeviceUtil;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.cache.ITSFServerDetailsBean;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.FileEncodingUtil;
import com.zoho.za.dae.elastic.Node;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ELAIncidentWFHandler  implements IMWorkflowInterface{
    
    private static final Logger LOGGER = Logger.getLogger(ELAIncidentWFHandler.class.getName());
    
    /**
     * Matches %NAME% tokens where NAME is one or more word characters, with NAME captured as group
     * 1. For "Host %hostname% down" the single match has group 1 "hostname". Pattern is immutable
     * and can be shared across threads, and replaceMacros creates its own Matcher on each call.
     */
    private static Pattern findPattern = Pattern.compile("\\%(\\w+)\\%");
    
    /**
     * Rewrites the stored inputs of a workflow template for every notification that uses it. The
     * template's detail rows and input rows are loaded together, old input rows are deleted in
     * memory, one new row is added per notification, data block and input key, and a single
     * persistence update commits all of it. The affected notifiers are then refreshed. oldTemplate
     * and newTemplate are not read here.
     */
    public void updateIMWFInputs(IMDataTemplate oldTemplate,IMDataTemplate newTemplate,Long templateId,JSONArray blockInputArray,
            ArrayList<Long> dBlockIdList,boolean isOverwrite) throws Exception{
        ArrayList<Long> notifIdList=new ArrayList();
        // Joining ELAIncidentWFInputs on IM_WF_TEMPLATE_ID loads the existing input rows into the
        // same DataObject, so the deleteRows calls below can remove them before the update is
        // written.
        SelectQuery query=new SelectQueryImpl(Table.getTable("ELAIncidentWFDetails"));
        query.addSelectColumn(Column.getColumn("ELAIncidentWFDetails","*"));
        query.addSelectColumn(Column.getColumn("ELAIncidentWFInputs","*"));
        query.addJoin(new Join(Table.getTable("ELAIncidentWFDetails"), Table.getTable("ELAIncidentWFInputs"), new String[]{"IM_WF_TEMPLATE_ID"}, new String[]{"IM_WF_TEMPLATE_ID"}, 1));
        Criteria crit=new Criteria(Column.getColumn("ELAIncidentWFDetails","IM_WF_TEMPLATE_ID"),templateId,0);
        query.setCriteria(crit);
        DataObject dataObj=CommonUtil.getPersistence().get(query);
        // An empty result leaves notifIdList empty, so nothing is deleted or inserted, and the
        // update and refresh loops below do no work.
        if(!dataObj.isEmpty()){
            Iterator it=dataObj.getRows("ELAIncidentWFDetails");
            while(it.hasNext()){
                Row row=(Row)it.next();
                notifIdList.add((Long)row.get("NOTIFID"));
            }
        }
       
            // Inputs are stored per notification, so a template that no alert profile uses gets no
            // input rows at all.
            if (notifIdList.size()>0) {
                // Overwrite mode drops every input row of the template. Otherwise only the rows
                // selected by the dBlockIdList criteria are removed, which keeps the inputs of
                // data blocks that are not being edited.
                if (isOverwrite) {
                    dataObj.deleteRows("ELAIncidentWFInputs", new Criteria(Column.getColumn("ELAIncidentWFInputs", "IM_WF_TEMPLATE_ID"), templateId, 0));
                } else {
                    dataObj.deleteRows("ELAIncidentWFInputs", new Criteria(Column.getColumn("ELAIncidentWFInputs", "DATA_BLOCK_ID"), dBlockIdList.toArray(new Long[0]), 9));
                }
                // One row is written for each notification, each data block and each input key.
                // For example, 2 notifications and a single block with 3 input keys give 6 new
                // rows.
                for (Long notifId:notifIdList) {
                    for (int i = 0; i < blockInputArray.length(); i++) {
                        JSONObject dBlockObj = blockInputArray.getJSONObject(i);
                        // The block ID is stored as read from the JSON, while the input-type ID
                        // comes from the key string.
                        Object dBlockId = dBlockObj.get("ID");
                        JSONObject inputJson = dBlockObj.getJSONObject("INPUT");
                        Iterator it = inputJson.keys();
                        while (it.hasNext()) {
                            String key = (String) it.next();
                            Row row = new Row("ELAIncidentWFInputs");
                            row.set("NOTIFID", notifId);
                            row.set("IM_WF_TEMPLATE_ID", templateId);
                            row.set("DATA_BLOCK_ID", dBlockId);
                            // Input keys must be numeric strings. A non-numeric key throws
                            // NumberFormatException here, before the update at the end, so nothing
                            // is persisted for that call.
                            row.set("INPUT_TYPE_ID", Long.parseLong(key));
                            row.set("ATTRIB_VALUE", inputJson.get(key));
                            dataObj.addRow(row);
                        }
                    }
                }
            }
            // Deletions and insertions collected in the DataObject are written together in this
            // one update.
            CommonUtil.getPersistence().update(dataObj);
            NotificationManager nmInstance = NotificationManager.getInstance();
            // Refreshing happens after the update so that each notifier reloads the inputs that
            // were just committed.
            for (Long notifId : notifIdList) {
                nmInstance.refreshNotifier(notifId);
            }
        
    }

    /**
     * Supports only NO_OF_ALERT_PROFILES, matched case-insensitively, and returns the count of
     * detail rows linked to the template as a string, for example "3". Any other column name
     * yields an empty string.
     */
    @Override
    public String getColumnValue(Long templateId,String columnName) {
        String columnValue = new String();
        if(columnName.equalsIgnoreCase("NO_OF_ALERT_PROFILES")){
            Criteria crit = new Criteria(Column.getColumn("ELAIncidentWFDetails","IM_WF_TEMPLATE_ID"),templateId,0);
            columnValue = DBUtil.getCount("ELAIncidentWFDetails", crit).toString();
        }
        return columnValue;
    }

    /**
     * Builds the credential set used to run a workflow action on the device named by the
     * destinationDevice property. An unknown device gives empty Properties. A device with no
     * stored credential falls back to the agent's Linux credentials. A stored credential gives
     * USERNAME, PASSWORD, DOMAIN_NAME and TYPE, but these are returned only when they are usable.
     */
    @Override
    public Properties getWFCredentials(Properties details) throws Exception {
        String type;
        Properties cred=new Properties();
        String destinationDevice=details.getProperty("destinationDevice");
        long deviceId=DeviceUtil.getDeviceId(destinationDevice);
        // DeviceUtil.getDeviceId reports an unknown device as -1. In that case the final else
        // returns an empty Properties.
        if(!(new Long(deviceId).equals(-1L))){
            DeviceProperties deviceProps=ELADeviceUtil.getDeviceProperties(deviceId);
            type=deviceProps.getDeviceType()==null?"":deviceProps.getDeviceType();
            HostCredential credential=DeviceUtil.getExistingCredential(deviceProps.getDeviceName());
            // When no host credential is stored, the agent-held Linux credentials are used. They
            // are returned as they are, without TYPE, and are empty when the agent JSON has no
            // USERNAME.
            if (credential == null) {
                JSONObject credentialObj = AgentUtil.getLinuxDeviceCredentials(new Long(deviceId));
                if (credentialObj.has("USERNAME")) {
                    cred.put("USERNAME", credentialObj.optString("USERNAME",null));
                    cred.put("PASSWORD", credentialObj.optString("PASSWORD",null));
                }
                return cred;
            }
            if(credential.getUserName()!=null){
                // The user name is stored together with its domain, and the domain is also put
                // separately as DOMAIN_NAME when present.
                cred.put("USERNAME",credential.getUserNameWithDomain());
                cred.put("PASSWORD",credential.getPassword());
            }
            if(credential.getDomain()!=null)
                cred.put("DOMAIN_NAME",credential.getDomain());
            // A device typed "application" is reported as Windows, so it takes the Windows branch
            // of the check below.
            if(type.equalsIgnoreCase("application"))
                type="Windows";
            cred.put("TYPE",type);
            // Credentials are returned only when the user name is non-empty and a password is
            // present, or when the type is Windows. A Windows device is therefore returned even
            // without a user name, while any other device with incomplete credentials gets an
            // empty Properties.
            if((cred.get("USERNAME")!=null && !((String)cred.get("USERNAME")).isEmpty() && cred.get("PASSWORD")!=null) || type.equalsIgnoreCase("windows"))
                return cred;
            else
                return new Properties();
        }
        else
            return new Properties();
    }
    

   /**
    * Returns the i18n key reporting an alert-profile association when at least one detail row
    * references the template, and null when none does. A null result lets the caller treat the
    * template as unassociated.
    */
   @Override
    public String checkTemplateStatus(Long templateId) throws Exception
    {
        Long count=0L;
        Criteria crit=new Criteria(Column.getColumn("ELAIncidentWFDetails","IM_WF_TEMPLATE_ID"),templateId,0);
        count=DBUtil.getCount("ELAIncidentWFDetails", crit);
        if(!count.equals(0L)){
            return "ads.incident_workflow.workflow_assoc_alert_profile";
        }else{
            return null;
        }
           
    }

    /**
     * Adds the current range and the fixed list of choices (5, 10, 20, 25, 50, 75, 100) to the
     * response. RANGE comes from the EC_range system property and defaults to 10. A non-numeric
     * property value throws NumberFormatException to the caller.
     */
    @Override
    public void  addDelegationDetails(JSONObject responseJson, Long userId) throws Exception
    {
        responseJson.put("RANGE",Integer.parseInt(System.getProperty("EC_range", "10")));
        int[] ranges = {5, 10, 20, 25, 50, 75, 100};
        JSONArray rangeJson = new JSONArray();
        for (int i=0; i<ranges.length; i++) {
                rangeJson.put(ranges[i]);
        }
        responseJson.put("RANGES",rangeJson);
    }

    @Override
    public boolean isAdminUser(Long userId)
    {
        return TechnicianUtil.isAdministrator(userId);
    }

    /**
     * Dispatches export operations and always returns a response built by ResponseBuilder.
     * Status-code exceptions become the response status, and every other exception maps to status
     * 7427.
     */
    @Override
    public String exportAction(JSONObject details) {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            String operation = details.optString("operation", null);
            Long userId = details.getLong("USERID");
            // A missing operation leaves operation null, and switching on null throws
            // NullPointerException, which the generic catch turns into status 7427. An
            // unrecognised operation matches no case and returns a response with no added keys.
            switch (operation) {
                case "EXPORT":
                    // The user must be allowed to view the template before an export request is
                    // raised. Otherwise the thrown status code becomes the response status.
                    if (!IMUtil.isAllowedToViewTemplate(details.getLong("templateId"), details.getLong("USERID"))) {
                        throw BaseStatusCode.getBaseStatusCode(7426);
                    }
                    // These keys reshape the incoming details into the fields read by the export
                    // request: the display name doubles as the report content list, and the start
                    // and end dates are wrapped in a DATE object.
                    details.put("REPORT_CONTENT_LIST", details.optString("displayName", null));
                    details.put("JSREPORTUSERID", details.getLong("USERID"));
                    JSONObject date = new JSONObject();
                    date.put("startTime", details.getLong("startDate"));
                    date.put("endTime", details.getLong("endDate"));
                    details.put("DATE", date);
                    details.put("TABLE_ID", 39);
                    AlertUtil.raiseReportExportRequest(details, details.optString("format", null), details.optString("displayName", null));
                    break;
                case "SHOW_EXPORT_STATUS":
                    int limit = details.getInt("limit");
                    // Administrators are passed through so that the export-process lookup can
                    // decide whose entries are listed.
                    responseBuilder.addKeyPair("REPORT_STATUS", TableExportUtil.getCurrentExportProcesses(userId, limit, isAdminUser(userId)));
                    break;
                case "DOWNLOAD_FILE":
                    Long.valueOf(details.getLong("reportId"));
                    break;
                case "CLEAR_ENTRY":
                    // getBoolean throws when clearAll is absent, which ends in status 7427. When
                    // clearAll is true, every entry visible to the user is cleared. Otherwise only
                    // the entry named by reportId is cleared.
                    Boolean clearAll = details.getBoolean("clearAll");
                    if (clearAll) {
                        TableExportUtil.clearAllEntries(userId, isAdminUser(userId));
                    } else {
                        TableExportUtil.clearEntry(details.getLong("reportId"), userId, isAdminUser(userId));
                    }
                    break;
            }
        } catch (BaseStatusCode statusCode) {
            responseBuilder.setStatus(statusCode);
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        return responseBuilder.getResponse();
    }

    /**
     * Streams an exported report file to the browser. On an admin server the request is relayed to
     * the managed server. Locally, the report is looked up in the export history and its owner is
     * checked before the file is streamed.
     */
    @Override
    public void downloadFile(HttpServletRequest request, HttpServletResponse response) {
        try {
            // Boolean.parseBoolean returns false when the isAdminServer property is unset, so the
            // local branch is the default.
            Boolean isAdmin = Boolean.parseBoolean(System.getProperty("isAdminServer"));           
            if(isAdmin) {
                String param = request.getParameter("reportid");
                // The report ID is forwarded as a query parameter, and "attachment" makes the
                // relayed reply a download when the managed server marks it with REPORT_FILEPATH.
                requestRemoteMachines(request, response, "mTCall=downLoadFile&reportid=" + param, "attachment");
            } else {
                // A missing or non-numeric reportid throws NumberFormatException. The generic
                // catch below only logs it and writes nothing to the response.
                Long reportId = Long.valueOf(request.getParameter("reportid"));
                ExportStatusUpdater details = ExportHistory.getInstance().get(reportId);
                if (details == null) {
                    setResponseText(response, "text/plain", "no_data_found");
                } else {
                    // Non-administrators may download only reports whose recorded user ID equals
                    // their own. Anyone else gets the status message written as plain text.
                    if (!UserHandler.isAdmin() && details.getUserId() != AuthUtil.getUserCredential().getUserId().longValue()) {
                        throw BaseStatusCode.getBaseStatusCode(7426);
                    }
                    File file = new File(details.getFilePath());
                    // The download audit entry is committed only when the file exists on disk.
                    if (file.exists()) {
                        new ELATechnicianAuditEntry(
                        ELATechnicianAuditEntry.AuditModules.EXPORT,
                        ELATechnicianAuditEntry.AuditActions.DOWNLOAD,
                        "AUDIT_DOWNLOAD_EXPORT",
                        details.getFilePath(),
                        "ads.technician_audit.success.message"
                    ).commitEntry();
                    } else {
                        setResponseText(response, "text/plain", "file Not found");
                    }
                    if(file != null) {
                        handleServletResponse(file, "attachment", request, response);
                    }
                }
            }
        } catch (BaseStatusCode bse) {
                // The status-code message is sent to the client as plain text and is also logged.
                setResponseText(response, "text/plain", bse.getMessage());
                LOGGER.log(Level.SEVERE, "Exception in ELAIncidentWFHandler.downloadFile",bse.getMessage());
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception in ELAIncidentWFHandler.downloadFile",exp);
        }
    }

    /**
     * Relays a request to the managed server and copies its reply into this response. The reply is
     * streamed as bytes with download headers when a type is given and the remote side set
     * REPORT_FILEPATH, and copied as text otherwise. Errors are printed and swallowed, and the
     * return value is always null.
     */
    @Override
    public String requestRemoteMachines(HttpServletRequest request, HttpServletResponse response, String parameters, String type) throws JSONException {
        try {
            HTTPResponse rsp = connectRemoteServer(request, parameters);
            // connectRemoteServer returns null when the session has no managed server URL, and in
            // that case nothing is written.
            if (rsp != null) {
                // REPORT_FILEPATH is the header that setResponseHeaders adds on the serving side,
                // so its presence identifies a file reply. Only the file name taken from that path
                // is used here, to build the local download headers.
                if (type != null && rsp.getHeader("REPORT_FILEPATH") != null) {
                    File file = new File(rsp.getHeader("REPORT_FILEPATH"));
                    setResponseHeaders(file, request, response, type);
                    procesResponseBinaryContent(response, rsp);
                } else {
                    procesResponseContent(response, rsp);
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return null;
    }
    
    /**
     * Copies the remote reply as UTF-8 text, line by line, into the servlet writer. The reader is
     * closed in finally even when writing fails.
     */
    private void procesResponseContent(HttpServletResponse response, HTTPResponse rsp) throws UnsupportedEncodingException, IOException, ModuleException {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(rsp.getInputStream(), "UTF-8"));
            String line = null;
            PrintWriter writer = response.getWriter();
            while ((line = br.readLine()) != null) {
                writer.write(line);
            }
        } finally {
            if (br != null) {
                br.close();
            }
        }
    }

    /**
     * Copies the remote reply in 4 KB chunks into the servlet output stream. read returns the
     * number of bytes filled, so only that many bytes are written on each pass.
     */
    private void procesResponseBinaryContent(HttpServletResponse response, HTTPResponse rsp) throws UnsupportedEncodingException, IOException, ModuleException {
        ServletOutputStream stream = null;
        InputStream input = null;
        try {
            input = rsp.getInputStream();
            int intNextByte = -1;
            byte[] buffer = new byte[4096];
            stream = response.getOutputStream();
            while ((intNextByte = input.read(buffer)) != -1) {
                stream.write(buffer, 0, intNextByte);
            }
        } finally {
            closeOutputsTream(input, stream);
        }
    }
    
    /**
     * Each stream is closed in its own try, so a failure closing the output does not stop the
     * input from being closed. Null streams are skipped.
     */
    private void closeOutputsTream(InputStream input, OutputStream outPut) {
        if(outPut != null) {
            try {
                outPut.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if(input != null) {
            try {
                input.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds a GET to the managed server by appending the current request URI and the given query
     * string to the session's ManagedServerURL. The browser's Accept-Language is forwarded, and
     * en-us is used when the header is absent. The method returns null when no managed server URL
     * is stored in the session.
     */
    private HTTPResponse connectRemoteServer(HttpServletRequest request, String parameters) throws EnterpriseException, DistributedSystemException.ManagedServerNotReachableException, DistributedSystemException.UnknownManagedServerException {
        String localeSetInHeader = request.getHeader("Accept-Language");
        if (localeSetInHeader == null) {
            localeSetInHeader = "en-us";
        }
        String basicUrl = (String) request.getSession().getAttribute("ManagedServerURL");
        if (basicUrl == null) {
            return null;
        }
        // The query string is appended as it is, so callers must supply an already formed
        // parameter string such as "mTCall=downLoadFile&reportid=42".
        basicUrl = (basicUrl + request.getRequestURI()) + "?" + parameters;
        NVPair headerList = new NVPair("Accept-Language", localeSetInHeader);
        NVPair[] headers = {headerList};
        return HTTPUtil.getInstance().Get(null, basicUrl, null, headers);
    }
    
    /**
     * Sets the download headers and the content length, then streams the file. IOExceptions while
     * streaming are printed and not rethrown.
     */
    private void handleServletResponse(File file, String type, HttpServletRequest request, HttpServletResponse response) {
        setResponseHeaders(file, request, response, type);
        response.setContentLength((int) file.length());
        try {
            fillServletresponse(file, response);
        } catch (IOException exp) {
            exp.printStackTrace();
        }
    }

    /**
     * The file name is URL-encoded in Content-Disposition, so names with spaces or non-ASCII
     * characters survive. REPORT_FILEPATH carries the absolute path, which lets
     * requestRemoteMachines on an admin server recognise a file reply. application/octet-stream is
     * used when the servlet context knows no MIME type for the path.
     */
    private void setResponseHeaders(File file, HttpServletRequest request, HttpServletResponse response, String type) {
        try {
            response.setHeader("Content-Disposition", type + ";filename=" + URLEncoder.encode(file.getName(), "UTF-8"));
            ServletContext context = request.getSession().getServletContext();
            String mimeType = context.getMimeType(file.getAbsolutePath());
            response.setHeader("REPORT_FILEPATH", file.getAbsolutePath());
            if (mimeType == null) {
                response.setContentType("application/octet-stream");
            } else {
                response.setContentType(mimeType);
            }
        } catch(Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Copies the file to the response in 4 KB chunks, then closes both streams separately so that
     * one failed close does not skip the other.
     */
    private void fillServletresponse(File file, HttpServletResponse response) throws IOException {
        ServletOutputStream stream = null;
        FileInputStream inStream = null;
        try {
            stream = response.getOutputStream();
            inStream = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = inStream.read(buffer)) != -1) {
                stream.write(buffer, 0, bytesRead);
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes a single value as the whole response body with the given content type. The value must
     * be non-null, because toString is called on it.
     */
    private void setResponseText(HttpServletResponse response, String type, Object value) {
        response.setContentType(type);
        PrintWriter PW=null;
        try {
            PW = response.getWriter();
            PW.write(value.toString());
            PW.close();
        } catch (IOException exp) {
            exp.printStackTrace();
        }
        finally{
            if(PW!=null){
                PW.close();
            }
        }
    }
    
    

    /**
     * Wraps a workflow message in the mail cover template. In HTML format, the logo placeholder is
     * pointed at the configured logo and the image directory is recorded in mailProps. The plain
     * template has its angle brackets escaped and its newlines turned into <br/>. The message's
     * own newlines also become <br/> before it replaces %MAIL_CONTENT%. On any exception the bare
     * message is returned.
     */
    @Override
    public String getEmailBody(String message, JSONObject mailProps) {
        boolean isHTMLFormat = (AlertUtil.getAlertMailFormat().equalsIgnoreCase("html"));
        String mailBody = new String();
        try {
            if (isHTMLFormat) {
                mailBody = new NewHTMLTemplate("ELAMailCover.html", null, true).getContent();
                // Matcher.quoteReplacement keeps any $ or backslash in the logo path literal.
                // Without it, replaceAll would read them as group references.
                mailBody = mailBody.replaceAll("cid:product_logo", Matcher.quoteReplacement(AlertUtil.getAlertMailLogoPath()));
                // Both keys receive the same images path, and the mail sender reads them from
                // mailProps to attach inline images.
                mailProps.put("IMG_CONTENT", AlertUtil.IMAGES_PATH);
                mailProps.put("DIRECTORY_PATH", AlertUtil.IMAGES_PATH);
            } else {
                mailBody = new NewHTMLTemplate("ELAMailCoverPlain.txt", null, false).getContent();
                mailBody = mailBody.replaceAll("<", Matcher.quoteReplacement("&lt;")).replaceAll(">", Matcher.quoteReplacement("&gt;")).replaceAll("\n",Matcher.quoteReplacement("<br/>"));
            }
            message = message.replaceAll("\n", Matcher.quoteReplacement("<br/>"));
            // The message is quoted so that text such as "$5" is inserted literally and not
            // treated as a group reference.
            mailBody = mailBody.replaceAll("\\%MAIL_CONTENT\\%", Matcher.quoteReplacement(message));
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, "Exception occurred when getting email body :: " + ex.toString());
            mailBody = message;
        }
        return mailBody;
    }

    /**
     * Formats the epoch milliseconds in the calendar display format, using the time zone derived
     * from the session's clientTimeZoneID offset.
     */
    @Override
    public String formatDate(Long timeInMilli, HttpSession session) {
        String format = DateFormatUtil.getCalendarDisplayDateformat();
        TimeZone timeZone = com.adventnet.sa.server.util.CommonUtil.getTimezoneFromOffset((String) session.getAttribute("clientTimeZoneID"));
        return DateFormatUtil.getDisplayDateString(new Date(timeInMilli), timeZone, format);
    }

    /**
     * Rebuilds a string sent by the client as a JSON array whose first element is the byte count
     * and whose remaining elements are byte values. The bytes are decoded with the server's
     * configured URL encoding. Null or empty input is returned unchanged, and so is any value that
     * fails to parse or decode.
     */
    @Override
    public String decryptRequestString(String value) {
        if(value==null||value.isEmpty()){
            return value;
        }
        try {
            // first element is the byte count, the following elements are the bytes
            JSONArray sArray = new JSONArray(value);
            int byteCount = sArray.getInt(0);
            // The count must lie between 0 and the number of byte elements. For example,
            // "[2,10,20]" passes, while "[5,10,20]" throws here and the outer catch returns the
            // original string.
            if (byteCount < 0 || byteCount > sArray.length() - 1) {
                throw new IllegalArgumentException("Invalid byte count : " + byteCount);
            }
            byte[] barray = new byte[byteCount];
            // When the count is smaller than the number of elements, writing past the array end
            // throws inside this inner try, which only logs. The first byteCount bytes are then
            // still decoded.
            try {
                for (int itr = 0, index = 1; index < sArray.length(); index++, itr++) {
                    barray[itr] = (byte) sArray.getInt(index);
                }
            } catch (Exception exp) {
                LOGGER.log(Level.INFO, "Exception : " + exp.toString());
            }
            String encoding = ITSFServerDetailsBean.getInstance().getURLEncoding();
            return new String(barray, encoding);
        } catch (Exception exp) {
            LOGGER.log(Level.FINE, "Exception in requested field decryption : " + exp.getMessage());
            return value;
        }
    }

    /**
     * Resolves the logged-in user from the current credential and applies the same action mapping
     * as the user-ID overload.
     */
    @Override
    public boolean isAuthorised(String action, HttpServletRequest request) {
        Long userId = AuthUtil.getUserCredential().getUserId();
        return isAuthorised(action, userId);
    }
    
    /**
     * Maps workflow actions to access rights: GET_BLOCKS_FOR_EDIT needs either workflow or
     * alert-profile management, EXPORT needs the export right, and every other action needs
     * workflow management. If the access lookup fails, the error is printed and false is returned.
     */
    @Override
    public boolean isAuthorised(String action, Long userId) {
        try {
            UserAccessResource userAccessResource = UserAccessResource.getUserAccessResource(userId);
            switch(action){
                case "GET_BLOCKS_FOR_EDIT":
                    return userAccessResource.isValidAction("MANAGE_INCIDENT_WORKFLOW") || userAccessResource.isValidAction("MANAGE_ALERT_PROFILES");
                case "EXPORT":
                    return userAccessResource.isValidAction("EXPORT");
                default:
                    return userAccessResource.isValidAction("MANAGE_INCIDENT_WORKFLOW");
            }
        } catch (BaseStatusCode | DataAccessException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Reads CHANGE_TYPE from the ADSIMTemplateAudit row and passes it with the template name to
     * the int overload. A missing row or an unparsable value is logged at SEVERE and no audit call
     * is made.
     */
    @Override
    public void auditTemplateChange(DataObject dataObject, String templateName) {
        try {
            Row r = dataObject.getRow("ADSIMTemplateAudit");
            Integer changeType = Integer.parseInt(r.get("CHANGE_TYPE").toString());
            
            auditTemplateChange(changeType, templateName);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in auditTemplateChange : "+ex.getMessage());
        }
    }

    @Override
    public void auditTemplateChange(int changeType, String templateName) {
    } 
    
    @Override
    public void auditCredentialChange(int changeType, String templateName) {
    }

    /**
     * Supplies option lists for workflow input fields by name (case-insensitive): ALL_FIELDS,
     * SUPPORTED_FORMATS or DEPLOYMENT_POLICIES. The first two produce LABEL, VALUE and
     * IS_SELECTED=false entries, and deployment policies produce VALUE and LABEL only. Any other
     * name returns an empty array.
     */
    @Override
    public JSONArray getInputOptions(String name) throws Exception {
        JSONArray returnArr = new JSONArray();
        if(name.equalsIgnoreCase("ALL_FIELDS")){
            // The custom fields come back as an array of objects, each mapping a group key to an
            // array of fields. Every field is flattened into one list in iteration order, losing
            // the grouping.
            JSONObject response = AlertProfileDataRetriever.getCustomFields(false);
            JSONArray customFields = response.getJSONArray("customFields");
            for(int i=0;i<customFields.length();i++){
                JSONObject fields = (JSONObject) customFields.get(i);
                Iterator<String> keys = fields.keys();
                while (keys.hasNext()){
                    String key = keys.next();
                    JSONArray fieldArr = fields.getJSONArray(key);
                    for(int j=0;j<fieldArr.length();j++){
                        JSONObject field = (JSONObject) fieldArr.get(j);
                        
                        JSONObject temp = new JSONObject();
                        temp.put("LABEL",field.optString("title",null));
                        temp.put("VALUE",field.optString("value",null));
                        temp.put("IS_SELECTED",false);
                        returnArr.put(temp);
                    }
                }
            }
        } else if(name.equalsIgnoreCase("SUPPORTED_FORMATS")) {
            JSONArray supportedFormats = FileEncodingUtil.getAllSupportedFileEncodings();
            for(int i=0;i<supportedFormats.length();i++){
                JSONObject format = (JSONObject) supportedFormats.get(i);
                
                JSONObject temp = new JSONObject();
                temp.put("LABEL",format.optString("title",null));
                temp.put("VALUE",format.optString("key",null));
                temp.put("IS_SELECTED",false);
                returnArr.put(temp);
            }
        } else if (name.equalsIgnoreCase("DEPLOYMENT_POLICIES")) {
            // Each policy ID is turned into a string VALUE, with the policy name as LABEL. The
            // order follows the iteration order of the returned map.
            Map<Long, String> deploymentPolicies = UEMStoreUtil.getDeploymentPolicies();
            deploymentPolicies.forEach((key, value) -> {
                JSONObject deploymentPolicy = new JSONObject();
                deploymentPolicy.put("VALUE", key.toString());
                deploymentPolicy.put("LABEL", value);
                returnArr.put(deploymentPolicy);
            });
        }
        
        return returnArr;
    }

    /**
     * Only EMAIL and SMS have daily limits. Any other type is never limited, and a null type
     * throws NullPointerException from the switch.
     */
    @Override
    public boolean isDailyLimitExceeded(String notifType) {
        switch (notifType) {
            case "EMAIL":
                return NotifierUtil.getInstance().isDailyEmailLimitReached();
            case "SMS":
                return NotifierUtil.getInstance().isDailySmsLimitReached();
            default:
                return false;
        }
    }

    /**
     * Adds one to the sent counter of EMAIL or SMS. Other types change no counter.
     */
    @Override
    public void updateDailyCount(String notifType) {
        switch (notifType) {
            case "EMAIL":
                NotifierUtil.updateSentEmailCount(1);
                break;
            case "SMS":
                NotifierUtil.updateSentSmsCount(1);
                break;
        }
    }

    @Override
    public String getSeverityString(String severity, String hostType, String formatID) {
        return CommonSeverityConverter.convert(severity, hostType, formatID);
    }

    /**
     * Returns true as soon as any device of the given type lacks a stored credential, a user name
     * or a password, and logs that device's name. When the lookup for one device throws, that
     * device is skipped. With no devices, or with all of them complete, the result is false.
     */
    public boolean checkCredentials(String deviceType) {
        ArrayList<Long> hostIDs = ELADeviceUtil.getDevicehostIDs(deviceType);
        for(long hostID: hostIDs){
            DeviceProperties deviceProps = ELADeviceUtil.getDeviceProperties(hostID);
            HostCredential credential = null;
            try {
                credential = DeviceUtil.getExistingCredential(deviceProps.getDeviceName());
                if (credential == null || credential.getUserName() == null || credential.getPassword() == null) {
                    LOGGER.info("Credentials Not found for : " + deviceProps.getDeviceName());
                    return true;
                }
            } catch (DataAccessException | JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Loads the log document identified by logUUID and delegates to the Map overload. For example,
     * "logs_a###abc" reads document "abc" of type "logs" in index "logs_a". A logUUID without
     * "###" throws ArrayIndexOutOfBoundsException to the caller.
     */
    @Override
    public HashMap getInputDetails(JSONObject customInput, String logUUID, Long templateId, String inputName, Boolean isOnDemandExecution, Long profileId) {
        String[] inc = logUUID.split("###");
        String indexName = inc[0];
        String docId = inc[1];
        GetResponse getResponse = Node.getClient().prepareGet(indexName, "logs", docId).execute().actionGet();
        Map<String, Object> dataMap = getResponse.getSource();
        NotificationProfile notificationProfile = NotificationManager.getInstance().getNotificationProfile(profileId);
        return getInputDetails(customInput, dataMap, templateId, inputName, isOnDemandExecution, notificationProfile);
    }

    /**
     * Converts the raw custom input, a JSON object from data block ID to an array of {ID, VALUE}
     * or {ID, WEBHOOK_DETAILS} entries, into a map from block ID to a map of attribute name to
     * value. The result is then resolved against the log, with the correlation flag off. Any
     * exception is logged and an empty map is returned.
     */
    @Override
    public HashMap getInputDetails(JSONObject customInput, Map log, Long templateId, String inputName, Boolean isOnDemandExecution, NotificationProfile notificationProfile) {
        HashMap inputMap = new HashMap();
        HashMap resultMap = new HashMap();
        try {
            Iterator<String> keys = customInput.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray inputJsonArr = customInput.getJSONArray(key);
                HashMap tempMap = new HashMap();
                for (int i = 0; i < inputJsonArr.length(); i++) {
                    JSONObject tempJson = inputJsonArr.getJSONObject(i);
                    // Inline webhook details are stamped with status 0 and the current time as
                    // both created and modified time. They are kept as a JSONObject, which the
                    // next overload passes to WebhookTemplate for on-demand runs.
                    if(tempJson.has("WEBHOOK_DETAILS")) {
                        JSONObject webhookDetails = tempJson.getJSONObject("WEBHOOK_DETAILS");
                        webhookDetails.put("STATUS", 0);
                        webhookDetails.put("CREATED_ON", System.currentTimeMillis());
                        webhookDetails.put("LAST_MODIFIED", System.currentTimeMillis());
                        tempMap.put(IMUtil.getAttribName(tempJson.getLong("ID")), webhookDetails);
                    } else {
                        Object value = tempJson.get("VALUE");
                        // Plain JSON-object values are stored as strings, because the next step
                        // casts every non-webhook value to String.
                        if(value instanceof JSONObject) {
                            value = value.toString();
                        }
                        tempMap.put(IMUtil.getAttribName(tempJson.getLong("ID")), value);
                    }
                }
                inputMap.put(key, tempMap);
            }
            JSONObject logData = new JSONObject(log);
            // inputName is passed in the profile position, so %ALERTNAME% resolves to the input
            // name on this path.
            resultMap = getInputDetails(inputMap, logData, templateId, inputName, false, isOnDemandExecution, notificationProfile);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred in ELAIncidentWFHandler.getInputDetails : ", e);
        }
        return resultMap;
    }

    /**
     * Resolves every attribute of every data block against the log and returns a map from block ID
     * to the resolved attributes. Webhook attributes become serialized templates with macros
     * replaced in their URL, parameters and headers. matchedField also adds matchedFieldKey, and
     * destinationDevice also adds isAuthorised. When an exception occurs it is logged and the
     * blocks resolved so far are returned.
     */
    @Override
    public HashMap getInputDetails(HashMap inputMap, JSONObject log, Long templateId,
                                                      String profile, Boolean isCorrelationLog, Boolean isOnDemandExecution, NotificationProfile notificationProfile) {
        HashMap resultMap = new HashMap();
        try{
            Long createdBy = new IMDataTemplate(templateId).getCreatedBy();
            ArrayList<String> hostNameList = new ArrayList<String>();
            boolean isAdminUser = TechnicianUtil.isAdministrator(createdBy);
            // For a template created by a non-administrator, the host name, DNS name, full DNS
            // name and IP address of every host the creator can access are collected in lower
            // case. The destinationDevice check below compares against this list.
            if(!isAdminUser){
                 Map<String, Collection<?>> accessMap = LaUtil.getAccessMap(createdBy);
                 Set<Long> hostIdSet = (Set) accessMap.get("HOSTID");
                 Long hostId;
                 Iterator hostIt = hostIdSet.iterator();
                 while(hostIt.hasNext())
                 {
                   hostId =  (Long) hostIt.next();
                   HashMap hostProps = HostDBHandler.hostNameVsTypeMap.get(hostId);
                   hostNameList.add(hostProps.get("HOST_NAME").toString().toLowerCase());
                   hostNameList.add(hostProps.get("DNS_NAME").toString().toLowerCase());
                   hostNameList.add(hostProps.get("DNS_FULLNAME").toString().toLowerCase());
                   hostNameList.add(hostProps.get("HOST_IPADDRESS").toString().toLowerCase());
                 }
            } 
            
            String dBlockId;
            Iterator it = inputMap.keySet().iterator();
            while (it.hasNext()) {
                dBlockId = (String) it.next();
                HashMap dataBlockMap = (HashMap) inputMap.get(dBlockId);
                HashMap temp = new HashMap();
                Iterator attribIt = dataBlockMap.keySet().iterator();
                while (attribIt.hasNext()) {
                    String attribName = (String) attribIt.next();
                    // The webhookId attribute holds the template JSON for on-demand runs and a
                    // numeric ID string otherwise. A non-numeric ID string throws here and ends
                    // the whole resolution.
                    if(attribName.equalsIgnoreCase("webhookId")) {
                        WebhookTemplate template = null;
                        if(isOnDemandExecution){
                            template = new WebhookTemplate((JSONObject) dataBlockMap.get(attribName));
                        } else {
                            template = new WebhookTemplate(Long.parseLong(((String) dataBlockMap.get(attribName))));
                        }
                        // Plain logs use this class's %MACRO% replacement, while correlation logs
                        // use the correlation handler's field replacement. The same choice is
                        // applied to the URL, every parameter value and every header value.
                        if(!isCorrelationLog) {
                           template.setUrl(replaceMacros(template.getUrl(), log, profile, notificationProfile));
                           
                        } else {
                            template.setUrl(CorrelationNotificationHandler.getInstance().replaceFields(template.getUrl(), log, false));
                        }
                        JSONArray params = template.getParams();
                        for(int i=0;i<params.length();i++){
                            JSONObject param = (JSONObject)params.get(i);
                            if(!isCorrelationLog) {
                                param.put("VALUE",replaceMacros(param.optString("VALUE",null), log, profile, notificationProfile));
                            } else {
                                param.put("VALUE",CorrelationNotificationHandler.getInstance().replaceFields(param.optString("VALUE",null), log, false));
                            }
                        }
                        JSONArray headers = template.getHeaders();
                        for(Object obj:headers){
                            JSONObject header = (JSONObject)obj;
                            if(!isCorrelationLog) {
                                header.put("VALUE",replaceMacros(header.optString("VALUE",null), log, profile, notificationProfile));
                            } else {
                                header.put("VALUE",CorrelationNotificationHandler.getInstance().replaceFields(header.optString("VALUE",null), log, false));
                            }
                        }
                        // The header and parameter arrays were changed in place, and they are set
                        // back on the template before it is serialized into the result.
                        template.setHeaders(headers);
                        template.setParams(params);
                        temp.put(attribName, template.serializeToJson());
                    } else {
                        // On the correlation path, %ADMINEMAIL% or, failing that, %LOGFORWARD% is
                        // substituted first: the administrator's email, or the whole log as JSON
                        // text. Only one of the two is replaced in a value, and whatever remains
                        // goes through the correlation field replacer.
                        if (isCorrelationLog) {
                            String value = (String) dataBlockMap.get(attribName);
                            if (attribName.equalsIgnoreCase("matchedField")) {
                                String matchedFieldkey = GetMatchedFieldName(value, true);
                                temp.put("matchedFieldKey", matchedFieldkey);
                            }
                            if (value.contains("%ADMINEMAIL%")) {
                                try {
                                    Long userId = TechnicianUtil.getMickeyAdminID();
                                    JSONObject techJson = TechnicianUtil.getTechinicianDetailsJSON(userId);
                                    value = value.replace("%ADMINEMAIL%", techJson.optString("TECHNICIAN_EMAIL", null));
                                } catch (Exception ex) {
                                    LOGGER.info("Exception while replacing replacing ADMINEMAIL :: " + ex.getMessage());
                                }
                            } else if (value.contains("%LOGFORWARD%")) {
                                value = value.replace("%LOGFORWARD%", log.toString());
                            }

                            temp.put(attribName, CorrelationNotificationHandler.getInstance().replaceFields(value, log, false));
                        } else {
                            // For plain logs the stored value is resolved with replaceMacros, and
                            // matchedFieldKey is derived from the unresolved value. A null
                            // attribute value throws NullPointerException inside replaceMacros.
                            temp.put(attribName, replaceMacros((String) dataBlockMap.get(attribName), log, profile, notificationProfile));
                            if (attribName.equalsIgnoreCase("matchedField")) {
                                String value = (String) dataBlockMap.get(attribName);
                                String matchedFieldkey = GetMatchedFieldName(value, false);
                                temp.put("matchedFieldKey", matchedFieldkey);
                            }
                        }
                        // isAuthorised is true for administrator-created templates, or when the
                        // resolved device name, compared in lower case, is one of the creator's
                        // accessible host names. Otherwise it is false.
                        if (attribName.equalsIgnoreCase("destinationDevice")) {
                            if (!isAdminUser && !hostNameList.contains(temp.get(attribName).toString().toLowerCase())) {
                                temp.put("isAuthorised", false);
                            } else {
                                temp.put("isAuthorised", true);
                            }
                        }
                    }
                }
                resultMap.put(dBlockId, temp);
            }
            LOGGER.log(Level.FINE, "inputs {0}", inputMap);
            LOGGER.log(Level.FINE, "Log {0}", log);
            LOGGER.log(Level.FINE, "inputs after macros replace {0}", resultMap);
        }catch(Exception e)
        {
            LOGGER.log(Level.INFO, "Exception occurred in ELAIncidentWFHandler.getInputDetails : ", e);
        }
        return resultMap;
    }

    /**
     * Strips the surrounding % signs from a matched-field macro and, for correlation logs, also
     * drops everything up to the first underscore. For example, "%SRC_HOST%" gives "SRC_HOST" for
     * a plain log and "HOST" for a correlation log. Null gives "", while a non-null empty string
     * throws StringIndexOutOfBoundsException from charAt.
     */
    private static String GetMatchedFieldName(String matchedFieldName, boolean isCorrelationLog) {
        if (matchedFieldName != null) {
            String resultMatchedFieldname = matchedFieldName;
            if ((resultMatchedFieldname.charAt(0) == '%') && (resultMatchedFieldname.charAt(resultMatchedFieldname.length() - 1) == '%')) {
                resultMatchedFieldname = resultMatchedFieldname.substring(1, resultMatchedFieldname.length() - 1);
            }

            if (isCorrelationLog && resultMatchedFieldname.indexOf("_") != -1) {
                resultMatchedFieldname = resultMatchedFieldname.substring(resultMatchedFieldname.indexOf("_") + 1);
            }

            return resultMatchedFieldname;
        } else {
            return "";
        }
    }
    
    
    /**
     * Replaces every %NAME% token in value with a value from the log, the profile name or the
     * notification criticality. NAME is upper-cased before lookup, so %hostname% and %HOSTNAME%
     * behave alike. A null or empty replacement, or any exception while computing it, becomes "-".
     * For example, "Alert %ALERTNAME% on %HOSTNAME%" with profile "P1" and HOSTNAME "srv1" gives
     * "Alert P1 on srv1".
     */
    private String replaceMacros(String value, JSONObject log,String profile, NotificationProfile notificationProfile) {
        // %ADMINEMAIL% is replaced before the token scan. If the lookup fails, the token is left
        // in place and the scan then resolves it through the default case.
        if(value.contains("%ADMINEMAIL%")){
            try{
                Long userId = TechnicianUtil.getMickeyAdminID();
                JSONObject techJson = TechnicianUtil.getTechinicianDetailsJSON(userId);
                value = value.replace("%ADMINEMAIL%", techJson.optString("TECHNICIAN_EMAIL", null));
            } catch(Exception ex) {
                LOGGER.info("Exception while replacing ADMINEMAIL :: "+ex.getMessage());
            }
        }
        Matcher m = findPattern.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String toBeReplaced = m.group(1) != null ? m.group(1).toUpperCase() : null;
            Object replacement = null;
            try {
            // Unlisted names fall to the default case and are read from the log under the
            // upper-cased name. JSONObject.get throws for an absent key, so a missing field is
            // caught and rendered as "-".
            switch (toBeReplaced) {
                case "SOURCE":
                    replacement = log.get("SOURCE");
                    break;
                case "ALERTNAME":
                    replacement = profile != null ? profile : "-";
                    break;
                case "TIME":
                    // The log stores its timestamp under the mixed-case key "Time", not under
                    // "TIME".
                    replacement = log.get("Time");
                    break;
                case "EVENTID":
                    replacement = log.get("EVENTID");
                    // An empty or missing event ID becomes "N/A" instead of the generic "-".
                    if(replacement==null || replacement.toString().isEmpty()) {
                        replacement = "N/A";
                    }
                    break;
                case "HOSTNAME":
                    replacement = log.get("HOSTNAME");
                    break;
                // USERHOMEDIR and SERVER_HOME are written back as the same token, so they survive
                // this pass unchanged in the output.
                case "USERHOMEDIR":
                    replacement="%USERHOMEDIR%";
                    break;
                case "SERVER_HOME":
                    replacement = "%SERVER_HOME%";
                    break;
                case "SERVICENAME":
                    replacement = log.get("SERVICENAME");
                    // The service name is taken from SERVICENAME, or from SERVICE_NAME when the
                    // first is empty.
                    if(replacement == null || replacement.toString().isEmpty()){
                        replacement = log.get("SERVICE_NAME");
                    }
                    break;
                case "LOGFORWARD":
                    // LOGFORWARD inserts the whole log, rendered through toString as JSON text.
                    replacement = log;
                    break;
                case "LOGTYPE":
                    // LOGTYPE is "FIM" when a FIM key exists, and otherwise the HOSTTYPE value.
                    // Because get throws for an absent key, a log without FIM or HOSTTYPE ends in
                    // the catch and yields "-".
                    if(log.has("FIM")){
                        replacement = "FIM";
                    } else if(log.get("HOSTTYPE") != null){
                        replacement = log.get("HOSTTYPE").toString();
                    } else if(log.get("FORMATID") != null){
                        replacement = LogFormatHandlerImpl.getInstance().getFormatNameForId((Long) log.get("FORMATID"));
                    }
                    break;
                case "SEVERITY":
                    replacement = CommonSeverityConverter.convert(log);
                    break;
                case "CRITICALITY":
                case "ALERT_SEVERITY":
                    // CRITICALITY and ALERT_SEVERITY both come from the notification profile's
                    // criticality, and give "-" when there is no profile.
                    replacement = notificationProfile != null ? AlertEditAndUpdateHandler.resolveSeverity(notificationProfile.getCriticality()) : "-";
                    break;
                default:
                    replacement = log.get(toBeReplaced);
            }
            } catch(Exception e) {
                replacement = "-";
                LOGGER.info("Replacing macros "+toBeReplaced+ " with '-' in WF");
            }
            // appendReplacement copies the text before the match plus the replacement into sb, and
            // appendTail after the loop adds the rest. quoteReplacement keeps $ and backslashes in
            // the log data literal.
            if (replacement != null && !replacement.toString().isEmpty()) {
                m.appendReplacement(sb, Matcher.quoteReplacement(replacement.toString()));
            } else {
                m.appendReplacement(sb, "-");
            }
        }
        m.appendTail(sb);
        String replacedContent = sb.toString();
        return replacedContent;
    }
    
    /**
     * Records a triggered run on the log document. The document's current EXECUTION_ID value is
     * read, the new ID is appended, the list is written back as a JSON-array string with a partial
     * update, the on-demand execution count for the template and module is incremented, and an
     * audit entry is committed. Any exception is logged at INFO, and steps after the failing one
     * are skipped.
     */
    @Override
    public void updateExecutionStatus(String logUUID,Long executionId, String templateName, String inputName) {
        try {
            String index = logUUID.split("###")[0];
            String docId = logUUID.split("###")[1];
            XContentBuilder builder = XContentFactory.jsonBuilder();
            GetResponse getResponse = Node.getClient().prepareGet(index, "logs", docId).execute().actionGet();
            Map log = getResponse.getSource();
            JSONArray executionIdList = new JSONArray();
            // A document without EXECUTION_ID starts from an empty list. An existing value may be
            // a JSON-array string or a single number, and both are normalised. For example, an
            // existing "[5]" with new ID 9 is stored as "[5,9]".
            if(log.containsKey("EXECUTION_ID")) {
                Object logExecutionId = log.get("EXECUTION_ID");
                executionIdList = getExecutionIdList(logExecutionId);
            }
            
            // JSONArray.put returns the same array, so the appended list is serialized directly
            // into the field value.
            builder.startObject()
                .field("EXECUTION_ID", executionIdList.put(executionId).toString())
            .endObject();
            Node.getClient().prepareUpdate(index, "logs", docId).setDoc(builder).get();
            // The module name shown in the tracker count and the audit message is derived from the
            // index prefix.
            String moduleName = getModule(index);
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("TEMPLATE_NAME", templateName);
            data.put("MODULE_NAME", moduleName);
            METrackerUtil.getInstance().updateCount(data, "METrackerOnDemandWorkflow", "EXECUTION_COUNT");
            new ELATechnicianAuditEntry(
                ELATechnicianAuditEntry.AuditModules.WORKFLOW,
                ELATechnicianAuditEntry.AuditActions.TRIGGER,
                "AUDIT_WORKFLOW_TRIGGER",
                MessageFormat.format(I18N.getInstance().getBundle().getString("audit_message_workflow_triggered"), templateName, moduleName, inputName),
                "ads.technician_audit.success.message"
            ).commitEntry();
           
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in constructing JSON object for update in updateExecutionStatus : ", e);
        }
    }
    
    /**
     * Maps an index name to a module by its prefix up to and including the first underscore. For
     * example, "alerts_x" gives "Alert" and "corr_x" gives "Correlation". Any other prefix, or a
     * name with no underscore (the substring is then empty), gives "Log".
     */
    public String getModule(String index) {
       String moduleName;
       switch (index.substring(0, index.indexOf("_")+1)) {
            case ("logs_"):    moduleName = "Log";
                                    break;
            case("alerts_"):  moduleName = "Alert";
                                    break;
            case("incident_"): moduleName = "Incident";
                                    break;
            case("corr_"):     moduleName = "Correlation";
                                    break;
            default:                moduleName = "Log";
                                    break;
        }
       return moduleName;
    }

    @Override
    public Boolean updateWorkflowDetailsInProfile(JSONObject request, Long userId) throws Exception {
        // The administrator flag is computed here and passed along, so the profile handler can
        // decide what this user may change.
        return (new AlertProfileActionHandler()).updateWorkflowDetails(request, userId, isAdminUser(userId));
    }

    /**
     * Returns the workflow configured on the alert profile. When a template ID is present, its
     * name is added for display.
     */
    @Override
    public JSONObject getConfiguredWorkFlow(Long profileId, Long userId) throws Exception {
        JSONObject result = null;
        result = AlertProfileDataRetriever.getConfiguredWFTemplateId(profileId, userId, isAdminUser(userId));
        if(result.has("TEMPLATE_ID")){
            result.put("TEMPLATE_NAME", IMUtil.getTemplateName(userId, result.getLong("TEMPLATE_ID")));
        }
        return result;
    }

    @Override
    public JSONObject getProductCustomQueries(String searchText) {
        return null;
    }

    @Override
    public void setProductCustomData(JSONObject jsonObj, DataObject dataObj, Long executionId) {}

    /**
     * Resolves the status of each execution ID in one call, with messages taken from the bundle
     * for the given locale.
     */
    public Hashtable<Long, JSONObject> getWorkFlowStatus(JSONArray executionIdList, Locale locale) throws Exception {
        return IMUtil.getExecutionStatus(executionIdList, I18N.getInstance().getBundle(locale));
    }

    /**
     * Reports the status of only the most recent execution, and attaches the full ID list under
     * EXECUTION_ID. For "[3,7]", the status is that of 7 and EXECUTION_ID is [3,7].
     */
    @Override
    public JSONObject getWorkFlowStatus(Object executionId, Locale locale) throws Exception {
        JSONObject executionStatus = null;
        executionStatus = IMUtil.getExecutionStatus(getLastExecutionId(executionId), I18N.getInstance().getBundle(locale));
        executionStatus.put("EXECUTION_ID", getExecutionIdList(executionId));
        return executionStatus;
    }

    /**
     * Takes the last ID in the normalised list, which is the most recently appended one in
     * updateExecutionStatus, or the default execution ID when the list is empty.
     */
    public Long getLastExecutionId(Object executionId) throws Exception {
        JSONArray executionIdList = getExecutionIdList(executionId);
        return executionIdList.length() > 0 ? executionIdList.getLong(executionIdList.length() - 1) : IMWorkflowConstants.DEFAULT_EXECUTION_ID;
    }
    
    /**
     * Normalises a stored EXECUTION_ID value to a JSONArray. Null is treated as the default
     * execution ID. A String is parsed as a JSON array, and if that fails it is parsed as a single
     * number, so both "[3,7]" and "7" are accepted. Long and Integer values give a one-element
     * array, and any other type gives an empty array.
     */
    public JSONArray getExecutionIdList(Object executionId) throws Exception {
        if(executionId == null) {
            executionId = IMWorkflowConstants.DEFAULT_EXECUTION_ID;
        }
        JSONArray executionIdList = new JSONArray();
        if(executionId instanceof String) {
            try {
                executionIdList = new JSONArray((String)executionId);
            } catch (JSONException e) {
                // A string that is neither a JSON array nor a number throws NumberFormatException
                // here, and it propagates to the caller.
                executionIdList.put(Long.valueOf((String) executionId));
            }
        } else if(executionId instanceof Long) {
            executionIdList.put(executionId);
        } else if(executionId instanceof Integer) {
            executionIdList.put(Long.valueOf((Integer) executionId));
        }
        return executionIdList;
    }

    /**
     * Administrators may view every template. Other users need the "view" right on the template.
     */
    @Override
    public boolean isAllowedToViewTemplate(Long templateId, Long userId) {
        if(isAdminUser(userId)) {
            return true;
        }
        return IMUtil.isAllowedToEditTemplate(templateId, userId, "view");
    }

    /**
     * Returns display details for the integration of a block category from its first matching row.
     * The about and help links are stored as resource-bundle keys and resolved through
     * ProductBundle. The result is null when no row matches or when the query fails.
     */
    @Override
    public JSONObject getIntegrationDetails(Long categoryId) {
        JSONObject integrationDetials = null;
        try {
            ProductBundle rb = ProductBundle.getInstance();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ELAIMIntegrationDetails"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("ELAIMIntegrationDetails", "BLOCK_CATEG_ID"), categoryId, 0));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Row row = dataObj.getFirstRow("ELAIMIntegrationDetails");
            if(row != null) {
                integrationDetials = new JSONObject();
                integrationDetials.put("productName", row.get("PRODUCT_NAME"));
                integrationDetials.put("displayName", row.get("DISPLAY_NAME"));
                integrationDetials.put("productImg", row.get("PRODUCT_IMG"));
                integrationDetials.put("productDesc", row.get("DESCRIPTION"));
                integrationDetials.put("aboutLink", rb.getString((String) row.get("ABOUT_LINK")));
                integrationDetials.put("helpLink", rb.getString((String) row.get("HELP_LINK")));
                integrationDetials.put("IS_INTEGRATED", row.get("IS_INTEGRATED"));
                integrationDetials.put("INTEGRATION_ROUTE", row.get("INTEGRATION_ROUTE"));
            }
        } catch (DataAccessException ex) {
           LOGGER.log(Level.INFO,ex.getMessage(),ex);
        }
        return integrationDetials;
    }

    /**
     * Sets IS_INTEGRATED on every integration row of the category. A failed update is logged at
     * INFO and not reported to the caller.
     */
    @Override
    public void updateIntegrationDetails(Long categoryId, boolean isIntegrated) {
        try {
            UpdateQuery updateIntegration = new UpdateQueryImpl("ELAIMIntegrationDetails");
            Criteria criteria = new Criteria(Column.getColumn("ELAIMIntegrationDetails", "BLOCK_CATEG_ID"), categoryId, 0);
            updateIntegration.setCriteria(criteria);
            updateIntegration.setUpdateColumn("IS_INTEGRATED", isIntegrated);
            CommonUtil.getPersistence().update(updateIntegration);
        } catch (DataAccessException ex) {
            LOGGER.log(Level.INFO,ex.getMessage(),ex);
        }
    }

    @Override
    public Object implementProductCustomExecutionLogic(String logic, Object objectParam) {
        return null;
    }
    
}
