/*
 * Static helpers shared across the module. The methods read, write and delete name/value rows in
 * configuration tables, where each row has a CONF_NAME and a CONF_VALUE column. They also apply an
 * XSLT file to a DOM source, combine query criteria, flag JSON entries that already exist in the
 * database, validate names and ports, and build agent configuration JSON. The agent methods read
 * through getLogCollectorConfiguration and getConfValueFromConfTable.
 * updateConfigurationForConfTable sends each request to the add-or-update method or the delete
 * method.
 */
package com.calvodex.itsf.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.itsf.common.io.IOUtil;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.util.AgentUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ITSFCommonUtil {
	
	private static final Logger LOGGER = Logger.getLogger(ITSFCommonUtil.class.getName());
	
	public static final int TRUE = 1;
	public static final int FALSE = 0;
	public static final int EXCEPTION = -1;

	/**
	 * Character class used by isInvalidName: a name is rejected if any one of these punctuation
	 * characters appears anywhere in it.
	 */
	public static final String NAME_PATTERN = "[$&+,:;=\\\\\\\\?@#|/'<>.^*()%!-]"; 
	/**
	 * Anchored pattern used by isValidNamePattern: the whole string may hold only ASCII letters,
	 * digits, Unicode letters, whitespace, underscore, hyphen or plus. Because of the * quantifier
	 * an empty string also matches.
	 */
	public static final String VALID_PATTERN = "^[A-Za-z0-9 \\_\\-\\p{L}+\\s]*$";
	
	public static String getCurrentDataBaseName() {
		return PersistenceInitializer.getConfigurationValue("DBName");
	}
	
	/**
	 * Returns CONF_VALUE from the first row whose CONF_NAME equals confName; any further matches
	 * are ignored. Returns null both when no row matches and when the query fails (the failure is
	 * logged), so callers cannot tell the two apart.
	 */
	public static Object getConfValueFromConfTable(String tableName, String confName) {
		
		Object confvalue = null;
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(Column.getColumn(tableName, "*"));
			Criteria criteria = new Criteria(Column.getColumn(tableName, "CONF_NAME"), confName, QueryConstants.EQUAL);
			sq.setCriteria(criteria);
			DataObject keyStoreDO = PersistenceHandler.getPersistence().get(sq);
			if (keyStoreDO.isEmpty()) {
				return null;
			} else {
				confvalue = keyStoreDO.getFirstRow(tableName).get("CONF_VALUE");
			}
			
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception at getConfValueFromConfTable(): ", exp);
		}
		return confvalue;
	}
	
	public static Object getLogCollectorConfiguration(String confName) {
		return getConfValueFromConfTable("LogCollectorConfiguration", confName);
	}
	
	/**
	 * Upserts one pair: the first matching row gets its CONF_VALUE replaced, or else a new row is
	 * added. Either way the DataObject is written back in the single update call below. Database
	 * errors reach the caller.
	 */
	public static void addorUpdateConfigurationForConfTable(String tableName, String confName, String confValue) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn(tableName, "CONF_NAME"), confName, QueryConstants.EQUAL);
		DataObject configurationDO = PersistenceHandler.getPersistence().get(tableName, criteria);
		if (!configurationDO.isEmpty()) {
			Row row = configurationDO.getFirstRow(tableName);
			row.set("CONF_VALUE", confValue);
			configurationDO.updateRow(row);
			LOGGER.info("Configuration Row is updated");
		} else {
			Row row = new Row(tableName);
			row.set("CONF_NAME", confName);
			row.set("CONF_VALUE", confValue);
			configurationDO.addRow(row);
			LOGGER.info("Configuration Row is Created");
		}
		PersistenceHandler.getPersistence().update(configurationDO);
		LOGGER.info("Value of " + confName +" is updated in " + tableName + "table");
	}
	
	public static void deleteConfigurationForConfTable(String tableName, String confName) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn(tableName, "CONF_NAME"), confName, QueryConstants.EQUAL);
		LOGGER.info("Value of " + confName +" deleted from " + tableName + "table");
		PersistenceHandler.getPersistence().delete(criteria);
	}
	
	/**
	 * Adds or updates the pair when isAddOrUpdate is true and deletes it otherwise. Any failure
	 * returns false instead of throwing, and the exception is not logged here. The value is stored
	 * as text through String.valueOf, so 8080 becomes "8080" and null becomes the string "null".
	 */
	public static boolean updateConfigurationForConfTable(String tableName, String parameter, Object value, boolean isAddOrUpdate) {
		boolean status = true;
		try {
			if (isAddOrUpdate) {
				addorUpdateConfigurationForConfTable(tableName, parameter, String.valueOf(value));
			} else {
				deleteConfigurationForConfTable(tableName, parameter);
			}
		} catch (Exception e) {
			status = false;
		}
		return status;
	}
	
	/**
	 * Applies the stylesheet at xsltPath to xmlSource and writes the result as UTF-8 text to
	 * outputPath. Failures are logged rather than thrown, so the caller cannot tell whether output
	 * was produced.
	 */
	public static void transformXmlDocument(DOMSource xmlSource, String xsltPath, String outputPath) {
		InputStream xsltInputStream = null;
		OutputStreamWriter writer = null;
		File file = null;
		FileOutputStream fout = null;
		try {
			File xsltFile = new File(xsltPath);
			xsltInputStream = new FileInputStream(xsltFile);
			javax.xml.transform.Source xsltSource = new StreamSource(xsltInputStream);
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer(xsltSource);
			file = new File(outputPath);
			try {
				fout = new FileOutputStream(file);
			} catch (FileNotFoundException fnfe) {
				// If the output file cannot be opened, this is logged at INFO and the method
				// returns; the finally block still runs for the open stylesheet stream.
				LOGGER.log(Level.INFO, "Could not open file {0}", outputPath);
				return;
			}
			writer = new OutputStreamWriter(fout, Charset.forName("UTF-8"));

			StreamResult result = new StreamResult(writer);
			transformer.transform(xmlSource, result);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		} finally {IOUtil.closeReaderWriter(null, writer);
			IOUtil.closeIOStream(xsltInputStream, fout);
		}
	}
	
	/**
	 * Joins the two criteria with AND when both are given. If either is null the other is returned
	 * as is, and two nulls give null.
	 */
	public static Criteria getCombinedCriteria(Criteria source, Criteria newCriteria) {
		if(source != null)
    	{
    		if(newCriteria != null)
    		{
    			return source.and(newCriteria);
    		}
    		else
    		{
    			return source;
    		}
    	}
    	else
    	{
    		return newCriteria;
    	}
	}
	
	/**
	 * Sets isCheckedDisabled on each JSON entry to whether its sourceKey value already exists in
	 * the database. The collected values become an IN condition on condnColumn, ANDed into the
	 * caller's query, which is therefore modified. Each matching row's dbKey value is lowercased
	 * and passed through InetAddressHandler.getNameFromFQDN, then compared with the lowercased
	 * entry name, so "HOST1" matches a stored "host1". The array is changed in place and returned.
	 */
	public static JSONArray findConflictOverDiscoveryObject(JSONArray resultJsonArray, String sourceKey, String dbKey, Column condnColumn, SelectQueryImpl query) {
		HashSet<String> deviceSet = new HashSet<>();
		for(int index = 0; index < resultJsonArray.length(); index++) {
			try {
				JSONObject jsonObject = resultJsonArray.getJSONObject(index);
				if (jsonObject.has(sourceKey)) {
					deviceSet.add(jsonObject.optString(sourceKey, null));
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);

			}
		}
		try {
			Criteria criteria = new Criteria(condnColumn, deviceSet.toArray(new String[deviceSet.size()]), QueryConstants.IN, false);
			if (query.getCriteria() != null) {
				criteria = query.getCriteria().and(criteria);
			}
			query.setCriteria(criteria);
			DataObject dobj = PersistenceHandler.getPersistenceLite().get(query);
			// When no rows match, no entry receives the isCheckedDisabled key at all.
			if(!dobj.isEmpty()) {
				Iterator<?> iterator = dobj.getRows(condnColumn.getTableAlias());
				HashSet<String> alreadyAdded = new HashSet<>();
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					alreadyAdded.add(InetAddressHandler.getNameFromFQDN(row.get(dbKey).toString().toLowerCase()));
				}
				for(int index = 0; index < resultJsonArray.length(); index++) {
					try {
						JSONObject jsonObject = resultJsonArray.getJSONObject(index);
						String deviceName = jsonObject.optString(sourceKey, null);
						jsonObject.put("isCheckedDisabled", alreadyAdded.contains(deviceName.toLowerCase()));
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, e.getMessage(), e);
					}
				}
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		return resultJsonArray;
	}
	
	/**
	 * True when name contains at least one character from NAME_PATTERN; for example, "web.server"
	 * is invalid because of the dot.
	 */
	public static boolean isInvalidName(String name) {
        Pattern invalidCharactersPattern = Pattern.compile(NAME_PATTERN);
    	Matcher matcher = invalidCharactersPattern.matcher(name);
        if (matcher.find()) {
            return true;
        }
        return false;
    }
	
	/**
	 * Although find is used, the anchors in VALID_PATTERN force the entire string to match: "web
	 * server_1" passes and "web.server" fails.
	 */
	public static boolean isValidNamePattern(String name) {
		Pattern validCharactersPattern = Pattern.compile(VALID_PATTERN);
		Matcher matcher = validCharactersPattern.matcher(name);
		if (matcher.find()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Accepts ports 2 through 65534; 0, 1, 65535 and negatives return false.
	 */
	public static boolean isValidPort(int port) {
		return (port > 1 && port < 65535) ? true : false;
	}
	
	/**
	 * A positive MAX_AGENT_DATA_FOLDER is multiplied by 1024 and truncated to an int, so 2.5
	 * becomes 2560; zero or a negative value is stored as the Double unchanged. Only JSONException
	 * is caught here.
	 */
	public static void getAgentConfigurationDetails(JSONObject collectorInfo) {
		try {
			Double dataFolderSize = new Double(ITSFCommonUtil.getLogCollectorConfiguration("MAX_AGENT_DATA_FOLDER").toString());

			collectorInfo.put("MIN_AGENT_SUPPORT_VERSION", LCCommonDataProvider.getWinAgentMinSupportedVersion());
			collectorInfo.put("DATA_FOLDER_SIZE", dataFolderSize > 0 ? (int) (dataFolderSize * 1024) : dataFolderSize);
			collectorInfo.put("AGENT_AUTO_UPGRADE", Boolean.parseBoolean(ITSFCommonUtil.getLogCollectorConfiguration("AGENT_AUTO_UPGRADE").toString()));
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "Exception while Loading Agent Configuration : ", e);
		}
	}

	/**
	 * Unlike getAgentConfigurationDetails, this puts the raw stored DATA_FOLDER_SIZE with no
	 * scaling, and every exception reaches the caller.
	 */
	public static JSONObject loadAgentConfiguration() throws Exception {
		JSONObject agentConfiguration = new JSONObject();
		agentConfiguration.put("ACCESS_LEVEL", AgentUtil.getAccessLevel());
		agentConfiguration.put("DATA_FOLDER_SIZE", ITSFCommonUtil.getLogCollectorConfiguration("MAX_AGENT_DATA_FOLDER"));
		agentConfiguration.put("AGENT_AUTO_UPGRADE", Boolean.parseBoolean(ITSFCommonUtil.getLogCollectorConfiguration("AGENT_AUTO_UPGRADE").toString()));
		agentConfiguration.put("PENDING_AGENT_COUNT", ITSFLogCollectorUtil.getPendingAgentCount());
		return agentConfiguration;
	}
	
	/**
	 * True only when logFormat exactly equals, case-sensitively, one of the six fixed format
	 * names.
	 */
	public static boolean addLogFormatEntryIfEmpty(String logFormat) {
		ArrayList<String> formatsList = new ArrayList<>(Arrays.asList("Mitre-4624-4625-528-529",
				"Mitre-4688", "Mitre-7045-4697", "Mitre-Non-EventID-Rules", "Mitre-NonSkip-Rules", "Mitre-Skip-Rules"));
		return formatsList.contains(logFormat);
	}
}
