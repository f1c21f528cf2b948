/*
 * Static helpers for a distributed deployment in which an admin server tracks managed servers
 * (collectors, keyed by CID) and each managed server sends its changes back. AdminServerUtil works
 * on the admin side: it reads and writes collector rows and their data-collection status, logs on
 * to collectors over HTTP, applies licences, compares build numbers, starts upgrades and packs the
 * keystore. ManagedServerUtil works on the collector side: it registers with the admin server,
 * queues delete/update queries and discovery changes, streams them out and returns the last row
 * ID, which the clear methods then take as their bound. It also shifts IDs by the collector's
 * start ID and fetches the keystore archive. Start IDs are positive multiples of 1,000,000,000,
 * and a collector's IDs run from startID+1 to startID+999,999,999.
 */
package com.calvodex.ela.server.distributed;

import HTTPClient.Cookie;
import HTTPClient.CookieModule;
import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.tools.ConnectionUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.api.RestAPIKey;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.common.util.PropertiesFileUtil;
import com.calvodex.ads.fw.license.LicenseXMLParser;
import com.calvodex.ads.fw.onpremise.util.SevenZipUtil;
import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.common.util.TimeUtil;
import com.calvodex.ela.server.enterprise.EnterpriseException;
import com.calvodex.ela.server.enterprise.HTTPUtil;
import com.calvodex.ela.server.enterprise.SUMServer;
import com.calvodex.ela.server.enterprise.dc.DCManager;
import com.calvodex.ela.server.enterprise.dc.DeleteUpdateNotificationListener;
import com.calvodex.ela.server.enterprise.startup.StartUPUtil;
import com.calvodex.itsf.common.io.file.FileHandler;
import com.calvodex.itsf.common.util.TimeZoneUtil;
import com.zoho.za.commons.utils.properties.PropertiesHandler;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.postgresql.util.PSQLException;

/**
 * Groups two nested helper classes, one for the admin side and one for the managed-server side,
 * with static helpers they share. State lives in the database, property files, system properties
 * and DistributedSystemProperties; the only field is the rediscovery thread in ManagedServerUtil.
 */
public class DistributedSystemUtil {


    /**
     * Admin-side helpers keyed by collector ID, the CID column of Collectors. Lookups read
     * Collectors or DataCollectionStatus through the persistence layer, and the HTTP methods take
     * base URL and credentials from ManagedServerProperties unless they are passed in.
     */
    public static class AdminServerUtil {

        /**
         * Returns every CID in Collectors in the order the rows come back. An empty table is
         * reported as NoManagedServersFound rather than as an empty array, so callers must handle
         * that exception. The array is sized from size() before iterating.
         */
        public static Long[] getCollectorIDs() throws DataAccessException, DistributedSystemException.NoManagedServersFound {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collectors"));
            selectQuery.addSelectColumn(Column.getColumn("Collectors", "CID"));
            DataObject dataObject = PersistenceDBUtil.getPersistenceLite().get(selectQuery);
            if (dataObject.size("Collectors") < 1) {
                throw new DistributedSystemException.NoManagedServersFound("Collectors dataObject.size = " + dataObject.size("Collectors"));
            }
            Long[] collectorIDs = new Long[dataObject.size("Collectors")];
            Iterator iterator = dataObject.getRows("Collectors");
            short index = 0;
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                collectorIDs[index++] = (Long) row.get("CID");
            }
            return collectorIDs;
        }


        /**
         * Looks up the collector whose START_ID equals startID. Null is returned both when no row
         * matches and when any exception occurs (which is logged), so a null result does not tell
         * those two cases apart.
         */
        public static Long getCollectorIDFromStartID(final Long startID){
            try {
                SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("Collectors"));
                selectQuery.addSelectColumn(Column.getColumn("Collectors","*"));
                selectQuery.setCriteria(new Criteria(Column.getColumn("Collectors", "START_ID"), (Object) startID, 0));
                DataObject dataObject=PersistenceDBUtil.getPersistenceLite().get(selectQuery);
                if (dataObject.size("Collectors") >0) {
                    final Row collectorRow = dataObject.getFirstRow("Collectors");
                    return Long.valueOf(collectorRow.get("CID").toString());
                }
            }catch(Exception e){
                DistributedSystemUtil.log(e);
            }
            return null;
        }


        /**
         * Checks start IDs given as text. Null or empty text throws InvalidStartIDException. Text
         * that is not a long throws NumberFormatException carrying the value. A parsed number goes
         * on to the numeric check below.
         */
        static Long validateStartID(final String startID) throws DistributedSystemException.InvalidStartIDException {
            if (startID != null && !startID.isEmpty()) {
                Long startIDL;
                try {
                    startIDL = Long.valueOf(startID);
                }catch (NumberFormatException e){
                    throw new NumberFormatException("INVALID_START_ID_: " + startID);
                }
                return validateStartID(startIDL);
            } else {
                throw new DistributedSystemException.InvalidStartIDException("INVALID_START_ID_: " + startID);
            }
        }



        /**
         * A start ID must be a positive multiple of 1,000,000,000. Example: 3000000000 passes, and
         * 2500000000 fails because the remainder is 500000000. Zero and negative values fail the
         * lower bound before the remainder is looked at.
         */
        static Long validateStartID(final Long startIDL) throws DistributedSystemException.InvalidStartIDException {
            if (startIDL < 1000000000L || startIDL % 1000000000L != 0) {
                throw new DistributedSystemException.InvalidStartIDException("INVALID_START_ID_: " + startIDL
                        + ", ENTERPRISE_START_COUNT : "
                        + 1000000000L);
            } else {
                return startIDL;
            }
        }

        /**
         * Returns the stored COLLECTION_STATUS for the collector. It returns -1 both when there is
         * no DataCollectionStatus row and when the read throws, so callers cannot tell a missing
         * row from a failed read.
         */
        public static int getDataCollectionStatus(long collectorID) {
            try {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DataCollectionStatus"));
                selectQuery.setCriteria(new Criteria(Column.getColumn("DataCollectionStatus",
                        "CID"), collectorID, 0));
                selectQuery.addSelectColumn(Column.getColumn("DataCollectionStatus", "*"));
                DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
                if (dataObject.isEmpty()) {
                    return -1;
                } else {
                    return ((int) dataObject.getFirstRow("DataCollectionStatus")
                            .get("COLLECTION_STATUS"));
                }
            } catch (DataAccessException e) {
                DistributedSystemUtil.log(e);
                return -1;
            }
        }


        /**
         * Inserts or updates the single status row of a collector. Error text longer than 250
         * characters is cut to its first 250, so a 300-character message keeps characters 0 to
         * 249. A null or short message is stored as given.
         */
        public static void setDataCollectionStatus(final Long collectorID, final int status, String errorMessage) {
            try {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DataCollectionStatus"));
                selectQuery.setCriteria(new Criteria(Column.getColumn("DataCollectionStatus",
                        "CID"), collectorID, 0));
                selectQuery.addSelectColumn(Column.getColumn("DataCollectionStatus", "*"));
                DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
                if (errorMessage!=null && !errorMessage.isEmpty() && errorMessage.length()>250){
                    errorMessage=errorMessage.substring(0,250);
                }
                // No row exists for this CID yet, so one is built with time, status and message
                // and added through the lite persistence layer.
                if (dataObject.isEmpty()) {
                    // Create new row and add it to DO
                    Row row = new Row("DataCollectionStatus");
                    row.set("CID", collectorID);
                    row.set("COLLECTION_TIME", TimeUtil.currentTime());
                    row.set("COLLECTION_STATUS", status);
                    row.set("ERROR_DESCRIPTION", errorMessage);
                    dataObject.addRow(row);
                    PersistenceDBUtil.getPersistenceLite().add(dataObject);
                } else {
                    // Update in old row and update in DO
                    Row row = dataObject.getRow("DataCollectionStatus");
                    // Two transitions are skipped: BUILD_MISMATCH does not replace
                    // PATCH_IN_PROGRESS, and MS_CONNECTION_FAILURE does not replace
                    // MS_UPGRADE_FAILED. The early return leaves COLLECTION_TIME and
                    // ERROR_DESCRIPTION unchanged as well.
                    int statusInDB = (int) row.get("COLLECTION_STATUS");
                    if (status == DistributedSystemConstants.DataCollectionStatus.BUILD_MISMATCH) {
                        if (statusInDB == DistributedSystemConstants.DataCollectionStatus.PATCH_IN_PROGRESS)
                            return;
                    } else if (status == DistributedSystemConstants.DataCollectionStatus.MS_CONNECTION_FAILURE) {
                        if (statusInDB == DistributedSystemConstants.DataCollectionStatus.MS_UPGRADE_FAILED)
                            return;
                    }
                    // Every other status overwrites the row and refreshes COLLECTION_TIME, even
                    // when the new status equals the stored one.
                    row.set("COLLECTION_TIME", TimeUtil.currentTime());
                    row.set("COLLECTION_STATUS", status);
                    row.set("ERROR_DESCRIPTION", errorMessage);
                    dataObject.updateRow(row);
                    PersistenceDBUtil.getPersistenceLite().update(dataObject);
                }
            } catch (DataAccessException e) {
                DistributedSystemUtil.log(e);
            }
        }

        /**
         * Writes COLLECTOR_STATUS for one CID with a direct update query, without reading the row
         * first. An unknown CID updates nothing, and errors are only logged. The public
         * resetSession calls this with false for unreachable or unknown collectors.
         */
        public static void setManagedServerStatus(Long collectorID,boolean status) {
            try {
                UpdateQuery updateQuery = new UpdateQueryImpl("Collectors");
                Criteria criteria = new Criteria(Column.getColumn("Collectors",
                        "CID"), collectorID, 0);
                updateQuery.setCriteria(criteria);
                updateQuery.setUpdateColumn("COLLECTOR_STATUS", status);
                PersistenceDBUtil.getPersistenceLite().update(updateQuery);
            } catch (DataAccessException e) {
                DistributedSystemUtil.log(e);
            }
        }

        static Row getCollectorRowFromId(final Object collectorID) throws DistributedSystemException.ManagedServerNotFoundException, DataAccessException {
            return getCollectorRow("CID", collectorID);
        }

        static Row getCollectorRowFromHostName(final Object hostName) throws DistributedSystemException.ManagedServerNotFoundException, DataAccessException {
            return getCollectorRow("HOSTNAME", hostName);
        }

        @Deprecated
        static Row getCollectorRow(final Long collectorID) throws DistributedSystemException.ManagedServerNotFoundException, DataAccessException {
            return getCollectorRow("CID", collectorID);
        }

        /**
         * Shared lookup behind the wrappers above. It selects all Collectors columns where the
         * given column equals the value and throws ManagedServerNotFoundException when nothing
         * matches. If several rows match, getRow hands back only one of them.
         */
        static Row getCollectorRow(final String columnName, final Object columnValue) throws DistributedSystemException.ManagedServerNotFoundException, DataAccessException {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collectors"));
            selectQuery.addSelectColumn(Column.getColumn("Collectors", "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("Collectors",
                    columnName), columnValue, 0));
            final DataObject dataObject = PersistenceDBUtil.getPersistenceLite().get(selectQuery);
            if (dataObject.isEmpty()) {
                throw new DistributedSystemException.ManagedServerNotFoundException("Collector row not found for " +
                        "collector with " + columnName + " : " + columnValue);
            }
            return dataObject.getRow("Collectors");
        }


        /**
         * Reads collectors together with their DataCollectionStatus rows through a join on CID.
         * Each of criteria, sortColumn and range may be null and is then left off the query.
         * Passing three nulls therefore gives an unfiltered, unsorted and unbounded read.
         */
        public static DataObject getCollectorDetailsDO(final Criteria criteria, final SortColumn sortColumn,
                                                             final Range range) throws DataAccessException {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collectors"));
            selectQuery.addJoin(new Join(Table.getTable("Collectors"),
                    Table.getTable("DataCollectionStatus"),new String[]{
                    "CID"},new String[]{"CID"},
                    1));
            selectQuery.addSelectColumn(Column.getColumn("Collectors", "*"));
            selectQuery.addSelectColumn(Column.getColumn("DataCollectionStatus", "*"));
            if (criteria != null) {
                selectQuery.setCriteria(criteria);
            }
            if (sortColumn != null) {
                selectQuery.addSortColumn(sortColumn);
            }
            if (range != null) {
                selectQuery.setRange(range);
            }
            return PersistenceDBUtil.getPersistence().get(selectQuery);
        }

        /**
         * Counts CID in Collectors over a join with DataCollectionStatus on CID, passing no
         * criteria to DBUtil.getCount. Its join type argument differs from the one
         * getCollectorDetailsDO uses.
         */
        public static long getCollectorCount() throws SQLException, QueryConstructionException {
            Join join = new Join("Collectors", "DataCollectionStatus", new String[]{"CID"}, new String[]{"CID"}, 2);
            return DBUtil.getCount("Collectors", "CID", join, null);
        }


        /**
         * Builds criteria over the collector's ID block from its stored start ID. Example: start
         * ID 2000000000 gives the bounds 2000000001 and 2999999999, so the start ID itself falls
         * outside the range. A collector without properties throws ManagedServerNotFoundException.
         */
        public static Criteria getRangeCriteria(final Long collectorID, final String tableName, final String columnName)
                throws DistributedSystemException.ManagedServerNotFoundException {
            long startID = ManagedServerProperties.getManagedServerProperties(collectorID).getStartID();
            long endID = startID + 999999999L;
            return new Criteria(Column.getColumn(tableName, columnName),
                    new long[]{(startID + 1), +endID}, 14);
        }


        /**
         * Returns ENABLE_CENTRALIZED_ARCHIVING from the first configuration row. When there is no
         * row, or the read fails and is logged, the initial false is returned.
         */
        public static boolean isCentralArchiveEnabled() {
            Boolean cenArchStatus = false;
            try{
                final DataObject obj = PersistenceDBUtil.getPersistence().get("CentralizedArchiveConfigurations", (Criteria) null);
                if(!obj.isEmpty()){
                    cenArchStatus = (Boolean) obj.getFirstRow("CentralizedArchiveConfigurations").get("ENABLE_CENTRALIZED_ARCHIVING");
                }
            } catch (DataAccessException e){
                DistributedSystemUtil.log(e);
            }
            return cenArchStatus;
        }


        /**
         * Resets the session with the collector using its stored credentials.
         * The collector is marked as down when it is unreachable or unknown.
         */
        public static BaseStatusCode resetSession(final Long collectorID) throws IOException,ModuleException {
            // Reads the stored username, access key and base URL, then delegates to the private
            // overload. Results 56577 and 56578, which that overload returns for unreachable and
            // unknown managed servers, also set COLLECTOR_STATUS to false. Other results,
            // including 56579 for rejected credentials, leave the status untouched.
            try {
                final ManagedServerProperties msProperties = ManagedServerProperties
                        .getManagedServerProperties(collectorID);
                BaseStatusCode baseStatusCode = resetSession(collectorID, msProperties.getUserName(), msProperties.getAccessKey(),
                        msProperties.getBaseURL());
                if(baseStatusCode.getOrgStatusCode()==56577L || baseStatusCode.getOrgStatusCode()==56578L) {
                    setManagedServerStatus(collectorID, false);
                }
                return baseStatusCode;
            }catch (DistributedSystemException.ManagedServerNotFoundException e){
                DistributedSystemProperties.LOGGER.log(Level.WARNING, "ManagedServerNotFoundException occurred while " +
                        "resetting session : " + e.getMessage());
                return BaseStatusCode.getBaseStatusCode(60005);
            }
        }

        /**
         * Logs out and logs on again to the Managed Server with the given credentials.
         * On wrong credentials a second logon is tried with the stored access key.
         *
         * @return status code of the logon
         */
        private static BaseStatusCode resetSession(final Long collectorID, final String username, final String accessKey,
                                    final String baseURL) throws IOException,ModuleException{
            // Any existing session for this base URL is logged out first, so a failed logon leaves
            // no session to the collector behind.
            try{
                HTTPUtil.getInstance().logoutSessionForCollector(baseURL);
                try{
                    // A return from logOnToManagedServer means the logon succeeded and maps to
                    // status 0. Failures arrive as a thrown BaseStatusCode.
                    logOnToManagedServer(collectorID, username, accessKey, baseURL);
                    return BaseStatusCode.getBaseStatusCode(0);
                }catch(BaseStatusCode baseStatusCode){
                    // logOnToManagedServer throws 56579 when the collector answers with its login
                    // page. The logon is then tried once more with the stored access key. 56579 is
                    // returned whether that retry succeeds or throws, so a caller checking new
                    // credentials learns they were rejected, while the session may still have been
                    // restored with the old key.
                    if(baseStatusCode.getOrgStatusCode() == 56579L) {
                        try{
                            ManagedServerProperties msProperties = ManagedServerProperties.getManagedServerProperties(collectorID);
                            logOnToManagedServer(collectorID, username, msProperties.getAccessKey(), baseURL);
                            return BaseStatusCode.getBaseStatusCode(56579);
                        }catch (BaseStatusCode bSC) {
                            return BaseStatusCode.getBaseStatusCode(56579);
                        }
                    }
                    // Other thrown codes, such as 56577 for a non-200 response, are passed back
                    // unchanged.
                    return baseStatusCode;
                }
            }catch(DistributedSystemException.UnknownManagedServerException umse){
                DistributedSystemProperties.LOGGER.log(Level.WARNING,
                        "Unknown managed server, collector ID = {0} : {1}",
                        new Object[]{collectorID, umse.getMessage()});
                return BaseStatusCode.getBaseStatusCode(56578);
            }
            catch(DistributedSystemException.ManagedServerNotReachableException | EnterpriseException msne){
                DistributedSystemProperties.LOGGER.log(Level.SEVERE,
                        "Managed Server not reachable, collector ID = {0} : {1}",
                        new Object[]{collectorID, msne.getMessage()});
                return BaseStatusCode.getBaseStatusCode(56577);
            } catch(DistributedSystemException.ManagedServerNotFoundException msnfe){
                DistributedSystemProperties.LOGGER.log(Level.SEVERE,
                        "Managed Server not found, collector ID = {0} : {1}",
                        new Object[]{collectorID, msnfe.getMessage()});
                return BaseStatusCode.getBaseStatusCode(60005);
            }

        }


        /**
         * Performs login to the managed server; throws a status code when the login page is returned
         * or the response code is not 200.
         *
         * @throws EnterpriseException
         * @throws IOException
         * @throws ModuleException
         * @throws BaseStatusCode
         */
        static void logOnToManagedServer(Long collectorID, String username, String accessKey, String baseURL) throws IOException,
                ModuleException, BaseStatusCode, EnterpriseException,
                DistributedSystemException.UnknownManagedServerException,
                DistributedSystemException.ManagedServerNotReachableException {
            // Drops any existing session for the URL before logging in, so the result reflects
            // only these credentials. A 200 answer counts as success unless the isLoginPage header
            // is exactly "true". Any other status code is thrown as 56577.
            HTTPUtil.getInstance().logoutSessionForCollector(baseURL);
            final HTTPResponse rsp = login(username, accessKey, baseURL);

            int responseCode = rsp.getStatusCode();
            if(responseCode==200){
                String isLoginPage = rsp.getHeader("isLoginPage");
                if("true".equals(isLoginPage)) {
                    DistributedSystemProperties.LOGGER.log(Level.SEVERE,
                            "In verifyCredential() 'isLoginPage' response header is 'true', so Wrong Username/Password, collector ID = " + collectorID);
                    throw BaseStatusCode.getBaseStatusCode(56579);
                }
                DistributedSystemProperties.LOGGER.log(Level.INFO,
                        "Credentials verified successfully for collector ID = {0} with responseCode = {1}",
                        new Object[]{collectorID,responseCode});
            }else{
                DistributedSystemProperties.LOGGER.log(Level.SEVERE,
                        "Failed to logon to managed server, collector ID = {0}, responseCode = {1}",
                        new Object[]{collectorID, responseCode});
                throw BaseStatusCode.getBaseStatusCode(56577);
            }
        }

        /**
         * Logs in with the stored username, access key and URL and returns the raw response
         * without checking it. Callers such as upgrade inspect the status code and the isLoginPage
         * header themselves.
         */
        public static HTTPResponse login(final long collectorID) throws DistributedSystemException.ManagedServerNotFoundException, EnterpriseException,
                DistributedSystemException.UnknownManagedServerException,
                DistributedSystemException.ManagedServerNotReachableException {
            ManagedServerProperties msProperties = ManagedServerProperties.getManagedServerProperties(collectorID);
            return login(msProperties.getUserName(), msProperties.getAccessKey(), msProperties.getBaseURL());
        }


        /**
         * Uses the supplied credentials together with the stored base URL of the collector.
         */
        private static HTTPResponse login(final long collectorID, final String username, final String accessKey)
                throws DistributedSystemException.ManagedServerNotFoundException, EnterpriseException,
                DistributedSystemException.UnknownManagedServerException,
                DistributedSystemException.ManagedServerNotReachableException {
            ManagedServerProperties msProperties = ManagedServerProperties.getManagedServerProperties(collectorID);
            return login(username, accessKey, msProperties.getBaseURL());
        }


        /**
         * All login overloads end in this one call to HTTPUtil, with the arguments reordered to
         * URL, username and access key.
         */
        private static HTTPResponse login(final String username, final String accessKey, final String baseURL) throws EnterpriseException,
                DistributedSystemException.UnknownManagedServerException,
                DistributedSystemException.ManagedServerNotReachableException {
            return HTTPUtil.getInstance().login(baseURL, username, accessKey);
        }

        /**
         * Accepts the response as coming from a managed server when SERVER_TYPE is absent or
         * equals 3, the value setServerTypeHeader sends from a distributed server that is not the
         * admin server. Any other value returns false and, when asked, records FAILED for the
         * collector. A non-numeric header throws NumberFormatException from parseShort.
         */
        public static boolean isValidManagedServer(final HTTPResponse rsp, final Long collectorID, final boolean updateCollectionStatus)
                throws IOException, ModuleException {
            if (rsp.getHeader("SERVER_TYPE") == null || 3
                    == Short.parseShort(rsp.getHeader("SERVER_TYPE"))) {
                return true;
            }
            if (updateCollectionStatus) {
                setDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.FAILED,
                        "Server.Not.Managed.Server");
            }
            return false;
        }

        /**
         * Maps an object type code to a detail table. Types 5 and 7 share one table, and any other
         * code returns null, so callers check for null before building a query.
         */
        public static String getTableForObjectType(final int objectType) {
            String tableName = null;
            switch (objectType) {
                case 3:
                    tableName = "ELADomainComputerDetails";
                    break;
                case 5:
                case 7:
                    tableName = "ELAOuContainerGeneralDetails";
                    break;
                case 9:
                    tableName = "ELAWorkgroupComputerDetails";
                    break;
                case 11:
                    tableName = "ELAWorkgroupConfiguration";
                    break;
            }
            return tableName;
        }


        /**
         * Deletes the DiscoveryChanges rows whose ID lies in the range AdminServerUtil reports for
         * the collector. Failures are logged at WARNING and not rethrown, so the caller cannot
         * tell whether any rows were removed.
         */
        public static void cleanDiscoveryChanges(long collectorID) {
            try {
                final Long[] idRange = com.calvodex.ela.server.enterprise.AdminServerUtil.getInstance().getIDRangeForCollector(collectorID);
                final Criteria deleteCriteria = new Criteria(Column.getColumn("DiscoveryChanges", "ID"), idRange, 14);
                DataAccess.delete(deleteCriteria);
            } catch (EnterpriseException | DataAccessException e) {
                DistributedSystemProperties.LOGGER.warning("Error occured while cleaning the DiscoverySyncChanges of collector " + collectorID + " " + e.getMessage());
            }
        }


        public static String getManagedServerNameFromHostGroupId(Long groupID) throws DataAccessException, DistributedSystemException.ManagedServerNotFoundException{
            // Rounds the ID down to the start of its block. Example: 2000000123 / 1000000000 is 2
            // in integer division, and 2 * 1000000000 gives 2000000000, which is then matched
            // against START_ID.
            Long startId = (groupID / 1000000000L) * 1000000000L;
            Criteria criteria = new Criteria(Column.getColumn("Collectors",
                    "START_ID"),startId,0);
            DataObject dobj = PersistenceDBUtil.getPersistence().get("Collectors", criteria);
            if (dobj.isEmpty())
                throw new DistributedSystemException.ManagedServerNotFoundException("MS not configured");
            Row msRow = dobj.getFirstRow("Collectors");
            return (String)msRow.get("HOSTNAME");
        }


        public static Long getManagedServerIdFromName(final String managedServerName)
                throws DataAccessException, DistributedSystemException.ManagedServerNotFoundException {
            return ManagedServerProperties.getManagedServerIdFromName(managedServerName);
        }

        /**
         * Searches all cookies held by the HTTP client's cookie module. A host name without a dot
         * gets ".local" appended before it is compared with the cookie domain, so "collector1" is
         * matched against "collector1.local"; a name that already has a dot is used as is. Cookie
         * names must match exactly, domains ignore case, and a null host or no match returns an
         * empty string.
         */
        public static String getCSRFValueFromCookie(final String hostName, final String csrfCookieName) {
            if (hostName != null) {
                String domainName = !hostName.contains(".") ? hostName + ".local" : hostName;
                Cookie[] cookies = CookieModule.listAllCookies();
                for (Cookie cookie : cookies) {
                    if (cookie.getName().equals(csrfCookieName) && cookie.getDomain().equalsIgnoreCase(domainName)) {
                        return cookie.getValue();
                    }
                }
            }
            return "";
        }


        public static int applyLicenseInManagedServer(Long collectorID) {
            try {
                String licenseFileDir = System.getProperties().get("server.home") + File.separator +"lib"+File.separator+"AdventNetLicense.xml";
                LicenseXMLParser xmlParser = new LicenseXMLParser(licenseFileDir);
                String componentLicense = xmlParser.getLicense();
                List<NVPair> httpParameters = new ArrayList<>();
                httpParameters.add(new NVPair("process", String.valueOf(10)));
                httpParameters.add(new NVPair("license", componentLicense));
                NVPair nvpair1 = new NVPair("Pragma", "no-cache");
                NVPair nvpair2 = new NVPair("reqFrm", "fwaas");
                NVPair[] headers = new NVPair[]{nvpair1, nvpair2};
                HTTPResponse httpResponse = DistributedSystemServletHandler.managedServerPostRequestWithCSRF(collectorID, httpParameters, headers, false);
                int responsecode = Short.parseShort(httpResponse.getHeader("STATUS_CODE"));
                if (responsecode == 1) {
                    DistributedSystemProperties.LOGGER.log(Level.INFO,"License applied successfully for the collector - " + collectorID);
                } else {
                    DistributedSystemProperties.LOGGER.log(Level.SEVERE,"License applied failed for the collector - {0}" + collectorID + " due to {1} "+httpResponse.getHeader("EXCEPTION_MESSAGE"));
                }
                return responsecode;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

        /**
         * Verifies the given credentials.
         *
         * @param collectorID - id of the collector
         * @param username    - Username of collector
         * @param accessKey        - Password for the collector
         * @param baseURL     - default base URL of the collector
         * @return status code telling whether the logon succeeded, the credentials are wrong or the collector is unreachable.
         */
        public static BaseStatusCode verifyCredential(final Long collectorID, final String username, final String accessKey,
                                           final String baseURL) throws IOException, ModuleException {
            // Reuses the private resetSession, so checking credentials also replaces the current
            // session to the collector. On rejected credentials that path retries with the stored
            // key. Unlike the public resetSession, it never marks the collector down.
            BaseStatusCode baseStatusCode = resetSession(collectorID, username, accessKey, baseURL);
            return baseStatusCode;
        }


        /**
         * Writes the name with a "_DV" suffix to CollectorToURVMapping, so "Branch" is stored as
         * "Branch_DV". The row returned by getCollectorDetails gets the plain name, and that row
         * is not saved here. The method returns true only when both steps ran without an
         * exception.
         */
        public static boolean updateCollectorDisplayName(long collectorID, String displayName){
            boolean displayNameUpdated = false;
            try {
                UpdateQuery updateQuery = new UpdateQueryImpl("CollectorToURVMapping");
                updateQuery.setCriteria(new Criteria(Column.getColumn("CollectorToURVMapping", "CID"),
                        Long.valueOf(collectorID), 0));
                updateQuery.setUpdateColumn("DISPLAYNAME", displayName + "_DV");
                DataAccess.update(updateQuery);
                Row collectorMap = com.calvodex.ela.server.enterprise.AdminServerUtil.getInstance().getCollectorDetails(collectorID);
                collectorMap.set("DISPLAYNAME", displayName);
                displayNameUpdated = true;
            } catch (DataAccessException dae){
                DistributedSystemProperties.LOGGER.log(Level.SEVERE, "DataAccessException occurred while updating displayName in CollectorToURVMapping table for collectorID = {0} : {1}",
                        new Object[]{collectorID, dae.getMessage()});
            } catch (EnterpriseException eex){
                DistributedSystemProperties.LOGGER.log(Level.SEVERE, "EnterpriseException occurred while getting AdminServerUtil" +
                        " instance to update display name for collectorID = {0} : {1}", new Object[]{collectorID, eex.getMessage()});
            }

            return displayNameUpdated;
        }


        public static void setManagedServerTimeZone(final Long collectorID, final String collectorTimeZoneID) throws DistributedSystemException.ManagedServerNotFoundException {
            // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise, so an
            // invalid ID is stored as GMT details next to the raw ID rather than being rejected.
            TimeZone collectorTimeZone = TimeZone.getTimeZone(collectorTimeZoneID);
            String timeZone = TimeZoneUtil.getTimeZone(collectorTimeZone);
            ManagedServerProperties.getManagedServerProperties(collectorID).setManagedServerTimeZoneDetails(timeZone, collectorTimeZoneID);
        }

        /**
         * Marks the collection as in progress, restarts the collector task and resets the managed server sync.
         */
        public static void syncWithManagedServer(final Long collectorID) throws EnterpriseException {
            // The status is written before the task restart and the sync reset. If DCManager
            // throws, the EnterpriseException propagates after the status has already been changed
            // to IN_PROGRESS.
            setDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.IN_PROGRESS, "Collector.Setting.Request.Trig");
            DCManager.getInstance().restartCollectorTask(collectorID, true);
            // For the immediate call.
            DistributedSystemServletHandler.resetManagedServerSync(collectorID, true);
        }

        /**
         * Gives compatible version array from inf.xml
         * @param infData inf.xml content as JSONObject
         * @return compatibilityVersionArray
         */
        private static JSONArray getCompatibleVersionArray(JSONObject infData) throws JSONException {
            // org.json's XML conversion gives a JSONObject for a single element and a JSONArray
            // for repeated ones. A lone version entry is therefore wrapped in a new array, so
            // callers always get an array. A missing level on the path throws JSONException.
            JSONArray compatibleVersionArray;
            infData = infData.getJSONObject("xmlData");
            infData = infData.getJSONObject("patchDetails");
            infData = infData.getJSONObject("productCompatibility");
            infData = infData.getJSONObject("compProductName");
            compatibleVersionArray = new JSONArray();
            if (infData.get("version") instanceof JSONObject) {
                infData = infData.getJSONObject("version");
                compatibleVersionArray.put(infData);
            } else {
                compatibleVersionArray = infData.getJSONArray("version");
            }
            return compatibleVersionArray;
        }

        /**
         * Verifies compatible patch for the received buildvesion of the managed server
         * @param servicePackVersionList available service pack versions
         * @param buildVersion build version of managed server
         * @return version of compatible patch
         */
        public static String getCompatiblePatch(String[] servicePackVersionList, String buildVersion) throws JSONException, IOException {
            // Walks the service-pack list from the last entry to the first and returns the first
            // pack whose inf.xml lists the build as compProductVersion. So with packs [SP1, SP2]
            // that both list the build, SP2 is returned. A null build version returns null at
            // once, and an unreadable inf.xml stops the search with an exception.
            if (Objects.isNull(buildVersion)) {
                return null;
            }
            for (int i = servicePackVersionList.length - 1; i >= 0; i--) {
                String servicePackVersion = servicePackVersionList[i];
                String infFilePath = DistributedSystemConstants.Directories.PATCH_FOLDER + File.separator + servicePackVersion + File.separator + "inf.xml";
                JSONObject infData = (com.adventnet.sa.server.util.CommonUtil.convertXMLToJSON(infFilePath));
                JSONArray compatibleVersionArray = getCompatibleVersionArray(infData);
                for (int j = 0; j < compatibleVersionArray.length(); j++) {
                    JSONObject compatibleVersion = (JSONObject) compatibleVersionArray.get(j);
                    if (compatibleVersion.get("compProductVersion").equals(buildVersion)) {
                        DistributedSystemProperties.LOGGER.log(Level.INFO,"Compatible patch file is - " + servicePackVersion);
                        return servicePackVersion;
                    }
                }
            }
            DistributedSystemProperties.LOGGER.log(Level.INFO,"There is no compatible Patch available at the admin server Last applied patch will be sent to managed server");
            return null;
        }
        /**
         * Returns the PPM_NAME of every ManagedServerPPMList row for the collector, possibly an
         * empty list, and logs the list at INFO.
         */
        public static ArrayList<String> getPreviousPPMFileList(long collectorID) throws DataAccessException{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedServerPPMList"));
            selectQuery.addSelectColumn(Column.getColumn("ManagedServerPPMList", "*"));
            Criteria criteria = new Criteria(Column.getColumn("ManagedServerPPMList",
                    "CID"), collectorID, 0);
            selectQuery.setCriteria(criteria);
            DataObject dataObject = DataAccess.get(selectQuery);
            Iterator rows = dataObject.getRows("ManagedServerPPMList");
            ArrayList<String> ppmList = new ArrayList<>();
            while(rows.hasNext()){
                Row row = (Row) rows.next();
                ppmList.add((String)row.get("PPM_NAME"));
            }
            DistributedSystemProperties.LOGGER.log(Level.INFO,"List of patch files sent to the managed server of collectorID " + collectorID + " are " + ppmList.toString());
            return ppmList;
        }


        /**
         * Builds zippedKeystore.zip under conf from the keystore, um_instance.config and a
         * checksum.txt holding their SHA-2 sums keyed by file name. The start ID string goes to
         * compressFiles as its last argument; fetchKeystore passes the same value to unZip on the
         * collector side. A compression failure is only logged, so the method returns normally
         * without an archive.
         */
        public static void createKeystoreZip(Long startID) throws IOException, DataAccessException, BaseStatusCode {
            File zippedKeystoreFile = new File(System.getProperty("server.home")+ File.separator +"conf"+File.separator+"zippedKeystore.zip");
            File keyStoreFile = new File(System.getProperty("server.home")+ File.separator +"conf"+File.separator+"calvodex.keystore");
            File umConfigFile = new File(System.getProperty("server.home")+ File.separator +"conf"+File.separator+"um_instance.config");

            Properties checksums = new Properties();
            String keyStoreFileHash, umConfigFileHash = null;
            keyStoreFileHash = CipherUtil.getSHA2Sum(keyStoreFile);
            umConfigFileHash = CipherUtil.getSHA2Sum(umConfigFile);

            checksums.setProperty(keyStoreFile.getName(), keyStoreFileHash);
            checksums.setProperty(umConfigFile.getName(), umConfigFileHash);

            File checksumFile = new File(System.getProperty("server.home")+ File.separator +"conf"+File.separator+"checksum.txt");
            if(!checksumFile.exists()) checksumFile.createNewFile();
            FileHandler.propertiesToFile(checksums, checksumFile);


            ArrayList<File> compressFilesList = new ArrayList<File>();
            compressFilesList.add(keyStoreFile);
            compressFilesList.add(umConfigFile);
            compressFilesList.add(checksumFile);
            // The previous archive is removed before compressing, so a failed compression does not
            // leave it in place.
            if(zippedKeystoreFile.exists()){
                zippedKeystoreFile.delete();
            }

            if(FileHandler.compressFiles(compressFilesList, FileHandler.CompressType.ZIP, zippedKeystoreFile.getPath(), String.valueOf(startID))){
                DistributedSystemProperties.LOGGER.log(Level.FINE,"Compression of keystore and checksum success");
            }else{
                DistributedSystemProperties.LOGGER.log(Level.SEVERE,"Compression of keystore and checksum failed, returning");
            }
        }

        /**
         * Returns START_ID of the collector registered with the given SEQUENCE_ID. Null is
         * returned when no row matches; when several match, the first row is used.
         */
        static Long getStartIDFromSequenceID(String sequenceID) throws  DataAccessException{
            Long startID = null;
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collectors"));
            selectQuery.addSelectColumn(Column.getColumn("Collectors", "*"));
            Criteria criteria = new Criteria(Column.getColumn("Collectors", "SEQUENCE_ID"), (Object) sequenceID, 0);
            selectQuery.setCriteria(criteria);
            DataObject dataObject = PersistenceDBUtil.getPersistenceLite().get(selectQuery);
            if(dataObject.size("Collectors")>0){
                final Row collectorRow = dataObject.getFirstRow("Collectors");
                startID = Long.valueOf(collectorRow.get("START_ID").toString());
            }
            DistributedSystemProperties.LOGGER.log(Level.INFO," getStartIDFromSequenceID :: StartID of Collector "+sequenceID+" is - "+startID);
            return startID;
        }

        /**
         * Matches HOSTNAME against either the host name or the IP, so a collector registered by
         * address is still found. Null is returned when neither matches.
         */
        static Long getStartIDFromHostname(String hostname, String hostIP)  throws  DataAccessException {
            Long startID = null;
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collectors"));
            selectQuery.addSelectColumn(Column.getColumn("Collectors", "*"));
            Criteria criteria = new Criteria(Column.getColumn("Collectors", "HOSTNAME"), (Object) hostname, 0);
            criteria = criteria.or(new Criteria(Column.getColumn("Collectors", "HOSTNAME"), (Object) hostIP, 0));
            selectQuery.setCriteria(criteria);
            DataObject dataObject = PersistenceDBUtil.getPersistenceLite().get(selectQuery);
            if(dataObject.size("Collectors")>0){
                final Row collectorRow = dataObject.getFirstRow("Collectors");
                startID = Long.valueOf(collectorRow.get("START_ID").toString());
            }
            DistributedSystemProperties.LOGGER.log(Level.INFO," getStartIDFromHostnameAndPort :: StartID of Collector {0} / {1} : {2} is {3}", new Object[]{hostname,hostIP,startID});
            return startID;
        }

        /**
         * Stores the flag as IS_COLLECTOR_AUTO_UPDATE in the system configuration, passing true as
         * the third argument.
         */
        public static void updateIsCollectorAutoUpdate(final String isCollectorAutoUpdate) {
            com.adventnet.sa.server.util.CommonUtil.updateSysConfiguration("IS_COLLECTOR_AUTO_UPDATE", isCollectorAutoUpdate, true);
        }



        /**
         * Brings a collector's build in line with the admin server. It asks for the build details
         * and, if the reply is the login page, logs in again once. Equal build strings set
         * STOPPED; different builds start a SUMServer with the getBuildDiff verdict and set
         * PATCH_IN_PROGRESS. Connection and login failures set MS_CONNECTION_FAILURE or FAILED,
         * and other exceptions are only logged.
         */
        public static void upgrade(Long collectorID){
            try {

                HTTPResponse resp = DistributedSystemServletHandler.managedServerPostRequestWithCSRF("/servlet/GetVersionNumber", collectorID,
                        new ArrayList<>(Arrays.asList(new NVPair("operation", "getBuildDetails"))), new NVPair[0],false);
                // A login page instead of build data leads to one fresh login with the stored
                // credentials. The request is repeated only when that login returned 200 without
                // the login page.
                if (resp.getHeader("isLoginPage") != null && resp.getHeader("isLoginPage").equals("true")) {
                    HTTPResponse loginResp = login(collectorID);
                    if (loginResp.getStatusCode() != 200) {
                        DistributedSystemProperties.LOGGER.log(Level.INFO, "WARNING: Collector communication failed");
                        setDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.MS_CONNECTION_FAILURE, "Collector.Setting.Unable.Connect");
                        return;
                    }
                    if (loginResp.getHeader("isLoginPage") != null && loginResp.getHeader("isLoginPage").equals("true")) {
                        DistributedSystemProperties.LOGGER.log(Level.INFO, "WARNING: Login failed");
                        setDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.FAILED, "Collector.Setting.Unable.Login");
                        return;
                    }
                    resp = DistributedSystemServletHandler.managedServerPostRequestWithCSRF("/servlet/GetVersionNumber", collectorID,
                            new ArrayList<>(Arrays.asList(new NVPair("operation", "getBuildDetails"))), new NVPair[0],false);
                }

                //For backward compatibility
                if(resp.getStatusCode() == 400){
                    resp = DistributedSystemServletHandler.managedServerPostRequestWithCSRF("/servlet/GetVersionNumber", collectorID,
                    new ArrayList<>(), new NVPair[0],true);
                    DistributedSystemProperties.LOGGER.log(Level.INFO, "Response for Backward Compatibility (/servlet/GetVersionNumber) check for collector {0} is {1}", new Object[]{collectorID, resp.getStatusCode()});
                }

                // Only the first line of the body is read and parsed as JSON, so the reply must be
                // a single-line object holding BUILD_NUMBER and PRODUCT_VERSION.
                BufferedReader in = new BufferedReader(new InputStreamReader(resp.getInputStream()));
                String inputLine = in.readLine();

                in.close();

                JSONObject returnedProps = new JSONObject(inputLine);
                DistributedSystemProperties.LOGGER.log(Level.INFO, "Collector BuildNumber="+returnedProps.get("BUILD_NUMBER").toString());
                String collectorBuildNo = returnedProps.get("BUILD_NUMBER").toString();
                String adminBuildNo = com.calvodex.ela.server.enterprise.AdminServerUtil.getInstance().getAdminBuildNumber();
                // Builds are compared as strings here, so "12345" and "12345_SP1" count as
                // different and go on to the SUMServer path.
                if (collectorBuildNo.equals(adminBuildNo)) {
                    DistributedSystemProperties.LOGGER.log(Level.INFO, "Build is already compatible");
                    setDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.STOPPED, "Collector.Setting.Stopped");
                    return;
                }

                // SUMServer gets the base URL, the collector ID, the UP/DOWN/NC verdict and the
                // collector's product version. PATCH_IN_PROGRESS is set after start(), and
                // setDataCollectionStatus keeps that status from being replaced by BUILD_MISMATCH.
                SUMServer sumServer = new SUMServer(ManagedServerProperties.getManagedServerProperties(collectorID).getBaseURL(),collectorID,getBuildDiff(adminBuildNo,collectorBuildNo),returnedProps.get("PRODUCT_VERSION").toString());
                sumServer.start();

                DistributedSystemProperties.LOGGER.log(Level.INFO,"patch in progress");
                setDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.PATCH_IN_PROGRESS, "Collector.Setting.Collector.Down");

            }catch (DistributedSystemException.ManagedServerNotReachableException msne){
                setDataCollectionStatus(collectorID,DistributedSystemConstants.DataCollectionStatus.MS_CONNECTION_FAILURE, "Collector.Setting.Unable.Connect");
            }catch (Exception e){
                DistributedSystemProperties.LOGGER.log(Level.SEVERE, "following error occurs while upgrading collector : "+e);
            }
        }

        /**
         * Returns "UP" when the collector build is behind the admin build. It returns "DOWN" when
         * the collector is ahead or the suffixes do not show an order, and "NC" when the builds
         * are equal, the collector build is null or parsing throws. A build is a number optionally
         * followed by "_" and a suffix of non-digits then digits.
         */
        public static String getBuildDiff(String adminBuild, String collectorBuild) {
            String state = "NC";
            try {
                if (collectorBuild == null || collectorBuild.equals(adminBuild)) {
                    DistributedSystemProperties.LOGGER.log(Level.INFO, "SendDataServlet.getBuildDiff() 1 - Admin Build no: {0} Collector Build no: {1} BuildCompatibility result: Collector needs {2}", new Object[]{adminBuild, collectorBuild, state});
                    return state;
                }
                String[] collectorInfo = collectorBuild.split("_");
                String[] adminInfo = adminBuild.split("_");
                int collectorBuildNo = new Integer(collectorInfo[0]).intValue();
                int adminBuildNo = new Integer(adminInfo[0]).intValue();
                // With the same base number, the suffix digits decide. Example: admin "12345_SP2"
                // and collector "12345_SP1" give patches 2 and 1, so UP; a collector at
                // "12345_SP3" gives DOWN, and equal digits also give DOWN. If either suffix fails
                // the pattern, the state stays "NC".
                if (collectorBuildNo == adminBuildNo) {
                    int adminPatch;
                    int collectorPatch;
                    Pattern p = Pattern.compile("\\D+(\\d+)");
                    if (collectorInfo.length > 1 && adminInfo.length > 1) {
                        Matcher m1 = p.matcher(collectorInfo[1]);
                        Matcher m2 = p.matcher(adminInfo[1]);
                        if (m1.matches() && m2.matches()) {
                            collectorPatch = new Integer(m1.group(1));
                            adminPatch = new Integer(m2.group(1));
                            state = collectorPatch < adminPatch ? "UP" : "DOWN";
                        }
                    } else if (adminInfo.length > 1 && collectorInfo.length == 1) {
                        state = "UP";
                    } else {
                        state = "DOWN";
                    }
                } else if (collectorBuildNo<adminBuildNo){
                    state = "UP";
                } else if(collectorBuildNo>adminBuildNo){
                    state = "DOWN";
                }

                DistributedSystemProperties.LOGGER.log(Level.INFO,"SendDataServlet.getBuildDiff() 2 - Admin Build no: {0} Collector Build no: {1} BuildCompatibility result: Collector needs {2}",new Object[] {adminBuild, collectorBuild, state});
            } catch (Exception e) {
                DistributedSystemProperties.LOGGER.log(Level.SEVERE, "Exception occurred while getting build diff :  " + e);
                state = "NC";
            }
            return state;
        }


        /**
         * Returns the collector's build number as a long, or 0 when the request, the JSON or the
         * parse fails. A build string with a suffix such as "12345_SP1" fails Long.parseLong and
         * therefore also yields 0.
         */
        public static Long getCollectorBuildNumber(Long collectorID){
            Long collectorBuildNumber = 0L;
            BufferedReader in = null;
            try {
                List<NVPair> list = new ArrayList<>();
                HTTPResponse resp = DistributedSystemServletHandler.managedServerPostRequestWithCSRF("/servlet/GetVersionNumber", collectorID,
                        new ArrayList<>(Arrays.asList(new NVPair("operation", "getBuildDetails"))), new NVPair[0],true);

                //For backward compatibility
                if(resp.getStatusCode() == 400){
                    resp = DistributedSystemServletHandler.managedServerPostRequestWithCSRF("/servlet/GetVersionNumber", collectorID,
                            new ArrayList<>(), new NVPair[0],true);
                    DistributedSystemProperties.LOGGER.log(Level.INFO, "Response for Backward Compatibility (/servlet/GetVersionNumber) check for collector {0} is {1}", new Object[]{collectorID, resp.getStatusCode()});
                }

                in = new BufferedReader(new InputStreamReader(resp.getInputStream()));
                String inputLine = in.readLine();

                JSONObject returnedProps = new JSONObject(inputLine);
                collectorBuildNumber = Long.parseLong((String) returnedProps.get("BUILD_NUMBER"));
                DistributedSystemProperties.LOGGER.log(Level.INFO, "CollectorID : {0} , Collector BuildNumber : {1}", new Object[]{collectorID, collectorBuildNumber});


            } catch (Exception e) {
                log(e);
                DistributedSystemProperties.LOGGER.log(Level.INFO, "Error occurs while getting Collector Build Number : CollectorID : {0}", collectorID);
            } finally {
                try {
                    in.close();
                } catch (Exception e) {
                    log(e);
                }
            }

            return collectorBuildNumber;
        }
    }

    /**
     * Helpers that run on the managed server: registration, shifting IDs by the start ID, queued
     * delete/update queries and discovery changes streamed to the admin server, and fetching the
     * keystore.
     */
    public static class ManagedServerUtil {


        /**
         * Registration counts as done when the server.type system property reads "DS". Without
         * forceRegister, an existing "DS" skips the work. Otherwise StartUPUtil.initialize runs
         * and the property is checked again, so success depends on initialize setting it.
         * Exceptions are logged and reported as false.
         */
        public static boolean registerWithAdminServer(boolean forceRegister){
            if(!forceRegister && "DS".equals(System.getProperty("server.type"))){
                DistributedSystemProperties.LOGGER.log(Level.FINE, "registerManagedServerDetails :: Managed server " +
                        "already registered with Admin server");
                return true;
            }
            try{
                DistributedSystemProperties.LOGGER.log(Level.INFO, "registerManagedServerDetails :: Managed server trying to" +
                        " register with Admin server");
                StartUPUtil.getInstance().initialize();
                if("DS".equals(System.getProperty("server.type"))){
                    DistributedSystemProperties.LOGGER.log(Level.INFO, "registerManagedServerDetails :: Managed server successfully" +
                            " registered with admin server");
                    return true;
                }
            }catch (Exception e){
                DistributedSystemUtil.log(e);
            }
            DistributedSystemProperties.LOGGER.log(Level.SEVERE, "registerManagedServerDetails :: Managed server failed" +
                    " to register with Admin server");
            return false;
        }

        public static boolean registerWithAdminServer(){
            return registerWithAdminServer(false);
        }

        /**
         * Properties are reloaded before the immediate sync, so the sync runs with the settings
         * just read.
         */
        public static void startUp(){
            DistributedSystemProperties.LOGGER.log(Level.INFO, "ManagedServerUtil.startUp :: Initiating managed server startUp " +
                    "things");
            DistributedSystemProperties.reinitialize();
            ManagedServerSyncScheduler.syncNow(DistributedSystemConstants.RequestFrom.DISTRIBUTED_STARTUP);
        }

        /**
         * Subscribes a DeleteUpdateNotificationListener to PersistenceTopic only while the bound
         * flag is unset. The sync table list is copied into a set for the listener. The flag is
         * set only after subscribe succeeds, so a failed attempt is tried again on a later call.
         */
        public static void bindDeleteUpdateNotificationListener() {
            if(DistributedSystemProperties.getInstance().isDistributedListenerBound()){
                DistributedSystemProperties.LOGGER.log(Level.INFO, "DistributedSystemUtil.bindDeleteUpdateNotificationListener " +
                        ":: DeleteUpdateNotificationListener already bound");
                return;
            }
            final HashSet<String> listOfTablesToSync = new HashSet<>(DistributedSystemProperties.getInstance().getTablesToSyncList());
            final HashMap<String, String> tablesToAddStartID = DistributedSystemProperties.getInstance().getTablesToAddStartID();
            final DeleteUpdateNotificationListener duListener = new DeleteUpdateNotificationListener(listOfTablesToSync, tablesToAddStartID);
            try {
                Messenger.subscribe("PersistenceTopic", duListener, true, null);
                DistributedSystemProperties.getInstance().setDistributedListenerBound();
                DistributedSystemProperties.LOGGER.log(Level.INFO, "DistributedSystemUtil.bindDeleteUpdateNotificationListener " +
                        ":: DeleteUpdateNotificationListener bind succeeded");
            } catch (Exception e) {
                DistributedSystemUtil.log(e);
            }
        }

        /**
         * Checks whether no in-memory cruncher pointer has advanced past zero
         *
         * @return true when this is a cold sync
         */
        static synchronized boolean isColdSync() {

            // Example: a pointer map of {A=0, B=42} returns false because B is positive. A null or
            // empty map returns true. Being static synchronized, the method locks on the
            // ManagedServerUtil class.
            boolean coldSync = true;

            final Map<String, Long> cruncherStateInMemory = ManagedServerSyncHandler.getCruncherPointerInMemory();
            if (cruncherStateInMemory != null && cruncherStateInMemory.size() > 0) {
                final Set<String> tableNames = cruncherStateInMemory.keySet();
                for (final String tableName : tableNames){
                    if(cruncherStateInMemory.get(tableName) > 0) {
                        coldSync = false;
                        break;
                    }
                }
            }
            return coldSync;
        }

        /**
         * Appends one row to DeleteUpdateQueries with the given type and query text; the ID column
         * is not set here. Failures are logged and not thrown, so a lost query shows only in the
         * log.
         */
        public static void insertIntoDeleteUpdateQueries(final int type, final String query) {
            try {
                DataObject dataObject = new WritableDataObject();
                Row row = new Row("DeleteUpdateQueries");
                row.set("TYPE", type);
                row.set("QUERY", query);
                dataObject.addRow(row);
                PersistenceDBUtil.getPersistenceLite().add(dataObject);
            } catch (Exception e) {
                DistributedSystemUtil.log(e);
            }
        }

        /**
         * Deletes the rows of the given type from the table DeleteUpdateQueries
         *
         * @throws DataAccessException
         * @throws DistributedSystemException.InvalidCaseException
         */
        static void clearDeleteUpdateQueries(final int type) throws DataAccessException, DistributedSystemException.InvalidCaseException {
            // Type 3 covers types 1 and 2 together through a criteria over the array {1, 2}, while
            // 1 and 2 match their own value. Any other type throws InvalidCaseException before
            // anything is deleted. This version deletes through DataAccess.
            final Column typeColumn = Column.getColumn("DeleteUpdateQueries",
                    "TYPE");
            Criteria criteria;
            switch (type) {
                case 1:
                case 2:
                    criteria = new Criteria(typeColumn, type, 0);
                    break;
                case 3:
                    criteria = new Criteria(typeColumn, new int[]{
                            1,
                            2},
                            8);
                    break;
                default:
                    throw new DistributedSystemException.InvalidCaseException("DistributedSystemFunctions.clearDeleteUpdateQueries() : Invalid case = " + type);
            }
            DataAccess.delete(criteria);
        }


        /**
         * Deletes the rows of the given type up to maxID from the table DeleteUpdateQueries
         *
         * @throws DataAccessException
         * @throws DistributedSystemException.InvalidCaseException
         */
        static void clearDeleteUpdateQueries(final int type, final long maxID) throws DataAccessException, DistributedSystemException.InvalidCaseException {
            // Handles types the same way as the single-argument version and adds a condition on ID
            // against maxID, the value loadQueryToStream returns for the rows it wrote. This
            // version deletes through the lite persistence layer.
            final Column typeColumn = Column.getColumn("DeleteUpdateQueries",
                    "TYPE");
            final Column idColumn = Column.getColumn("DeleteUpdateQueries",
                    "ID");
            Criteria criteria;
            switch (type) {
                case 1:
                case 2:
                    criteria = new Criteria(typeColumn, type, 0);
                    criteria = criteria.and(new Criteria(idColumn, maxID, 6));
                    break;
                case 3:
                    criteria = new Criteria(typeColumn, new int[]{
                            1,
                            2},
                            8);
                    criteria = criteria.and(new Criteria(idColumn, maxID, 6));
                    break;
                default:
                    throw new DistributedSystemException.InvalidCaseException("DistributedSystemFunctions.clearDeleteUpdateQueries() : Invalid case = " + type);
            }
            PersistenceDBUtil.getPersistenceLite().delete(criteria);
        }


        /**
         * Pairs with loadADChangesToStream, whose return value is the maxID passed here.
         */
        static void clearAdChanges(final long maxID) throws DataAccessException {
            PersistenceDBUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("DiscoveryChanges",
                    "ID"), maxID, 6));
        }

        /**
         * @param type         : delete, update, delete & update
         * @param outputStream
         * @return id of last row.
         */
        static long loadQueryToStream(final int type, final OutputStream outputStream) throws IOException, DataAccessException {
            // Writes the queued query texts of one type, one per line and sorted on ID, and
            // returns the ID of the last row written. An empty result writes nothing and returns
            // 0. getBytes() uses the platform default charset. The stream is flushed but left open
            // for the caller.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeleteUpdateQueries"));
            selectQuery.addSelectColumn(Column.getColumn("DeleteUpdateQueries", "*"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("DeleteUpdateQueries",
                    "ID"), true));
            selectQuery.setCriteria(new Criteria(Column.getColumn("DeleteUpdateQueries",
                    "TYPE"), type, 0));
            final DataObject dataObject = PersistenceDBUtil.getPersistenceLite().get(selectQuery);
            final int size = dataObject.size("DeleteUpdateQueries");
            DistributedSystemProperties.LOGGER.log(Level.FINE, "DistributedSystemFunctions.loadQueryToStream : type = "
                    + "{0}, size = {1}", new Object[]{type, size});
            long maxID = 0;
            if(size > 0){
                final Iterator rows = dataObject.getRows("DeleteUpdateQueries");
                Row row = null;
                while (rows.hasNext()) {
                    row = (Row) rows.next();
                    outputStream.write((row.get("QUERY").toString() + "\n").getBytes());
                }
                if (row != null) {
                    maxID = Long.valueOf(row.get("ID").toString());
                }
            }
            outputStream.flush();
            return maxID;
        }


        /**
         * Gets from db if not from file
         */

        public static Long getStartID() throws IOException {
            // The SeqGenState row wins. When there is none, server.startidrange is read from the
            // enterprise properties file and saved to SeqGenState, so later calls read the
            // database. A DataAccessException or NullPointerException falls back to the file value
            // without saving it. The string is parsed at the end, so a missing or non-numeric
            // value throws NumberFormatException.
            String startID;
            try {
                startID = getStartIDFromDB();
                if(startID==null){
                    startID = PropertiesFileUtil.getPropertyValue(DistributedSystemConstants.Files.Enterprise.PATH, "server.startidrange");
                    insertIntoSeqGenState(startID);
                }
            } catch (DataAccessException | NullPointerException e) {
                DistributedSystemUtil.log(e);
                startID = PropertiesFileUtil.getPropertyValue(DistributedSystemConstants.Files.Enterprise.PATH, "server.startidrange");
            }
            return Long.parseLong(startID);
        }

        /**
         * Reads the start ID straight from the properties file and ignores the SeqGenState row.
         */
        public static String getStartIDFromFile() throws IOException {
            return PropertiesFileUtil.getPropertyValue(DistributedSystemConstants.Files.Enterprise.PATH, "server.startidrange");
        }

        /**
         * Returns CURRENTBATCHEND of the server.startidrange row as text, or null when the row is
         * absent.
         */
        private static String getStartIDFromDB() throws DataAccessException {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SeqGenState"));
            selectQuery.addSelectColumn(Column.getColumn("SeqGenState", "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("SeqGenState","SEQNAME"), "server.startidrange", 0));

            DataObject dataObject = DataAccess.get(selectQuery);
            if(!dataObject.isEmpty()){
                return String.valueOf(dataObject.getFirstValue("SeqGenState","CURRENTBATCHEND"));
            }
            return null;
        }


        /**
         * Saves the file value as CURRENTBATCHEND of a new server.startidrange row. getStartID
         * calls this only after getStartIDFromDB found no row.
         */
        private static void insertIntoSeqGenState(String startIDFromFile) throws DataAccessException {
            Row row = new Row("SeqGenState");
            row.set("SEQNAME","server.startidrange");
            row.set("CURRENTBATCHEND", startIDFromFile);
            final DataObject dataObject = new WritableDataObject();
            dataObject.addRow(row);
            DataAccess.add(dataObject);
        }


        /**
         * Returns true only when server.type is stored in SystemConfigurations and isConverted in
         * the enterprise properties parses as true. If reading the file throws IOException, the
         * result is the database check alone. The ID converters below call this, and getStartID,
         * on every use.
         */
        public static boolean isConverted(){
            boolean warmStart = getServerTypeFromDB() != null;
            try {
                    warmStart = warmStart && Boolean.parseBoolean(PropertiesFileUtil.getPropertyValue(DistributedSystemConstants.Files.Enterprise.PATH, "isConverted"));
            } catch (IOException e) {
                DistributedSystemUtil.log(e);
            }
            return warmStart;
        }

        /**
         * Writes every DiscoveryChanges row as one JSON line, sorted on ID, between the
         * StartedProcessingFor and CompletedProcessingFor marker lines. The markers are written
         * even for an empty table, in which case 0 is returned. Otherwise the ID of the last row
         * written is returned.
         */
        static long loadADChangesToStream(final OutputStream stream) throws IOException, DataAccessException {
            stream.write("StartedProcessingFor=DiscoveryChanges\n".getBytes());
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DiscoveryChanges"));
            selectQuery.addSelectColumn(Column.getColumn("DiscoveryChanges", "*"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("DiscoveryChanges",
                    "ID"), true));
            final DataObject dataObject = PersistenceDBUtil.getPersistenceLite().get(selectQuery);
            final int size = dataObject.size("DiscoveryChanges");
            long maxID = 0;
            if (size > 0) {
                final Iterator rows = dataObject.getRows("DiscoveryChanges");
                Row row = null;
                while (rows.hasNext()) {
                    row = (Row) rows.next();
                    stream.write((row.getAsJSON().toString() + "\n").getBytes());
                }
                if (row != null) {
                    maxID = Long.valueOf(row.get("ID").toString());
                }
            }
            stream.write("CompletedProcessingFor=DiscoveryChanges\n".getBytes());
            stream.flush();
            return maxID;
        }

        /**
         * Holds the latest rediscovery thread, so reDiscoverDomainThread can skip starting another
         * while it is alive.
         */
        private static Thread reDiscoverDomainThread = null;
        /**
         * Creates the thread without starting it; its task logs any reflection or data-access
         * failure.
         */
        private static void setReDiscoverDomainThread() {
            reDiscoverDomainThread = new Thread(() -> {
                try {
                    reDiscoverDevices();
                } catch (DataAccessException | ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                    DistributedSystemUtil.log(e);
                }
            });
        }
        /**
         * Runs only when the admin server properties report the integration flag and no earlier
         * rediscovery thread is alive. DiscoveryChanges is emptied on the caller's thread before
         * the new thread starts.
         */
        public static void reDiscoverDomainThread() throws IOException, DataAccessException {
            if (AdminServerProperties.getAdminServerProperties().isIntegratedToLog360() && (reDiscoverDomainThread == null || !reDiscoverDomainThread.isAlive())) {
                CommonUtil.getPersistenceLite().delete(new DeleteQueryImpl("DiscoveryChanges"));
                setReDiscoverDomainThread();
                reDiscoverDomainThread.start();
            }
        }
        /**
         * For each configured domain, loads SyncInitiator by name and calls its static
         * reSync(Long, Integer, boolean) twice, first with 3 and then with 5 as the second
         * argument. Because reSync is static, the object passed to invoke is not used as a
         * receiver. After all domains an immediate sync is requested. An exception on one domain
         * ends the loop and skips that sync.
         */
        static void reDiscoverDevices() throws DataAccessException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {

            // Get all domain_ids
            DistributedSystemProperties.LOGGER.info("Rediscovering DomainObject before full sync");
            DataObject domainIDsDataObject = getListOfDomainIds();
            Iterator domainIDsIterator = domainIDsDataObject.getRows("ADSDomainConfiguration");
            while (domainIDsIterator.hasNext()) {
                Row row = (Row) domainIDsIterator.next();
                long domainID = (long) row.get("DOMAIN_ID");
                DistributedSystemProperties.LOGGER.info("Running full discovery for the domain ID : " + domainID);
                Class syncInitiator = Class.forName("com.calvodex.ela.server.common.discovery.windows.domain.ADSync.SyncInitiator");
                Method reSync = syncInitiator.getMethod("reSync", Long.class, Integer.class, boolean.class);
                reSync.invoke(syncInitiator, domainID, 3, true);
                reSync.invoke(syncInitiator, domainID, 5, true);
            }
            ManagedServerSyncScheduler.syncNow(DistributedSystemConstants.RequestFrom.DOMAIN_REDISCOVERY);

        }
        private static DataObject getListOfDomainIds() throws DataAccessException {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
            selectQuery.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"));
            return PersistenceDBUtil.getPersistenceLite().get(selectQuery);
        }


        /**
         * Adds the start ID to each element in place. Example: with start ID 3000000000, [5, 7]
         * becomes [3000000005, 3000000007]. The list must support set. Nothing changes when the
         * server is not converted.
         */
        public static void convertIDsForConvertedMS(final List<Long> idList) throws IOException {
                if(isConverted()){
                    final long startId = getStartID();
                    IntStream.range(0, idList.size()).forEachOrdered(i -> idList.set(i, idList.get(i) + startId));
                }
        }

        /**
         * Single-value form of the shift: with start ID 3000000000, 5 becomes 3000000005.
         */
        public static Long convertIDsForConvertedMS(Long id) throws IOException {
            return isConverted() ? (id + getStartID()) : id;
        }

        /**
         * Reverses convertIDsForConvertedMS in place, so 3000000005 goes back to 5 with that start
         * ID.
         */
        public static void revertIDsForConvertedMS(final Long[] value) throws IOException {
            if (isConverted()) {
                long startId = getStartID();
                for (int i = 0; i < value.length; i++) {
                    value[i] = value[i] - startId;
                }
            }
        }

        public static Long revertIDsForConvertedMS(Long value) throws IOException {
            return isConverted() ? (value - getStartID()) : value;
        }

        /**
         * Writes isDeleted=true to the enterprise properties. An IOException is logged at INFO and
         * swallowed.
         */
        static void saveDeletedInfo(){
            try {
                updateEnterpriseProperties("isDeleted", "true");
            } catch (IOException e){
                DistributedSystemProperties.LOGGER.log(Level.INFO,"Problem while accessing enterprise.txt file to update delete status");
            }
        }

        /**
         * Requests the keystore archive from the admin server with process 9 and this server's
         * sequence number. On STATUS_CODE "1", the body is saved under conf, unpacked there with
         * the start ID as the key string, deleted and then checked by verifyChecksum. Only a
         * non-success status leads to the single retry; a checksum mismatch returns false at once.
         */
        public static boolean fetchKeystore(boolean retryOnce) throws IOException, EnterpriseException, ModuleException,
                BaseStatusCode, InterruptedException, DistributedSystemException.ManagedServerNotReachableException,
                DistributedSystemException.UnknownManagedServerException {

            DistributedSystemProperties.LOGGER.info("DistributedSystemUtils.fetchKeyStore :: Making call to Admin Server");
            DistributedSystemServletHandler.HttpParameter process = new DistributedSystemServletHandler.HttpParameter("process", (short) 9);
            DistributedSystemServletHandler.HttpParameter sequenceID = new DistributedSystemServletHandler.HttpParameter("sequenceID", ProductUniqueSeqGenerator.getCurrentSeqNumber());

            String sevenZipHome = System.getProperty("server.home") + File.separator + "tools" + File.separator + "archiver";
            NVPair pragma = new NVPair("Pragma", "no-cache");
            NVPair[] headers = new NVPair[]{pragma};

            ArrayList<DistributedSystemServletHandler.HttpParameter> httpParameters = new ArrayList<DistributedSystemServletHandler.HttpParameter>();
            httpParameters.add(process);
            httpParameters.add(sequenceID);

            HTTPResponse httpResponse = DistributedSystemServletHandler.adminServerGetRequest(httpParameters, headers);
            if (httpResponse.getHeader("STATUS_CODE").equals(String.valueOf(1))) {

                String keystoreAndChecksumPath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "keystoreAndChecksum.zip";
                FileOutputStream fos = new FileOutputStream(keystoreAndChecksumPath);
                InputStream is = httpResponse.getInputStream();
                try {
                    byte[] b = new byte[1024];
                    int c;
                    // Copies the body in 1 KB chunks. Copy errors are printed and not rethrown,
                    // and both streams are closed in finally.
                    while ((c = is.read(b)) != -1) {
                        fos.write(b, 0, c);
                    }
                    fos.flush();
                }catch (Exception e){
                    DistributedSystemProperties.LOGGER.info("Exception while fetching keystore and Checksum file");
                    e.printStackTrace();
                }finally {
                    fos.close();
                    is.close();
                }
                DistributedSystemProperties.LOGGER.info("keystore and Checksum file received");

                SevenZipUtil.unZip(new File(keystoreAndChecksumPath), new File(System.getProperty("server.home") + File.separator + "conf"), null, null, String.valueOf(DistributedSystemUtil.ManagedServerUtil.getStartID()), null, sevenZipHome);
                FileHandler.deleteFile(keystoreAndChecksumPath);
                if(verifyChecksum(System.getProperty("server.home") + File.separator + "conf")){
                    DistributedSystemProperties.LOGGER.info("Files extracted and verified");
                    return true;
                }
            }else if(retryOnce){
                DistributedSystemProperties.LOGGER.info("DistributedSystemUtils.fetchKeyStore::Fetching keystore failed for first time, Retrying once");
                return fetchKeystore(false);
            }
            DistributedSystemProperties.LOGGER.info("DistributedSystemUtils.fetchKeyStore :: Could not fetch keystore from Admin Server");
            return false;
        }
    }




    /**
     * Reads ASTableSyncInfo sorted on SYNC_ORDER. The three helpers below take this DataObject, so
     * the list and the map keep that order.
     */
    static DataObject getTablesToSyncDO() throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ASTableSyncInfo"));
        selectQuery.addSelectColumn(Column.getColumn("ASTableSyncInfo", "*"));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("ASTableSyncInfo",
                "SYNC_ORDER"), true));
        return PersistenceDBUtil.getPersistenceLite().get(selectQuery);
    }


    /**
     * Returns table names in SYNC_ORDER, keeping any duplicates.
     */
    static ArrayList<String> getTablesToSyncList(final DataObject tablesToSync) throws DataAccessException {
        final ArrayList<String> tableToSyncList = new ArrayList<>();
        final Iterator iterator = tablesToSync.getRows("ASTableSyncInfo");
        while (iterator.hasNext()) {
            final Row row = (Row) iterator.next();
            final String tableName = (String) row.get("TABLE_NAME");
            tableToSyncList.add(tableName);
        }
        return tableToSyncList;
    }

    /**
     * Maps TABLE_NAME to COLUMN_NAME. A repeated table name keeps its first position in the
     * LinkedHashMap but takes the last row's column.
     */
    static LinkedHashMap<String, String> getTablesToSyncMap(DataObject tablesToSync) throws DataAccessException {
        final LinkedHashMap<String, String> tableToSyncMap = new LinkedHashMap<>();
        final Iterator iterator = tablesToSync.getRows("ASTableSyncInfo");
        while (iterator.hasNext()) {
            final Row row = (Row) iterator.next();
            final String tableName = (String) row.get("TABLE_NAME");
            final String columnName = (String) row.get("COLUMN_NAME");
            tableToSyncMap.put(tableName, columnName);
        }
        return tableToSyncMap;
    }

    /**
     * Includes only tables with a non-null START_ID_COLUMN; the HashMap does not keep SYNC_ORDER.
     */
    static HashMap<String, String> getTablesToAddStartID(final DataObject tablesToSync) throws DataAccessException {
        final HashMap<String, String> tablesToAddStartID = new HashMap<>();
        final Iterator iterator = tablesToSync.getRows("ASTableSyncInfo");
        while (iterator.hasNext()) {
            final Row row = (Row) iterator.next();
            final String tableName = (String) row.get("TABLE_NAME");
            final String columnName = (String) row.get("START_ID_COLUMN");
            if (columnName != null) {
                tablesToAddStartID.put(tableName, columnName);
            }
        }
        return tablesToAddStartID;
    }

    /**
     * @return httpParameter created from given parameter values
     */
    static String formHttpParameter(final String headerName, final Object value){
        // Joins the name and the value's string form with "=" and applies no URL encoding, so
        // ("process", 9) gives "process=9".
        return (headerName + "=" + value);
    }

    /**
     * @return http parameters formed from all given parameters
     */
    static String formHttpParameters(final ArrayList<DistributedSystemServletHandler.HttpParameter> additionalHeaders){
        // Appends each parameter's string form followed by "&", then drops the final "&", so [a,
        // b] gives "a&b". An empty list throws EmptyParametersException, which also keeps
        // substring from getting -1.
        if(additionalHeaders.size()<=0){
            throw new DistributedSystemException.EmptyParametersException();
        }
        final StringBuilder additionalHeadersString = new StringBuilder();
        for(DistributedSystemServletHandler.HttpParameter additionalHeader : additionalHeaders){
            additionalHeadersString.append(additionalHeader).append("&");
        }
        return additionalHeadersString.substring(0, additionalHeadersString.length()-1);
    }

    /**
     * Wraps a single key and value for the request helpers that take a parameter list.
     */
    static ArrayList<DistributedSystemServletHandler.HttpParameter> createSingleHttpParameterArrayList(final String key, final String value){
        final ArrayList<DistributedSystemServletHandler.HttpParameter> httpParameters = new ArrayList<>();
        httpParameters.add(new DistributedSystemServletHandler.HttpParameter(key, value));
        return httpParameters;
    }

    static NVPair[] createSingleNVPairArray(final String key, final String value){
        return new NVPair[]{new NVPair(key, value)};
    }


    /**
     * @return stack trace of exception object as String
     */
    static String getStackTrace(final Throwable throwable) {
        // The PrintWriter flushes automatically and the text is read inside the inner block, so
        // the full trace is captured. If closing throws IOException, the throwable's message is
        // returned instead of the trace.
        try (StringWriter stringWriter = new StringWriter();) {
            try (PrintWriter printWriter = new PrintWriter(stringWriter, true);) {
                throwable.printStackTrace(printWriter);
                return stringWriter.toString();
            }
        } catch (final IOException e) {
            DistributedSystemUtil.log(e);
            return throwable.getMessage();
        }
    }


    /**
     * Logs at SEVERE with an empty message, so the attached throwable is the entry's only content.
     */
    public static void log(final Throwable thrown) {
        DistributedSystemProperties.LOGGER.log(Level.SEVERE, "", thrown);
    }

    static void log(final String msg, final Throwable thrown) {
        DistributedSystemProperties.LOGGER.log(Level.SEVERE, msg, thrown);
    }

    static void log(final Level level, final String msg, final Throwable thrown) {
        DistributedSystemProperties.LOGGER.log(level, msg, thrown);
    }
    
    public static String getBuildNumber(){
        return CommonUtil.getBuildNumber();
    }



    /**
     * Closes quietly: null is ignored, and a close failure is logged rather than thrown.
     */
    static void safeClose(final AutoCloseable autoCloseable) {
        try {
            if (autoCloseable != null) {
                autoCloseable.close();
            }
        } catch (Exception e) {
            log(e);
        }
    }


    public static void safeClose(final Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            log(e);
        }
    }


    /**
     * Closes only the response's input stream; a failure to get or close it is printed.
     */
    static void safeClose(final HTTPResponse rsp) {
        try{
            if (rsp != null) {
                safeClose(rsp.getInputStream());
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }



    /**
     * Deletes without throwing. The outcome is logged only at FINER, so a file that was not
     * deleted shows up only at that level.
     */
    static void safeDeleteFile(final String filePath) {
        try {
            final boolean deleted = new File(filePath).delete();
            DistributedSystemProperties.LOGGER.log(Level.FINER, "DistributedSystemFunctions.safeDeleteFile() : filePath "
                    + "{0}, deleted = {1}", new Object[]{filePath, deleted});
        } catch (Exception e) {
            DistributedSystemUtil.log(e);
        }
    }



    /**
     * Writes one key to the enterprise properties file through PropertiesFileUtil.
     */
    public static void updateEnterpriseProperties(final String key, final String value) throws IOException{
        PropertiesFileUtil.updateProperties(DistributedSystemConstants.Files.Enterprise.PATH, key, value);
    }

    /**
     * Reads the whole file, removes the key and writes all properties back. A missing key leaves
     * the content unchanged, but the file is still rewritten.
     */
    public static void deleteKeyFromEnterpriseProperties(String path, String key) throws IOException{
        Properties returnedProperties = PropertiesFileUtil.getPropertiesFromFile(path);
        returnedProperties.remove(key);
        PropertiesFileUtil.updatePropertiesFile(returnedProperties,path);
    }

    /**
     * Records the current time as Started_At in the build file
     */

    public static void updateServerStartStatus() {
        // Started_At takes Date.toString(), so the value uses the JVM's default time zone and that
        // method's fixed format. Failures are logged.
        try{
            PropertiesHandler.updateProperties(DistributedSystemConstants.Files.Build.PATH,"Started_At", new Date().toString());
        }catch (Exception e){
            log(e);
        }
    }



    /**
     * Returns null when the key is absent; an IOException from reading the file propagates.
     */
    public static String getPropertyValue(String path, String key) throws IOException{
        Properties prop = getPropertiesFromFile(path);
        return prop.getProperty(key);
    }



    /**
     * Properties.load(InputStream) reads the file as ISO-8859-1.
     */
    static Properties getPropertiesFromFile(String path) throws IOException{
        File propertyTxtFile = new File(path);
        Properties properties = new Properties();
        properties.load(new FileInputStream(propertyTxtFile));
        return properties;
    }




    /**
     * Lines are appended without separators, so text split across lines is joined directly before
     * org.json's XML.toJSONObject converts it.
     */
    public static JSONObject convertXMLToJSON(String xmlFilePath) throws IOException, JSONException{
        BufferedReader br = new BufferedReader(new FileReader(xmlFilePath));

        String line;
        StringBuilder xmlFileData = new StringBuilder();
        while ((line = br.readLine()) != null) {
            xmlFileData.append(line);
        }
        JSONObject xmlJSONObj = XML.toJSONObject(xmlFileData.toString());
        return xmlJSONObj;
    }


    /**
     * Returns CONF_VALUE of the server.type row, or null when the row is missing or the query
     * fails; isConverted relies on that null.
     */
    public static String getServerTypeFromDB(){
        String serverType = null;
        try{
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SystemConfigurations"));
            selectQuery.addSelectColumn(Column.getColumn("SystemConfigurations", "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("SystemConfigurations", "CONF_NAME"), "server.type", 0));
            final DataObject dataObject = DataAccess.get(selectQuery);
            serverType = dataObject.isEmpty() ? null : (String) dataObject.getFirstValue("SystemConfigurations",
                    "CONF_VALUE");
        }catch (Exception e){
            log(e);
        }
        return serverType;
    }

    /**
     * For "postgres" the super-user password is passed. If PostgreSQL answers "password
     * authentication failed", the JVM exits with status -2, and any other PSQLException leaves the
     * result null. Other servers connect without a password, and their errors propagate.
     */
    public static Connection getDBConnection(String superUserPassword, String dbserver) throws Exception{
        Connection conn = null;
        boolean isPostgres = "postgres".equals(dbserver);
        if(isPostgres) {
            try {
                conn = ConnectionUtil.getConnection(dbserver, superUserPassword, true);
            } catch (PSQLException pe) {
                if (pe.getMessage().contains("password authentication failed")) {
                    System.exit(-2);
                }
            }
        }else{
            conn = ConnectionUtil.getConnection(dbserver);
        }
        return conn;
    }

    /**
     * Adds a new server.type row. A DataAccessException is rethrown as DistributedException
     * carrying only its message.
     */
    public static void updateServerTypeInDB(String serverType) throws DistributedSystemException.DistributedException{
        try{
            Row row = new Row("SystemConfigurations");
            row.set("CONF_NAME", "server.type");
            row.set("CONF_VALUE", serverType);
            final DataObject dataObject = new WritableDataObject();
            dataObject.addRow(row);
            PersistenceDBUtil.getPersistenceLite().add(dataObject);
        }catch (DataAccessException e){
            throw new DistributedSystemException.DistributedException(e.getMessage());
        }
    }

    /**
     * For a 200 response the whole body is read as UTF-8 and parsed, and an empty body gives an
     * empty object. Any other status returns an object holding only ERROR_CODE. Read or parse
     * errors are printed and an empty object is returned, so callers check for keys rather than
     * catch exceptions.
     */
    static JSONObject getJSONObjFromHttpResponse(final HTTPResponse response){
        JSONObject retJson = new JSONObject();
        BufferedReader br = null;
        try {
            int responseCode = response.getStatusCode();
            if(responseCode == 200){
                br = new BufferedReader(new InputStreamReader(response.getInputStream(), StandardCharsets.UTF_8));
                String line;
                StringBuilder sb = new StringBuilder();

                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                line = sb.toString();
                if(!"".equals(line)){
                    retJson = new JSONObject(line);
                }
            }else{
                retJson.put("ERROR_CODE", responseCode);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            safeClose(br);
        }
        return retJson;
    }

    /**
     * Copies every request parameter into one HttpParameter per name, using the first value as
     * getParameter returns it. When HANDSHAKE_KEY is present, the RestAPIKey instance is obtained
     * first.
     */
    public static ArrayList<DistributedSystemServletHandler.HttpParameter> getHttpParameters(HttpServletRequest request){
        ArrayList<DistributedSystemServletHandler.HttpParameter> list = new ArrayList<>();
        if(request.getParameter("HANDSHAKE_KEY")!=null) {
            RestAPIKey.getInstance();
        }
        Enumeration<String> paramKeys = request.getParameterNames();
        while (paramKeys.hasMoreElements()) {
            String name = paramKeys.nextElement();
            list.add(new DistributedSystemServletHandler.HttpParameter(name, request.getParameter(name)));
        }
        return list;
    }

    /**
     * Sends 1 for a non-distributed server, 2 for the admin server and 3 for other distributed
     * servers; isValidManagedServer accepts 3 or a missing header.
     */
    public static void setServerTypeHeader(final HttpServletResponse response){
        response.setHeader("SERVER_TYPE",
                String.valueOf(
                        DistributedSystemProperties.getInstance().isDistributedServer()
                                ? (DistributedSystemProperties.getInstance().isAdminServer()
                                ? 2 : 3)
                                : 1
                )
        );
    }

    /**
     * Reads checksums.txt from the folder and compares the SHA-2 sum of every other file that has
     * an entry. Files without an entry are skipped, a null local sum does not count as a mismatch,
     * and the first mismatch returns false. A missing folder makes listFiles return null, and
     * requireNonNull then throws.
     */
    public static boolean verifyChecksum(String parentFolder) throws BaseStatusCode, IOException {
        Properties checksums = FileHandler.filetoProperties(parentFolder + File.separator + "checksums.txt");
        for (File file : Objects.requireNonNull(new File(parentFolder).listFiles(file1 -> !file1.getName().equals("checksums.txt")))) {
            String remoteChecksum = checksums.getProperty(file.getName());
            if(remoteChecksum!=null) {
                String localChecksum = null;
                localChecksum = CipherUtil.getSHA2Sum(new File(parentFolder + File.separator + file.getName()));
                DistributedSystemProperties.LOGGER.info("Local checksum of file "+file.getName()+ " ::" + localChecksum);
                DistributedSystemProperties.LOGGER.info("Remote checksum of file "+file.getName()+ " ::" + remoteChecksum);
                if(localChecksum != null && !localChecksum.equals(remoteChecksum)){
                    return false;
                }
            }
        }
        return true;
    }
}
