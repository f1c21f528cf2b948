/*
 * Brings the number of enabled cloud data sources back within the license limits, handling cloud
 * accounts and file storage sources as separate groups. checkAndUpdateCloudSourcesStatus works out
 * how many sources in each group exceed the allowed count and passes that excess, with the group's
 * type names, to disableDataSources. On the admin server that method forwards the request to each
 * collector in turn over HTTP, and each reply carries how many sources still need disabling.
 * Elsewhere it walks the locally running collections of those types and disables them one at a
 * time through disableDataSource, which picks the AWS or Salesforce path by the host's type. The
 * count left undisabled is returned, so callers can pass the remaining work on.
 */
package com.calvodex.ela.server.logsource.datasource.config;

import HTTPClient.HTTPResponse;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.distributed.DistributedSystemServletHandler;
import com.calvodex.ela.server.impl.CloudSourcesImpl;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.handler.AWSDataSourceHandler;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.handler.CloudDataSourceHandler;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.CommonFunctions;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CloudSourceLicenseHandler {
    private static final Logger LOGGER = Logger.getLogger(CloudSourceLicenseHandler.class.getName());

    /**
     * Values of the DATASOURCE_TYPE store parameter that identify each group; they are matched
     * against PARAM_VALUE in the local query and sent to collectors as the "type" list.
     */
    private static final String[] CLOUD_ACCOUNT_TYPES = {"SQS URL for Cloudtrail", "Salesforce Event Log"};
    private static final String[] FILE_STORAGE_TYPES = {"S3 Server Access Log"};

    public static void checkAndUpdateCloudSourcesStatus() {

        // Stays 0 if the count query fails, so a database error disables nothing in this group.
        long disableCloudAccounts = 0;
        int allowedCloudAccounts = CloudSourcesImpl.getInstance().getAllowedCloudAccounts();
        try {
            // Excess over the license: for example, 5 configured and 3 allowed gives 2 to disable,
            // while zero or a negative result means the group is within its limit.
            disableCloudAccounts = CommonFunctions.getDataSourceCount(LogFormats.CLOUD_ACCOUNT_TYPES, true) - allowedCloudAccounts;
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "Exception while performing license expiry handling. Exception - ", e);
        }
        if(disableCloudAccounts > 0) {
            disableDataSources(disableCloudAccounts, CLOUD_ACCOUNT_TYPES);
        }

        long disableFileStorageSources = 0;
        // File storage sources get their own limit only while cloud accounts are allowed;
        // otherwise the cloud account limit (0 or less) is used, so with 0 allowed and 3 S3
        // sources all 3 are disabled.
        int allowedFileStorageDataSources = (allowedCloudAccounts > 0) ? CloudSourcesImpl.getInstance().getAllowedS3Sources() : allowedCloudAccounts;
        try {
            disableFileStorageSources = CommonFunctions.getDataSourceCount(LogFormats.FILE_STORAGE_TYPES, true) - allowedFileStorageDataSources;
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "Exception while performing license expiry handling. Exception - ", e);
        }
        if(disableFileStorageSources > 0) {
            disableDataSources(disableFileStorageSources, FILE_STORAGE_TYPES);
        }
    }

    /**
     * Disables up to dataSourceCount sources whose type is in types and returns how many could not
     * be disabled, which is 0 when the request was fully met.
     */
    public static long disableDataSources(long dataSourceCount, String[] types) {
        if (ServerDetailsBean.getInstance().isAdminServer()) {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("Collectors"));
            sql.addSelectColumn(Column.getColumn("Collectors", "COLLECTOR_STATUS"));
            sql.addSelectColumn(Column.getColumn("Collectors", "CID"));

            try {
                DataObject dobj = DataAccess.get(sql);
                Iterator itr = dobj.getRows("Collectors");
                // Each collector receives the count still outstanding and answers with what
                // remains, so the loop stops once the collectors together have disabled enough;
                // e.g. with 4 requested, the first collector disables 3 and returns 1, and the
                // next collector receives 1.
                while (itr.hasNext() && dataSourceCount > 0) {
                    Row collectorRow = (Row) itr.next();
                    ArrayList<DistributedSystemServletHandler.HttpParameter> httpParameters = new ArrayList<>();
                    httpParameters.add(new DistributedSystemServletHandler.HttpParameter("request", new JSONObject().put("dataSourceCount", dataSourceCount).put("type", JSONUtil.stringArrayToJSONArray(types))));
                    HTTPResponse httpResponse = DistributedSystemServletHandler.managedServerPostRequest((long) collectorRow.get("CID"), "/distributed/disableDataSources", httpParameters, true, true);
                    String result = RestAPIUtil.getString(httpResponse.getInputStream());
                    dataSourceCount = Long.parseLong(new JSONObject(result).getJSONObject("response").get("dataSourceCount").toString());
                }
            } catch (Exception e) {
                // Any failure, including an error from one collector, ends the loop, and the count
                // from the last successful reply is returned.
                LOGGER.log(Level.WARNING, "Exception while processing license handling to managed server. Exception:", e);
            }
        } else {
            // Applied when reading rows from the fetched data rather than in the query, this keeps
            // only store configurations whose DATASOURCE_TYPE parameter is one of the given types.
            Criteria criteria = new Criteria(Column.getColumn("ITSStoreConfigParams", "PARAM_VALUE"), types, QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("ITSStoreConfigParams", "PARAM_NAME"), "DATASOURCE_TYPE", QueryConstants.EQUAL));
            SelectQuery selectQuery = LogStoreUtil.getStoreConfigQuery();
            selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "Hosts", new String[]{"DEVICE_ID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("Hosts", "*"));
            selectQuery.addSelectColumn(Column.getColumn("HostDetails", "*"));
            selectQuery.addSortColumn(new SortColumn("ELAConfiguredLogCollection", "LAST_MSG_TIME", true));
            // Only collections with status code 1 are fetched, ordered by LAST_MSG_TIME, so
            // candidates are disabled in that order.
            selectQuery.setCriteria(new Criteria(Column.getColumn("ELAConfiguredLogCollection", "STATUS_CODE"), 1, QueryConstants.EQUAL));
            try {
                DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
                Iterator itr = dataObject.getRows("ITSStoreConfigParams", criteria);
                while (itr.hasNext() && dataSourceCount > 0) {
                    Row storeConfigRow = (Row) itr.next();
                    String collectionConfigId = storeConfigRow.get("COLLECTION_CONFIG_ID").toString();
                    // Walks from the store parameter row to its collection and then to the
                    // configured format, which holds the format id and the host id.
                    Row elaConfiguredLogCollectionRow = dataObject.getRow("ELAConfiguredLogCollection", storeConfigRow);
                    Row elaConfiguredFormatsRow = dataObject.getRow("ELAConfiguredLogFormats", elaConfiguredLogCollectionRow);
                    long formatId = (long) elaConfiguredFormatsRow.get("FORMAT_ID");
                    LogFormats format = LogFormats.getFormat(formatId);
                    String hostId = elaConfiguredFormatsRow.get("DEVICE_ID").toString();
                    // The type filter has already been turned into the iterator, so the variable
                    // is reused here to find this host's details row.
                    criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), hostId, QueryConstants.EQUAL);
                    Row deviceDetailsRow = dataObject.getRow("HostDetails", criteria);
                    // TYPE selects the branch taken in disableDataSource.
                    String deviceType = (String) deviceDetailsRow.get("TYPE");
                    try {
                        boolean disabledStatus = disableDataSource(deviceType, format, hostId, collectionConfigId, dataObject);
                        if(disabledStatus) {
                            dataSourceCount--;
                        }
                    } catch (BaseStatusCode e) {
                        // A status code equal to 1030041 also counts as one handled source; any
                        // other status code leaves the count unchanged, and the loop moves on to
                        // the next row.
                        if(e.equals(BaseStatusCode.getBaseStatusCode(1030041))) {
                            dataSourceCount--;
                        }
                        LOGGER.log(Level.INFO, "Exception occurred while enabling or disabling data source. Exception: ", e);
                    }
                }
            } catch (DataAccessException e) {
                LOGGER.log(Level.WARNING, "Exception while performing license expiry handling. Exception - ", e);
            }
        }
        return dataSourceCount;
    }

    /**
     * Disables one data source according to the device type and returns true when the caller's
     * count should drop; device types other than AWS and SALESFORCE do nothing and return false.
     */
    private static boolean disableDataSource(String deviceType, LogFormats logFormat, String hostId, String collectionConfigId, DataObject dataObject) throws BaseStatusCode, DataAccessException {
        switch (deviceType) {
            case "AWS":
                // The SOURCE, REGION and DATASOURCE_TYPE parameters are all read from the already
                // fetched data for this collection, and each lookup expects its row to be present.
                Criteria criteria = new Criteria(Column.getColumn("ITSStoreConfigParams", "COLLECTION_CONFIG_ID"), collectionConfigId, QueryConstants.EQUAL);
                String source = dataObject.getRow("ITSStoreConfigParams", criteria.and(new Criteria(Column.getColumn("ITSStoreConfigParams", "PARAM_NAME"), "SOURCE", QueryConstants.EQUAL))).get("PARAM_VALUE").toString();
                String region = dataObject.getRow("ITSStoreConfigParams", criteria.and(new Criteria(Column.getColumn("ITSStoreConfigParams", "PARAM_NAME"), "REGION", QueryConstants.EQUAL))).get("PARAM_VALUE").toString();
                String logMode = dataObject.getRow("ITSStoreConfigParams", criteria.and(new Criteria(Column.getColumn("ITSStoreConfigParams", "PARAM_NAME"), "DATASOURCE_TYPE", QueryConstants.EQUAL))).get("PARAM_VALUE").toString();
                // Passes, as a separate flag alongside the type itself, whether the data source
                // type is the SQS CloudTrail one.
                AWSDataSourceHandler.enableOrDisableDataSource(logFormat, hostId, collectionConfigId, source, region, logMode.equals("SQS URL for Cloudtrail"), true, logMode, false);
                return true;
            case "SALESFORCE":
                JSONObject request = new JSONObject();
                request.put("hostId", hostId);
                // Every collection configuration whose HOST_ID parameter equals this host is
                // disabled, not only the one the caller found; the request object is reused, with
                // collectionConfigId replaced on each pass.
                Criteria sfCriteria = new Criteria(Column.getColumn("ITSStoreConfigParams", "PARAM_NAME"), "HOST_ID", QueryConstants.EQUAL);
                sfCriteria = sfCriteria.and(new Criteria(Column.getColumn("ITSStoreConfigParams", "PARAM_VALUE"), hostId, QueryConstants.EQUAL));
                Iterator iterator = DBHandler.getPersistenceObject().get("ITSStoreConfigParams", sfCriteria).getRows("ITSStoreConfigParams");
                while (iterator.hasNext()) {
                    Row storeConfigRow = (Row) iterator.next();
                    String sfCollectionConfigID = storeConfigRow.get("COLLECTION_CONFIG_ID").toString();
                    request.put("collectionConfigId", sfCollectionConfigID);
                    CloudDataSourceHandler.disableDataSource(request, DeviceCategory.SALESFORCE, logFormat);
                }
                break;
        }
        return false;
    }
}
