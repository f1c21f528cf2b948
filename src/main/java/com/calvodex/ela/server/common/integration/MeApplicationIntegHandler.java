/*
 * Registers a parent product's host as an application server. The host and the app type are looked
 * up by product name in database tables, combined into an ADDSERVER request, and passed to
 * LogSourceUtil. The lookup helpers throw when nothing is found, and addAsApplication logs and
 * swallows every failure.
 */
package com.calvodex.ela.server.common.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.logsource.LogSourceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeApplicationIntegHandler {

	/**
	 * Product names that the integration listener's postUpdate registers as an application.
	 */
	public static List<String> defaultAddOnIntegrationApps = Arrays.asList("CalvoDex PAM360");
	private static final Logger LOGGER = Logger.getLogger(MeApplicationIntegHandler.class.getName());

	public static String getHost(String productName) throws Exception {
		
		Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"),productName , 0);
		List<String> tableList = new ArrayList<String>();
		tableList.add("ADSProducts");
		tableList.add("ADSProductDetails");
	    DataObject dO = CommonUtil.getPersistence().get(tableList,c);
	    // Only emptiness is checked. The host is read from the ADSProductDetails row fetched
	    // together with the matching ADSProducts rows.
	    if(!dO.isEmpty()) {
	    		Row productRow = dO.getRow("ADSProductDetails");
	    		String host = (String)productRow.get("HOST");
	    		return host;
	    }
	    throw new Exception("Host not found");
	}
	
	public static String getAppType(String productName) throws Exception {
		try {
			Criteria criteria = new Criteria(Column.getColumn("ProductNameToAppTypeMapping", "PRODUCT_NAME"), productName, 0);

			DataObject dobj = PersistenceDBUtil.getPersistence().get("ProductNameToAppTypeMapping", criteria);
			if(dobj.isEmpty()) {
				throw new Exception("Cannot retrive app type from product name");			
			}
			// When several rows match the name, only the first row's APP_TYPE is used.
			Row ruleinfo = dobj.getFirstRow("ProductNameToAppTypeMapping");
			return (String) ruleinfo.get("APP_TYPE");
		} catch (Exception e) {

			e.printStackTrace();
			// The trace is printed here and the same exception is rethrown, so addAsApplication
			// sees it too.
			throw e;

		}
	}

	public static void addAsApplication(String productName) {
		try {
			String host = getHost(productName);
			// The request always sends a one-element DEVICE_NAME array holding the host, category
			// Unix and source id 1.
			JSONObject addServerParams = new JSONObject().put("operation", "ADDSERVER")
					.put("DEVICE_NAME", new JSONArray().put(host)).put("APPTYPE", getAppType(productName))
					.put("DEVICE_CATEGORY", "Unix").put("DEVICE_SOURCE_ID", 1);
			JSONObject res = LogSourceUtil.addApplicationServer(addServerParams);
			// A non-zero STATUS_CODE is turned into an exception carrying STATUS_MSG, so it
			// reaches the shared handler below.
			if ((int) res.get("STATUS_CODE") != 0) {
				throw new Exception((String) res.get("STATUS_MSG"));
			}
		} catch (Exception e) {
			// Failures are not rethrown, so the caller's update flow continues.
			LOGGER.log(Level.INFO, "Exception while adding Host");
			e.printStackTrace();
		}
	}

}
