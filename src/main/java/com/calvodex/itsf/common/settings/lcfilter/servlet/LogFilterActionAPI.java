/*
 * Serves the log collection filter API actions: save, enable, disable, delete, update and export
 * of filter profiles. Each action wraps the servlet request and response in a
 * ClientRequestHandler, parses the JSON string in the request parameter and refuses with status
 * 7426 when the LOG_COLLECTION_FILTER feature is restricted. It then either passes the work to
 * LogFilterManager or, for export, builds an XML file from the database. Finally it writes the
 * response builder's output, resolved for the caller's locale. The class holds only static fields,
 * and one shared instance is handed out by getInstance.
 */
package com.calvodex.itsf.common.settings.lcfilter.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.itsf.common.delegation.DelegationUtil;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.lcfilter.constants.LogFilterConstants;
import com.calvodex.itsf.common.settings.lcfilter.util.LogFilterCriteriaUtils;
import com.calvodex.itsf.common.settings.lcfilter.util.LogFilterManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class will execute particular for the API request depend upon the request type.
 */
public class LogFilterActionAPI {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(LogFilterActionAPI.class.getName());

    /**
     * Volatile so a thread reading it outside the lock in getInstance sees a fully constructed
     * object.
     */
    private volatile static LogFilterActionAPI instance = null;

    /**
     * Double-checked locking: the first check skips the lock once the instance exists, and the
     * second, inside the lock, stops two threads that both saw null from creating two instances.
     */
    public static LogFilterActionAPI getInstance() {
        if (instance == null) {
            synchronized (LogFilterActionAPI.class) {
                if (instance == null) {
                    instance = new LogFilterActionAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Creates a filter profile. A LogFilterManager status of 0 becomes the created message, and
     * any other number is turned into its BaseStatusCode. BaseStatusCode exceptions become the
     * response status, while any other exception is only logged, so the response is still written
     * with the builder as it stood.
     */
    public String SaveFilterProfile(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        try {
            String requestString = requestHandler.getRequestParameter("request");
            JSONObject requestJSONObject = new JSONObject(requestString);

            // Checked after parsing, so a malformed request string reaches the generic catch
            // before the feature restriction is looked at.
            if(ImplProvider.getFilterImpl().isFeatureRestricted("LOG_COLLECTION_FILTER")){
                throw BaseStatusCode.getBaseStatusCode(7426);
            }

            JSONObject reqObj = requestJSONObject.getJSONObject("FILTER_DETAILS");
            LOGGER.log(Level.INFO, "Filter profile details : {0}", requestJSONObject.getJSONObject("FILTER_DETAILS").toString());
            // optJSONArray yields null when the key is absent or not an array, and that null goes
            // to the delegation checks unchanged.
            JSONArray deviceArray = reqObj.optJSONArray("dbFilterDevices");
            JSONArray deviceGroup = reqObj.optJSONArray("dbFilterDeviceGroups");
            // Both the devices and the device groups must pass; the || stops at the first failure,
            // so groups are not checked when devices fail.
            if (!DelegationUtil.isDeviceDelegated(requestHandler, deviceArray) || !DelegationUtil.isGroupDelegated(requestHandler, deviceGroup)) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            // The creating user's ID is passed alongside the whole request, not just
            // FILTER_DETAILS.
            int status = LogFilterManager.saveDBFilterConfiguration(requestJSONObject, requestHandler.getUserID());
            if (status == 0) {
                responseBuilder.setCustomStatusMsg("itsf.statuscode.logcollectionfilter.successfully.created.filter");
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
            }
        } catch (BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while saving filter ", e);
        }

        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Same shape as SaveFilterProfile, without the delegation check. The manager gets only the
     * request JSON and is the same call DisableFilterProfile makes; the two methods differ here
     * only in the success message key.
     */
    public String EnableFilterProfile(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        try {
            String requestString = requestHandler.getRequestParameter("request");
            JSONObject requestJSONObject = new JSONObject(requestString);

            if(ImplProvider.getFilterImpl().isFeatureRestricted("LOG_COLLECTION_FILTER")){
                throw BaseStatusCode.getBaseStatusCode(7426);
            }

            int status = LogFilterManager.enableDisableFilters(requestJSONObject);
            if (status == 0) {
                responseBuilder.setCustomStatusMsg("itsf.statuscode.logcollectionfilter.successfully.enabled.filter");
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
            }
        } catch (BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while enabling filter ", e);
        }

        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Mirrors EnableFilterProfile; only the success message key differs.
     */
    public String DisableFilterProfile(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        try {
            String requestString = requestHandler.getRequestParameter("request");
            JSONObject requestJSONObject = new JSONObject(requestString);

            if(ImplProvider.getFilterImpl().isFeatureRestricted("LOG_COLLECTION_FILTER")){
                throw BaseStatusCode.getBaseStatusCode(7426);
            }

            int status = LogFilterManager.enableDisableFilters(requestJSONObject);
            if (status == 0) {
                responseBuilder.setCustomStatusMsg("itsf.statuscode.logcollectionfilter.successfully.disabled.filter");
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
            }
        } catch (BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while disabling filter ", e);
        }

        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Deleting demands full data access for the caller instead of checking the listed devices and
     * groups, and hands the request JSON to the manager for deleting several profiles.
     */
    public String DeleteFilterProfile(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        try {
            String requestString = requestHandler.getRequestParameter("request");
            JSONObject requestJSONObject = new JSONObject(requestString);

            if(ImplProvider.getFilterImpl().isFeatureRestricted("LOG_COLLECTION_FILTER")){
                throw BaseStatusCode.getBaseStatusCode(7426);
            }

            if(!DelegationUtil.checkItHasFullDataAccess(requestHandler)){
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            int status = LogFilterManager.deleteMultipleDBFilterProfiles(requestJSONObject);
            if (status == 0) {
                responseBuilder.setCustomStatusMsg("itsf.statuscode.logcollectionfilter.successfully.deleted.filter");
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
            }
        } catch (BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while deleting filter profile ", e);
        }

        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Unlike the other actions there is no try block: parse errors, the 7426 refusals and manager
     * exceptions all propagate to the caller instead of being written as a response. A status of 0
     * gives the updated message, and other values map to their BaseStatusCode.
     */
    public String UpdateFilterProfile(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String requestString = requestHandler.getRequestParameter("request");
        JSONObject requestJSONObject = new JSONObject(requestString);

        if(ImplProvider.getFilterImpl().isFeatureRestricted("LOG_COLLECTION_FILTER")){
                throw BaseStatusCode.getBaseStatusCode(7426);
        }
        
        ResponseBuilder responseBuilder = new ResponseBuilder();


        // Read before the delegation check and passed to the update as a primitive long.
        long technicianId = requestHandler.getUserID();
        JSONObject reqObj = requestJSONObject.getJSONObject("FILTER_DETAILS");
        JSONArray deviceArray = reqObj.optJSONArray("dbFilterDevices");
        JSONArray deviceGroup = reqObj.optJSONArray("dbFilterDeviceGroups");
         if (!DelegationUtil.isDeviceDelegated(requestHandler, deviceArray) || !DelegationUtil.isGroupDelegated(requestHandler, deviceGroup)) {
                throw BaseStatusCode.getBaseStatusCode(7426);
         }
        int status = LogFilterManager.updateDBFilterProfile(requestJSONObject, technicianId);

        if (status == 0) {
            responseBuilder.setCustomStatusMsg("itsf.statuscode.logcollectionfilter.successfully.updated.filter");
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
        }

        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Streams the chosen profiles as an XML attachment. The profile ID list is read outside the
     * try, so a missing dbFilterIDs key propagates as a JSON exception; failures inside the try
     * are logged and rethrown as BaseStatusCode 0xffff with a fixed message.
     */
    public String ExportFilterProfile(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String requestString = requestHandler.getRequestParameter("request");
        JSONObject requestJSONObject = new JSONObject(requestString);

        if (ImplProvider.getFilterImpl().isFeatureRestricted("LOG_COLLECTION_FILTER")) {
            throw BaseStatusCode.getBaseStatusCode(7426);
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // Name suffix made of the current milliseconds plus a random number from 0 to 999, giving
        // for example Filter_<millis>_42.xml.
        String garb = System.currentTimeMillis() + "_" + new SecureRandom().nextInt(1000);
        String exportFileName = "Filter_" + garb + ".xml";
        // The header is added before any body bytes are written, since headers cannot change once
        // the output is committed.
        response.addHeader("Content-Disposition", "attachment; filename=" + exportFileName);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        JSONArray filterProfiles = requestJSONObject.getJSONArray("dbFilterIDs");

        InputStream inputStream = null;

        try {
            ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(requestHandler.getLocale());

            // Copied into a Long[] so the whole list goes into one criteria; getLong throws if an
            // entry is not numeric.
            Long[] profileArr = new Long[filterProfiles.length()];
            for (int i = 0; i < filterProfiles.length(); i++) {
                profileArr[i] = filterProfiles.getLong(i);
            }

            DocumentBuilder docBuilder = ImplProvider.getFilterImpl().getDocumentBuilder();
            Document xmlDoc = docBuilder.newDocument();

            Element rootFilterElement = xmlDoc.createElement(LogFilterConstants.ROOT_NODE);
            rootFilterElement.setAttribute(LogFilterConstants.VERSION_ATTRIBUTE, "1");
            xmlDoc.appendChild(rootFilterElement);
            Element filterElement = null;

            // One query fetches every requested filter row together with its log type group row,
            // joined on LOGTYPE_GROUP_ID = ID; the loop below then picks rows out of the fetched
            // DataObject.
            SelectQuery query = new SelectQueryImpl(Table.getTable("ITSLCFilterLogFilter"));
            query.addSelectColumn(Column.getColumn("ITSLCFilterLogFilter", "*"));
            query.addSelectColumn(Column.getColumn("ITSLCFilterLogTypeGroups", "*"));
            query.addJoin(new Join("ITSLCFilterLogFilter", "ITSLCFilterLogTypeGroups", new String[]{"LOGTYPE_GROUP_ID"}, new String[]{"ID"}, 2));
            query.setCriteria(new Criteria(new Column("ITSLCFilterLogFilter", "ID"), profileArr, 8));

            DataObject filterDO = DBHandler.getPersistenceObject().get(query);

            // Iterates in request order, so Filter elements appear in the XML in the order of
            // dbFilterIDs.
            for (int i = 0; i < profileArr.length; i++) {

                Row filterRow = filterDO.getRow("ITSLCFilterLogFilter", new Criteria(new Column("ITSLCFilterLogFilter", "ID"), profileArr[i], 0));

                filterElement = xmlDoc.createElement(LogFilterConstants.FILTER_ELEMENT);

                String filterName = (String) filterRow.get("NAME");
                // For predefined filters the stored NAME is a resource bundle key, translated with
                // the caller's locale before export.
                if ((Boolean) filterRow.get("IS_PREDEFINED")) {
                    filterName = resourceBundle.getString(filterName);

                }
                filterElement.setAttribute(LogFilterConstants.NAME_ATTRIBUTE, filterName);
                // STATUS is stored as an Integer and written as its decimal text.
                filterElement.setAttribute(LogFilterConstants.ENABLESTATUS_ATTRIBUTE, Integer.toString((Integer) filterRow.get("STATUS")));
                rootFilterElement.appendChild(filterElement);

                Element dbFilterLogTypeElement = xmlDoc.createElement(LogFilterConstants.LOGTYPEGROUP_ELEMENT);
                // The group row is found by the filter's LOGTYPE_GROUP_ID inside the fetched
                // DataObject; its NAME is both written to the XML and passed to the criteria
                // formatter.
                Criteria criteria = new Criteria(new Column("ITSLCFilterLogTypeGroups", "ID"), filterRow.get("LOGTYPE_GROUP_ID"), 0);
                String dbFilterLogTypeGroup = (String) filterDO.getRow("ITSLCFilterLogTypeGroups", criteria).get("NAME");
                dbFilterLogTypeElement.appendChild(xmlDoc.createTextNode(dbFilterLogTypeGroup));
                filterElement.appendChild(dbFilterLogTypeElement);

                Element dbFilterCriteriaElement = xmlDoc.createElement(LogFilterConstants.CRITERIA_ELEMENT);
                dbFilterCriteriaElement.setAttribute(LogFilterConstants.CRITERIATYPE_ATTRIBUTE, (String) filterRow.get("TYPE"));

                // The CRITERIA column holds JSON text. The formatter's return value is not used;
                // filterCriteria itself is serialized right after the call.
                JSONObject filterCriteria = new JSONObject((String) filterRow.get("CRITERIA"));
                LogFilterCriteriaUtils.formatFilterCriteria(filterCriteria, false, dbFilterLogTypeGroup);
                dbFilterCriteriaElement.appendChild(xmlDoc.createTextNode(filterCriteria.toString()));
                filterElement.appendChild(dbFilterCriteriaElement);

                // No real device assignments are exported: DeviceGroups and Devices carry
                // placeholder texts under a comment asking for names.
                Comment deviceAndGroupComment = xmlDoc.createComment("Enter Device Names or Device Group Names here");
                filterElement.appendChild(deviceAndGroupComment);

                Element deviceGroupsElement = xmlDoc.createElement(LogFilterConstants.DEVICE_GROUPS_ELEMENT);
                deviceGroupsElement.appendChild(xmlDoc.createTextNode(LogFilterConstants.DEVICE_GROUPS_TEXT));
                filterElement.appendChild(deviceGroupsElement);

                Element devicesElement = xmlDoc.createElement(LogFilterConstants.DEVICES_ELEMENT);
                devicesElement.appendChild(xmlDoc.createTextNode(LogFilterConstants.DEVICES_TEXT));
                filterElement.appendChild(devicesElement);
            }

            // Serializes the DOM with indentation into the in-memory buffer before anything is
            // sent.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StreamResult result = new StreamResult(outputStream);
            DOMSource source = new DOMSource(xmlDoc);
            transformer.transform(source, result);

            // The buffer is copied to the response in 32 KiB chunks (1024 * 32 = 32768 bytes)
            // until read returns no more data; closing the try-with-resources also closes the
            // response output stream.
            inputStream = new ByteArrayInputStream(outputStream.toByteArray());
            response.setContentType("application/xml");
            try (BufferedInputStream bin = new BufferedInputStream(inputStream); BufferedOutputStream bout = new BufferedOutputStream(response.getOutputStream())) {
                byte buff[] = new byte[1024 * 32];
                int len;
                while ((len = bin.read(buff)) > 0) {
                    bout.write(buff, 0, len);
                }
            }
            responseBuilder.setCustomStatusMsg("itsf.statuscode.logcollectionfilter.successfully.imported.filter");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while filling response for profile export ", ex);
            // Any failure from building, serializing or streaming is logged and replaced by this
            // BaseStatusCode, so the original exception reaches the caller only through the log.
            throw BaseStatusCode.getBaseStatusCode(0xffff, "Error while exporting profile");
        } finally {
            // Closing the byte-array streams releases nothing, since close has no effect on
            // ByteArrayInputStream and ByteArrayOutputStream.
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

}
