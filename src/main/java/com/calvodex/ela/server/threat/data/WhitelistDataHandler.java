/*
 * Manages whitelisted threat sources (IP addresses, IP ranges, CIDR blocks, URLs, email addresses
 * and domains): it classifies raw strings, validates or imports CSV uploads, adds and deletes
 * entries, and updates descriptions. CSV rows are split on commas outside quotes, typed by
 * getIpUrlCIDRDomainFromSource, and rewritten from CIDR to an IP range. They are then either only
 * checked (validateCSVFile) or stored through validateAndAddToWhitelistedSource, which delegates
 * to ThreatManagementAPI. Failures reach callers as BaseStatusCode values, and the static
 * errorSourceValue holds the source that last failed. Successful changes write technician audit
 * entries.
 */
package com.calvodex.ela.server.threat.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.alerts.AlertsConstants;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.ela.server.threat.ThreatManagementAPI;
import com.calvodex.ela.server.threat.analytics.ThreatIntegrationDataHandler;
import com.calvodex.ela.server.threat.constants.ThreatFeedType;
import com.calvodex.ela.server.threat.constants.ThreatSourceValue;
import com.calvodex.ela.server.threat.util.IPtoCIDR;
import com.calvodex.ela.server.threat.util.ThreatManagementAlertUtil;
import com.calvodex.ela.server.threat.util.ThreatManagementUtil;
import com.calvodex.itsf.common.threat.analytics.ITSThreatConstants;
import com.zoho.za.dae.database.DBManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.net.util.SubnetUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhitelistDataHandler {
    /**
     * Resource bundle used to build the localized text attached to the 4097 and 10006 status
     * codes.
     */
    ProductBundle i18n = ProductBundle.getInstance();
    /**
     * Static, so one value is shared by every caller and thread. Both CSV passes reset it to null,
     * failures set it to the offending source, and each successful add clears it again.
     */
    public static String errorSourceValue = null;

    private static WhitelistDataHandler instance = null;
    public static final Logger LOGGER = Logger.getLogger(WhitelistDataHandler.class.getName());


    /**
     * Lazily creates the single instance; synchronized so concurrent first calls cannot create
     * two.
     */
    public static synchronized WhitelistDataHandler getInstance() {
        if (instance == null) {
            instance = new WhitelistDataHandler();
        }
        return instance;
    }

    public static boolean isSourceFormatValid(ThreatSourceValue threatSourceValue) throws BaseStatusCode {
        try {
            ProductBundle i18n = ProductBundle.getInstance();
            if (threatSourceValue.threatFeedType.toString().equalsIgnoreCase(ThreatFeedType.IP.toString())) {
                if (threatSourceValue.threatValue.contains("-")) {
                    String[] multiIPs = threatSourceValue.threatValue.split("-");
                    if (IPtoCIDR.ip2long(multiIPs[0]) > IPtoCIDR.ip2long(multiIPs[1])) {
                        throw BaseStatusCode.getBaseStatusCode(4097, i18n.getString("ela.whitelist.start.and.end.iprange.error"));
                    }
                    return ThreatManagementUtil.isSourceRegexMatched(new ThreatSourceValue(threatSourceValue.threatFeedType, multiIPs[0])) && ThreatManagementUtil.isSourceRegexMatched(new ThreatSourceValue(threatSourceValue.threatFeedType, multiIPs[1]));
                } else if (threatSourceValue.threatValue.contains(",")) {
                    String[] sources = threatSourceValue.threatValue.split(",");
                    for (String singleSource : sources) {
                        if (!ThreatManagementUtil.isSourceRegexMatched(new ThreatSourceValue(threatSourceValue.threatFeedType, singleSource))) {
                            return false;
                        }
                    }
                    return true;
                } else {
                    return ThreatManagementUtil.isSourceRegexMatched(threatSourceValue);
                }
            } else {
                return ThreatManagementUtil.isSourceRegexMatched(threatSourceValue);
            }
        } catch (Exception e) {
            return false;
        }
    }

    public JSONObject getPageInfo() throws JSONException {
        JSONObject pageInfo = new JSONObject();
        pageInfo.put("BANNER_DETAILS", ThreatIntegrationDataHandler.getAdvancedThreatBannerDetails());
        return pageInfo;
    }

    /**
     * Imports a CSV with the source in column one and an optional description in column two. Each
     * row is added with isImported true, so rows get no audit entry of their own; one import entry
     * is written after the last row. A row that is already whitelisted (7938) or overlapping
     * (10006) is skipped and the import goes on. Any other failure stops the import at that row,
     * and earlier rows stay added.
     */
    public void processCSVFile(UploadedFileItem fileItem, String userName) throws Exception {
        DiskFileItem diskFileItem = fileItem.getDiskFileItem();
        errorSourceValue = null;
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(diskFileItem.getInputStream()))) {
            String record;
            while ((record = bufferedReader.readLine()) != null) {
                // Splits only on commas followed by an even number of double quotes, that is,
                // commas outside quotes: "\"a,b\",desc" yields "\"a,b\"" and "desc".
                String[] records = record.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
                String[] finalRecord = new String[3];
                int length = records.length;
                finalRecord[0] = records[0].startsWith("\"") ? records[0].substring(1, records[0].length() - 1) : records[0];
                // A missing description becomes a single space rather than null.
                finalRecord[1] = length > 1 ? records[1].startsWith("\"") ? records[1].substring(1, records[1].length() - 1) : records[1] : " ";
                // Classification and the CIDR parse below both use the raw first column, not the
                // unquoted value.
                finalRecord[2] = getIpUrlCIDRDomainFromSource(records[0]).optString("feed_type", null);
                if (finalRecord[2].equalsIgnoreCase(ThreatFeedType.CIDR.toString())) {
                    SubnetUtils sub = new SubnetUtils(records[0]);
                    finalRecord[0] = sub.getInfo().getNetworkAddress() + "-" + sub.getInfo().getBroadcastAddress();
                    finalRecord[2] = ThreatFeedType.IP.toString();
                }
                ThreatSourceValue threatSourceValue = new ThreatSourceValue(ThreatFeedType.valueOf(finalRecord[2].toUpperCase()), finalRecord[0]);
                try {
                    validateAndAddToWhitelistedSource(threatSourceValue, finalRecord[1], userName, true);
                } catch (BaseStatusCode ex) {
                    // Records the value after any rewriting by validateAndAddToWhitelistedSource.
                    // A later successful row sets it back to null.
                    errorSourceValue = threatSourceValue.threatValue;
                    if (!ex.equals(BaseStatusCode.getBaseStatusCode(7938)) && !ex.equals(BaseStatusCode.getBaseStatusCode(10006)))
                        throw ex;
                } catch (Exception importException) {
                    LOGGER.log(Level.SEVERE, "Error while importing the file : {0} , Info:{1} ", new Object[]{diskFileItem.getName(), importException.getMessage()});
                    throw BaseStatusCode.getBaseStatusCode(65535);
                }
            }
            // Reached only if every row was added or skipped, and written once per file, naming
            // the file.
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.WHITELIST_SOURCE, ELATechnicianAuditEntry.AuditActions.IMPORT, "AUDIT_ADD_WHITELIST_SOURCE", fileItem.getFileName(), "ads.technician_audit.success.message").commitEntry();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Error while reading the file : {0} , Info:{1} ", new Object[]{diskFileItem.getName(), e.getMessage()});
            throw BaseStatusCode.getBaseStatusCode(6663);
        }
    }

    /**
     * Dry run of an upload with the same parsing as processCSVFile and no writes; it stops at the
     * first bad row. In addition, it rejects descriptions over 1000 characters and reports
     * already-whitelisted single values. Ranges are not checked against existing entries here.
     */
    public void validateCSVFile(UploadedFileItem fileItem) throws JSONException, BaseStatusCode {
        DiskFileItem diskFileItem = fileItem.getDiskFileItem();
        String sourceValue = null;
        errorSourceValue = null;
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(diskFileItem.getInputStream()))) {
            String record;
            while ((record = bufferedReader.readLine()) != null) {
                String[] records = record.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
                String[] finalRecord = new String[3];
                int length = records.length;
                finalRecord[0] = records[0].startsWith("\"") ? records[0].substring(1, records[0].length() - 1) : records[0];
                finalRecord[1] = length > 1 ? records[1].startsWith("\"") ? records[1].substring(1, records[1].length() - 1) : records[1] : " ";
                finalRecord[2] = getIpUrlCIDRDomainFromSource(records[0]).optString("feed_type", null);
                // Keeps the unquoted source from before the CIDR rewrite, so the
                // IllegalArgumentException handler can report what the user wrote.
                sourceValue = finalRecord[0];
                if (finalRecord[2].equalsIgnoreCase(ThreatFeedType.CIDR.toString())) {
                    SubnetUtils sub = new SubnetUtils(records[0]);
                    // A /32 block has equal network and broadcast addresses, so it becomes a
                    // single address instead of a one-address range.
                    if (sub.getInfo().getNetworkAddress().equalsIgnoreCase(sub.getInfo().getBroadcastAddress())) {
                        finalRecord[0] = sub.getInfo().getNetworkAddress();
                    } else {
                        finalRecord[0] = sub.getInfo().getNetworkAddress() + "-" + sub.getInfo().getBroadcastAddress();
                    }
                    finalRecord[2] = ThreatFeedType.IP.toString();
                }
                if (finalRecord[1].length() > 1000) {
                    throw BaseStatusCode.getBaseStatusCode(4097, i18n.getString("ela.whitelist.range.exceed") + " - " + finalRecord[0]);
                }
                ThreatSourceValue threatSourceValue = new ThreatSourceValue(ThreatFeedType.valueOf(finalRecord[2].toUpperCase()), finalRecord[0]);
                try {
                    if (!isSourceFormatValid(threatSourceValue)) {
                        errorSourceValue = threatSourceValue.threatValue;
                        throw BaseStatusCode.getBaseStatusCode(12033);
                    } else if (!threatSourceValue.threatValue.contains("-") && ThreatManagementAPI.isWhiteListed(threatSourceValue)) {
                        errorSourceValue = threatSourceValue.threatValue;
                        throw BaseStatusCode.getBaseStatusCode(7938);
                    }
                } catch (BaseStatusCode baseStatusCode) {
                    // Status codes raised in the try are rethrown. A 4097 is replaced with the
                    // start/end range message plus the value; any other code keeps its code and
                    // records the value.
                    if (baseStatusCode.equals(BaseStatusCode.getBaseStatusCode(4097))) {
                        throw BaseStatusCode.getBaseStatusCode(4097, i18n.getString("ela.whitelist.start.and.end.iprange.error") + " " + threatSourceValue.threatValue);
                    } else {
                        errorSourceValue = threatSourceValue.threatValue;
                        throw baseStatusCode;
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Error while reading the " + diskFileItem.getName() + " file...");
            throw BaseStatusCode.getBaseStatusCode(6663);
        } catch (IllegalArgumentException e) {
            errorSourceValue = sourceValue;
            throw BaseStatusCode.getBaseStatusCode(12033);
        }
    }

    /**
     * Loads the rows whose WHITELISTED_SOURCE_ID is among the given IDs. Each row is rebuilt from
     * its stored source and type, deleted through the API and audited one by one. IDs that match
     * no row are ignored. A stored type that valueOf rejects falls into the generic handler as
     * 65535.
     */
    public void deleteWhitelistedSource(JSONArray sourceID) throws BaseStatusCode {
        try {
            String[] sourceIDs = new String[sourceID.length()];
            for (int i = 0; i < sourceID.length(); i++) {
                sourceIDs[i] = sourceID.get(i).toString();
            }
            Criteria criteria = new Criteria(Column.getColumn("WhiteListedSources", "WHITELISTED_SOURCE_ID"), sourceIDs, 8);
            SelectQuery query = new SelectQueryImpl(Table.getTable("WhiteListedSources"));
            query.addSelectColumn(new Column("WhiteListedSources", "*"));
            query.setCriteria(criteria);
            DataObject result = DataAccess.get(query);
            Iterator<?> itr = result.getRows("WhiteListedSources");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String source = (String) row.get("WHITELISTED_SOURCE");
                String type = (String) row.get("WHITELISTED_SOURCE_TYPE");
                ThreatSourceValue threatSourceValue = new ThreatSourceValue(ThreatFeedType.valueOf(type), source);
                ThreatManagementAPI.deleteWhitelistedSource(threatSourceValue);
                new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.WHITELIST_SOURCE, ELATechnicianAuditEntry.AuditActions.DELETE, "AUDIT_DELETE_WHITELIST_SOURCE", threatSourceValue.threatValue, "ads.technician_audit.success.message").commitEntry();
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Error while deleting the whitelisted source" + e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while deleting the whitelisted source" + e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    /**
     * Adds one source after normalizing it. CIDR blocks and dashed ranges are rewritten in place,
     * so the caller's object ends up holding the stored form. Single values of any type are
     * rejected as 7938 when already whitelisted. Ranges are sent straight to the API, and an
     * overlap it reports becomes 10006.
     */
    public void validateAndAddToWhitelistedSource(ThreatSourceValue threatSourceValue, String description, String userName, boolean isImported) throws BaseStatusCode {
        try {
            // CIDR
            if (threatSourceValue.threatFeedType.toString().equalsIgnoreCase("CIDR")) {
                SubnetUtils sub = new SubnetUtils(threatSourceValue.threatValue);
                threatSourceValue.threatValue = sub.getInfo().getNetworkAddress() + " - " + sub.getInfo().getBroadcastAddress();
                threatSourceValue.threatFeedType = ThreatFeedType.IP;
                JSONObject responseJson = ThreatManagementAPI.addWhitelistedSource(threatSourceValue, description, userName);
                // The API reports overlap through OVERLAPPED_RANGES. OVERLAP_RANGE_TYPE 1 selects
                // the first message; any other type selects the second, but both use code 10006.
                if (responseJson.has("OVERLAPPED_RANGES")) {
                    if (responseJson.getInt("OVERLAP_RANGE_TYPE") == 1) {
                        throw BaseStatusCode.getBaseStatusCode(10006, i18n.getString("ela.whitelist.cidr.overlap.1") + " " + responseJson.optString("OVERLAPPED_RANGES", null));
                    } else {
                        throw BaseStatusCode.getBaseStatusCode(10006, i18n.getString("ela.whitelist.cidr.overlap.2") + responseJson.optString("OVERLAPPED_RANGES", null));
                    }
                }
            } else if (threatSourceValue.threatFeedType.toString().equalsIgnoreCase(ThreatFeedType.IP.toString())) {
                // Each comma-separated address is added unless already whitelisted. Duplicates are
                // skipped silently instead of raising 7938, and elements are not trimmed.
                if (threatSourceValue.threatValue.contains(",")) {
                    String[] sources = threatSourceValue.threatValue.split(",");
                    for (String singleSource : sources) {
                        ThreatSourceValue threatSourceValue1 = new ThreatSourceValue(threatSourceValue.threatFeedType, singleSource);
                        if (!ThreatManagementAPI.isWhiteListed(threatSourceValue1)) {
                            ThreatManagementAPI.addWhitelistedSource(threatSourceValue1, description, userName);
                        }
                    }
                } else if (threatSourceValue.threatValue.contains("-")) {
                    String[] splitSources = threatSourceValue.threatValue.split("-");
                    threatSourceValue.threatValue = (splitSources[0].equals(splitSources[1])) ? splitSources[0] : splitSources[0] + " - " + splitSources[1];
                    JSONObject responseJson = ThreatManagementAPI.addWhitelistedSource(threatSourceValue, description, userName);
                    if (responseJson.has("OVERLAPPED_RANGES")) {
                        if (responseJson.getInt("OVERLAP_RANGE_TYPE") == 1) {
                            throw BaseStatusCode.getBaseStatusCode(10006, i18n.getString("ela.whitelist.cidr.overlap.1") + " " + responseJson.optString("OVERLAPPED_RANGES", null));
                        } else {
                            throw BaseStatusCode.getBaseStatusCode(10006, i18n.getString("ela.whitelist.cidr.overlap.2") + responseJson.optString("OVERLAPPED_RANGES", null));
                        }
                    }
                } else {
                    if (ThreatManagementAPI.isWhiteListed(threatSourceValue)) {
                        throw BaseStatusCode.getBaseStatusCode(7938);
                    } else {
                        ThreatManagementAPI.addWhitelistedSource(threatSourceValue, description, userName);
                    }
                }
            } else {
                if (ThreatManagementAPI.isWhiteListed(threatSourceValue)) {
                    throw BaseStatusCode.getBaseStatusCode(7938);
                } else {
                    ThreatManagementAPI.addWhitelistedSource(threatSourceValue, description, userName);
                }
            }
            // Imports skip the per-source audit entry because processCSVFile writes one for the
            // whole file. The audited value is the normalized form.
            if (!isImported) {
                new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.WHITELIST_SOURCE, ELATechnicianAuditEntry.AuditActions.ADD, "AUDIT_ADD_WHITELIST_SOURCE", threatSourceValue.threatValue, "ads.technician_audit.success.message").commitEntry();
            }
            errorSourceValue = null;
        } catch (BaseStatusCode baseStatusCode) {
            throw baseStatusCode;
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Error while adding the whitelisted source" + e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch (IllegalArgumentException e) {
            throw BaseStatusCode.getBaseStatusCode(12033);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while adding the whitelisted source" + e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    /**
     * The argument is used as a WHITELISTED_SOURCE_ID, both for the update and for looking up the
     * source text written to the audit entry. Any failure, including a failed lookup, is reported
     * as 7429.
     */
    public void updateDescription(String source, String description) throws BaseStatusCode {
        try {
            ThreatManagementAPI.updateWhitelistedSourceDescription(source, description);
            HashMap<String, Object> serverCriteriaMap = new HashMap<>();
            serverCriteriaMap.put("WHITELISTED_SOURCE_ID", source);
            String whitelistedSource = (String) DBManager.getSingleResult("WhiteListedSources", new String[]{"WHITELISTED_SOURCE_ID", "WHITELISTED_SOURCE"}, DBManager.formCriteriaMap(serverCriteriaMap), null, "WHITELISTED_SOURCE");
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.WHITELIST_SOURCE, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_WHITELIST_SOURCE", whitelistedSource, "ads.technician_audit.success.message").commitEntry();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while updating the whitelisted source description" + e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
    }

    public JSONArray getAlertSources(JSONArray sourceMessages) throws BaseStatusCode, JSONException {
        JSONArray jsonArray = new JSONArray();
        HashSet<String> sources = new HashSet<>();
        for (int i = 0; i < sourceMessages.length(); i++) {
            String sourceMessage = sourceMessages.get(i).toString();

            String[] threatSources = sourceMessage.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
            for (String threatSource : threatSources) {
                if (threatSource != null && !threatSource.equalsIgnoreCase("-") && !sources.contains(threatSource.trim())) {
                    sources.add(threatSource.trim());
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("value", threatSource.trim());
                    jsonData.put("type", getIpUrlCIDRDomainFromSource(threatSource.trim()).optString("feed_type", null));
                    jsonArray.put(jsonData);
                }
            }
        }
        return jsonArray;
    }

    /**
     * Classifies the name first, and a CIDR block is deleted as its "network-broadcast" range. For
     * an IP, if isWhiteListed still returns true after its own entry is removed, the caller gets
     * 4097. The deletion itself has already happened by then.
     */
    public void deleteWhitelistedSource(String sourceName) throws BaseStatusCode {
        try {
            JSONObject json = getIpUrlCIDRDomainFromSource(sourceName);
            ThreatSourceValue threatSourceValue = new ThreatSourceValue(ThreatFeedType.valueOf(json.optString("feed_type", null)), sourceName);
            if (threatSourceValue.threatFeedType.equals(ThreatFeedType.CIDR)) {
                SubnetUtils sub = new SubnetUtils(threatSourceValue.threatValue);
                ThreatSourceValue threatSourceValue1 = new ThreatSourceValue(ThreatFeedType.IP, sub.getInfo().getNetworkAddress() + "-" + sub.getInfo().getBroadcastAddress());
                ThreatManagementAPI.deleteWhitelistedSource(threatSourceValue1);
            } else {
                ThreatManagementAPI.deleteWhitelistedSource(threatSourceValue);
            }
            if (threatSourceValue.threatFeedType.equals(ThreatFeedType.IP)) {
                if (ThreatManagementAPI.isWhiteListed(threatSourceValue)) {
                    throw BaseStatusCode.getBaseStatusCode(4097, i18n.getString("ela.whitelist.ip.presentin.cidr"));
                }
            }
        } catch (BaseStatusCode baseStatusCode) {
            throw baseStatusCode;
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Error while deleting the whitelisted source" + e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while deleting the whitelisted source" + e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    /**
     * Returns the trimmed input under "data" and a type name under "feed_type". Patterns use find,
     * so matching part of the text is enough, and the first match in the order IP, CIDR, URL,
     * email decides; anything else is DOMAIN. feed_type is therefore never absent, which the
     * valueOf calls elsewhere rely on.
     */
    public JSONObject getIpUrlCIDRDomainFromSource(String threatSource) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        threatSource = threatSource.trim();
        jsonObject.put("data", threatSource);
        Matcher matcher = ITSThreatConstants.IP_ADDRESS.matcher(threatSource);

        if (matcher.find()) {
            jsonObject.put("feed_type", ThreatFeedType.IP.name());
            return jsonObject;
        } else if ((matcher = ITSThreatConstants.CIDR_PATTERN.matcher(threatSource)) != null && matcher.find()) {
            jsonObject.put("feed_type", "CIDR");
            return jsonObject;
        } else if ((matcher = ITSThreatConstants.URL_ADDRESS.matcher(threatSource)) != null && matcher.find()) {
            jsonObject.put("feed_type", ThreatFeedType.URL.name());
            return jsonObject;
        } else if ((matcher = ITSThreatConstants.EMAIL_PATTERN.matcher(threatSource)) != null && matcher.find()) {
            jsonObject.put("feed_type", ThreatFeedType.EMAIL.name());
            return jsonObject;
        }
        jsonObject.put("feed_type", ThreatFeedType.DOMAIN.name());
        return jsonObject;
    }

    /**
     * Fixed-size list built from Arrays.asList, so callers cannot add or remove items. The last ID
     * comes from ThreatManagementAlertUtil at each call.
     */
    public List<Long> getWhitelistableProfileIDs() {
        return Arrays.asList(AlertsConstants.EMPTY_ID, AlertsConstants.PROFILE_MYALERT,
                AlertsConstants.PROFILE_ALL, AlertsConstants.PROFILE_ASSIGNED,
                AlertsConstants.PROFILE_UNSSIGNED, AlertsConstants.PROFILE_CRITICAL,
                AlertsConstants.PROFILE_THREAT, AlertsConstants.PROFILE_STATUS,
                ThreatManagementAlertUtil.getNFID());
    }
}
