/*
 * Decides whether a request's client address lies in one of the countries selected for a
 * conditional access factor, and stores and reads that factor's settings. Settings are a JSON
 * string in FACTOR_VALUES of the IDMFConditionalAccessFactorsConfiguration row for factorTagId.
 * isMatches resolves the client address through CAPUtil, allowing for configured proxy servers. It
 * skips site-local addresses and asks an external IP location service, whose base address is a
 * product parameter, for the country code. The country list offered for configuration comes from
 * the ADSCountries table.
 */
package com.calvodex.idmf.fw.conditionalaccess.policies.factoranalyzers;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.RestAPI;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.idmf.fw.conditionalaccess.policies.CAPUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CAPGeoLocationAnalyzer implements CAPFactorAnalyzerInterface {

    private static Logger logger = Logger.getLogger(CAPGeoLocationAnalyzer.class.getName());
    
    /**
     * Constant names serve as JSON keys: SELECTED_COUNTRY_CODES in the stored settings,
     * COUNTRY_CODE in the location service reply and COUNTRY_LIST in the configuration payload.
     */
    public static enum UI_CONSTANTS{
        COUNTRY_LIST,
        SELECTED_COUNTRY_CODES,
        COUNTRY_NAME,
        COUNTRY_CODE,
        REGION,
        CITY
    }
    
    private Integer factorTagId;
    /**
     * Name of the product parameter holding the location service base address, not the address
     * itself.
     */
    private static final String IP_LOCATION_FINDER_URL = "IP_LOCATION_FINDER_URL";

    public CAPGeoLocationAnalyzer(Integer factorTagId) {
        this.factorTagId=factorTagId;
    }

    @Override
    public JSONObject getConfigurationDetails() {
        JSONObject details=new JSONObject();
        try {
            
            details.put(UI_CONSTANTS.COUNTRY_LIST.toString(), getCountryDetails());
            
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception", ex);
        }
        return details;
    }
    
    @Override
    public JSONObject getConditionDetails() {
        // On a missing row or bad JSON the empty object is returned, which makes isMatches fail
        // its FACTOR_VALUES lookup and return false.
        JSONObject details = new JSONObject();
        try {
            Row row = (Row) DBUtil.getRowFromTable("IDMFConditionalAccessFactorsConfiguration", "FACTOR_TAG_ID", factorTagId);
            details.put("FACTOR_VALUES", new JSONObject(row.get("FACTOR_VALUES").toString()));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception", ex);
        }
        return details;
    }

    @Override
    public Object createCondition(DataObject dobj,JSONObject fctrDetails)throws DataAccessException {

        Row dvcrow = new Row("IDMFConditionalAccessFactorsConfiguration");
        // The id is taken from the new row before it is added to the data object, so the caller
        // receives the value the stored row carries.
        Object factorTagId = dvcrow.get("FACTOR_TAG_ID");
        dvcrow.set("FACTOR_VALUES", fctrDetails.toString());
        dobj.addRow(dvcrow);
        return factorTagId;
    }
    
    @Override
    public boolean isMatches() {
        try {
            JSONObject factorValues = getConditionDetails().getJSONObject("FACTOR_VALUES");
            JSONArray selectedCountryCodes = factorValues.getJSONArray(UI_CONSTANTS.SELECTED_COUNTRY_CODES.toString());
            // PROXY_SERVERS is a comma-separated list that is passed on so the real client address
            // can be chosen over a proxy hop.
            String[] proxyIPs = factorValues.optString("PROXY_SERVERS").split(",");
            InetAddress remoteAddress = CAPUtil.getParsedRequest().getRemoteAddress(proxyIPs);
            if(remoteAddress.isSiteLocalAddress()){
                return false; //Site local addresses are not supposed to work on internet
            }
            // With no selected countries, no lookup is made and the method returns false.
            if (selectedCountryCodes.length() > 0) {
                JSONObject locationInfo = getLocationDetails(remoteAddress.getHostAddress());
                if (locationInfo != null) {
                    // The comparison is exact and case-sensitive: selected ["US","IN"] with a
                    // reply code "IN" matches, while "in" would not.
                    String accessedCountry = locationInfo.getString(UI_CONSTANTS.COUNTRY_CODE.toString());
                    for (int i = 0; i < selectedCountryCodes.length(); i++) {
                        if (selectedCountryCodes.getString(i).equals(accessedCountry)) {
                            return true;
                        }
                    }
                    return false;
                }
            } 
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception", ex);
        }
        // Reached when no countries are selected, the lookup returned null or an exception
        // occurred.
        return false;
    }

    @Override
    public Integer getFactorTagId() {
        return factorTagId;
    }

    private JSONObject getLocationDetails(final String ipAddress) {
        JSONObject result = null;
        try {
            String ipLocationUrl = CommonUtil.getProductParamValue(IP_LOCATION_FINDER_URL);
            URL ipLocationServiceQuery = new URL(ipLocationUrl+ "getipinfo?ip="+ipAddress+"&type=json");
            HttpURLConnection urlConnection = (HttpURLConnection) ipLocationServiceQuery.openConnection();
            urlConnection.setRequestMethod(RestAPI.HTTPMethod.GET.toString());
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                StringBuilder jsonString = new StringBuilder("");
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Lines are joined with newlines and the whole body is parsed once the stream
                    // ends.
                    jsonString.append(line + "\n");
                }
                result = new JSONObject(jsonString.toString());
            } finally {
                // The connection is closed whether reading succeeded or not; the reader itself is
                // closed by try-with-resources first.
                urlConnection.disconnect();
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception", ex);
        }
        return result;
    }

    public static JSONArray getCountryDetails() {
        JSONArray countries = new JSONArray();
        try {
            DataObject dobj = CommonUtil.getPersistenceLite().get("ADSCountries", (Criteria) null);
            if (!dobj.isEmpty()) {
                Iterator itr = dobj.getRows("ADSCountries");
                while (itr.hasNext()) {
                    // Each row is converted on its own, so a row that fails conversion is logged
                    // and left out while the rest are still returned.
                    try {
                        countries.put(com.calvodex.ads.fw.db.util.DBUtil.getRowAsJSON((Row) itr.next()));
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception", ex);
                    }
                }
            }
        } catch (DataAccessException ex) {
            logger.log(Level.INFO, "Exception", ex);
        }
        return countries;
    }

    @Override
    public void setUsageStatisticsData(Properties usageProp) {
        // Only records that a geolocation factor exists; no country details are reported.
        usageProp.put("GEO_LOC_ENABLED", true);
    }

}
