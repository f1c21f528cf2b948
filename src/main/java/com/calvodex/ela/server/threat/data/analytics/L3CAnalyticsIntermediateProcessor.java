/*
 * Loads a tab-separated intermediate threat file into the lookup trees of one provider. The first
 * line is a JSON array of column headers whose "_NAME" values locate the IP or URL-hash,
 * reputation, categories and optional CIDR columns. The name of the first column decides whether
 * every record is read as an IP record or a URL-hash record. Only records whose reputation is at
 * or below the configured minimum trustworthy reputation are stored, with category codes turned
 * into names through either a key mapping or a bit-mask table. The flag picks the new-version or
 * current-version trees, and a record that fails to parse is logged and skipped without stopping
 * the file.
 */
package com.calvodex.ela.server.threat.data.analytics;

import com.calvodex.ela.server.threat.config.ThreatConfigInfo;
import com.calvodex.ela.server.threat.constants.MapName;
import com.calvodex.ela.server.threat.data.DataStore;
import com.calvodex.ela.server.threat.data.ThreatSourceData;
import com.calvodex.ela.server.threat.data.ThreatStore;
import com.calvodex.ela.server.threat.util.IPtoCIDR;
import com.calvodex.ela.server.threat.util.SubnetUtils;
import com.zoho.log360.agent.threat.ThreatAnalyticsAgentConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class L3CAnalyticsIntermediateProcessor {
    private static final Logger LOGGER = Logger.getLogger(L3CAnalyticsIntermediateProcessor.class.getName());

    /**
     * to process intermediate file
     */
    public static void processFile(File file, Long providerId, Long fullVersion, boolean shouldLoadToNewDataTree) throws Exception {
        // The reader is closed by try-with-resources, and the charset must match the one the
        // intermediate file was written with.
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), ThreatAnalyticsAgentConstants.INTERMEDIATE_CHARSET))) {
            // The header line is required: if it is not valid JSON array text, construction throws
            // before any record is read and nothing from the file is loaded.
            String meta = bufferedReader.readLine();
            JSONArray columnHeaders = new JSONArray(meta);
            // An index of -1 means the column was not found, and the check after the loop relies
            // on that value.
            int reputationIndex = -1;
            int categoriesIndex = -1;
            int cidrIndex = -1;
            int ipUrlhashIndex = -1;
            JSONObject categoryMappings = null;
            HashMap<Integer, String> categoryMasks = new HashMap<>();
            for(int i = 0, numberOfColumns = columnHeaders.length(); i < numberOfColumns; i++) {
                JSONObject columnHeader = columnHeaders.getJSONObject(i);
                String columnName = columnHeader.getString("_NAME");
                switch (columnName) {
                    // IP and URLHASH share one index, so if a header somehow names both, the later
                    // column wins.
                    case "IP":
                    case "URLHASH":
                        ipUrlhashIndex = i;
                        break;
                    case "REPUTATION":
                        reputationIndex = i;
                        break;
                    case "CATEGORIES":
                        categoriesIndex = i;
                        // When "_MAPPINGS" is absent this stays null, and records fall back to
                        // bit-mask decoding below.
                        categoryMappings = columnHeader.optJSONObject("_MAPPINGS");
                        // Mask keys are bit positions written as strings; a non-numeric key throws
                        // here, outside the per-record catch, so the whole file is rejected.
                        JSONObject categoryMasksJO = columnHeader.optJSONObject("_MASKS");
                        if (categoryMasksJO != null) {
                            Iterator<?> keys = categoryMasksJO.keys();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                categoryMasks.put(Integer.valueOf(key), categoryMasksJO.getString(key));
                            }
                        }
                        break;
                    case "CIDR":
                        cidrIndex = i;
                        break;
                    default:
                        break;
                }
            }
            // The identifier, reputation and categories columns are mandatory, while CIDR is
            // optional and defaults to a single address later.
            if (ipUrlhashIndex == -1 || reputationIndex == -1 || categoriesIndex == -1) {
                throw new Exception();
            }
            // The record type is taken from column 0, not from the identifier column, so if column
            // 0 is neither IP nor URLHASH every record reaches the default branch and is logged as
            // a warning.
            String fileType = columnHeaders.getJSONObject(0).getString("_NAME");
            String recordLine = bufferedReader.readLine();
            Long minTrustworthyReputation = ThreatConfigInfo.getMinTrustworthyReputation();
            // Tree names are resolved once per file, not once per record.
            String treeNameIp = shouldLoadToNewDataTree ? ThreatStore.getL3CAnalyticsNewVersionTreeName(providerId, MapName.IP) : ThreatStore.getL3CAnalyticsCurrentVersionTreeName(providerId, MapName.IP);
            String treeNameIpRange = shouldLoadToNewDataTree ? ThreatStore.getL3CAnalyticsNewVersionTreeName(providerId, MapName.IP_RANGE) : ThreatStore.getL3CAnalyticsCurrentVersionTreeName(providerId, MapName.IP_RANGE);
            String treeNameURL = shouldLoadToNewDataTree ? ThreatStore.getL3CAnalyticsNewVersionTreeName(providerId, MapName.URL) : ThreatStore.getL3CAnalyticsCurrentVersionTreeName(providerId, MapName.URL);
            while (recordLine != null) {
                try {
                    // String.split drops trailing empty fields, so a record with empty trailing
                    // columns yields a shorter array, which is why the length is checked before
                    // reading reputation.
                    String[] recordValues = recordLine.split("\t");
                    switch (fileType) {
                        case "IP":
                            // The IP is the numeric form of the address, and a value that is not a
                            // number throws and skips this record.
                            Long ip = Long.parseLong(recordValues[ipUrlhashIndex]);
                            Long reputation = null;
                            // If the reputation column is past the end of the row, reputation
                            // stays null and the record is dropped without a warning.
                            if (recordValues.length > reputationIndex) {
                                reputation = Long.parseLong(recordValues[reputationIndex]);
                            }
                            // Records with a reputation above the threshold are ignored, so only
                            // values at or below it reach the stores.
                            if (null != reputation && reputation <= minTrustworthyReputation) {
                                JSONArray categories = new JSONArray();
                                if (categoryMappings != null) {
                                    // Keys with no entry in the mapping are dropped; if the
                                    // categories column is missing from the row, the index error
                                    // is caught below and the record is skipped.
                                    String[] categoryKeys = recordValues[categoriesIndex].split(",");
                                    for (String categoryKey : categoryKeys) {
                                        Object categoryMappingValue = categoryMappings.opt(categoryKey);
                                        if (categoryMappingValue != null) {
                                            categories.put(categoryMappingValue);
                                        }
                                    }
                                } else if (!categoryMasks.isEmpty()) {
                                    // Example: a value of 10 is binary 1010, so masks 1 and 3
                                    // match and both of their names are added, in HashMap key
                                    // order.
                                    int categoryKey = Integer.parseInt(recordValues[categoriesIndex]);
                                    for (Integer mask : categoryMasks.keySet()) {
                                        if ((twoPower(mask) & categoryKey) != 0) {
                                            categories.put(categoryMasks.get(mask));
                                        }
                                    }
                                }
                                ThreatSourceData threatSourceData = new ThreatSourceData(reputation, categories);
                                DataStore.getDataStore().put(treeNameIp, ip, threatSourceData);
                                long cidrValue;
                                // Without a CIDR column the prefix is 32, so the range covers only
                                // this one address.
                                if (cidrIndex != -1) {
                                    cidrValue = Long.parseLong(recordValues[cidrIndex]);
                                } else {
                                    cidrValue = 32L;
                                }
                                // The address is turned back into dotted form so the subnet helper
                                // can parse it as a CIDR string.
                                SubnetUtils subnetUtils = new SubnetUtils(IPtoCIDR.long2ip(ip) + "/" + cidrValue);
                                subnetUtils.setInclusiveHostCount(true);
                                SubnetUtils.SubnetInfo subnetInfo = subnetUtils.getInfo();
                                // The range tree gets the low and high addresses of the block as
                                // integers, next to the exact-IP entry put above.
                                ThreatStore.getThreatStore().put(treeNameIpRange, subnetInfo.asInteger(subnetInfo.getLowAddress()), subnetInfo.asInteger(subnetInfo.getHighAddress()));
                            }
                            break;
                        // URL records need no CIDR; the hash stays a string key and is not parsed.
                        case "URLHASH":
                            Long urlReputation = null;
                            if (recordValues.length > reputationIndex) {
                                urlReputation = Long.parseLong(recordValues[reputationIndex]);
                            }
                            if (null != urlReputation && urlReputation <= minTrustworthyReputation) {
                                JSONArray urlCategories = new JSONArray();
                                if (categoryMappings != null) {
                                    String[] urlCategoryKeys = recordValues[categoriesIndex].split(",");
                                    for (String categoryKey : urlCategoryKeys) {
                                        Object categoryMappingValue = categoryMappings.opt(categoryKey);
                                        if (categoryMappingValue != null) {
                                            urlCategories.put(categoryMappingValue);
                                        }
                                    }
                                } else if (!categoryMasks.isEmpty()) {
                                    int categoryKey = Integer.parseInt(recordValues[categoriesIndex]);
                                    for (Integer mask : categoryMasks.keySet()) {
                                        if ((twoPower(mask) & categoryKey) != 0) {
                                            urlCategories.put(categoryMasks.get(mask));
                                        }
                                    }
                                }
                                ThreatSourceData urlThreatSourceData = new ThreatSourceData(urlReputation, urlCategories);
                                DataStore.getDataStore().put(treeNameURL, recordValues[ipUrlhashIndex], urlThreatSourceData);
                            }
                            break;
                        default:
                            // An unrecognised file type throws here for every record, and each one
                            // is logged and skipped.
                            throw new Exception();
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "ATADataPersistException : ", e);
                }
                recordLine = bufferedReader.readLine();
            }
        }
    }

    /**
     * Caches powers of two keyed by exponent, so the mask loop does not recompute Math.pow for
     * each record; for example twoPower(3) is 8, and 8 & 10 is not 0.
     */
    private static final HashMap<Integer, Long> POWERS = new HashMap<>();
    private static long twoPower(int power) {
        return POWERS.computeIfAbsent(power, p -> (long) Math.pow(2, p));
    }
}
