/*
 * Reports where the product's database keeps its data, keyed by the server that holds it, and
 * describes that location as JSON for disk-usage diagnostics. The DBType system property picks the
 * layout. For mssql the details come from ELADUUtil, for postgres the path is
 * server.dir/pgsql/data, and any other value is handled as MySQL under server.dir. Building the
 * map also sets dbType, parentLocation and categoryFileName as side effects, which the getters and
 * getCategoryInfo then read.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.modules;

import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.settings.systemdiagnostics.diskutilization.util.ELADUUtil;
import com.calvodex.itsf.common.database.handlers.DataBaseHandlerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Database implements ELAModule {

	private static final Logger LOGGER = Logger.getLogger(Database.class.getName());
	private String dbType = "pgsql";
	private String categoryFileName = "postgres.exe";
	private String parentLocation = System.getProperty("db.home");

	/**
	 * Must stay declared after dbType, categoryFileName and parentLocation. Initializers run in
	 * source order, so if this line came first, those defaults would overwrite the values assigned
	 * by the populate call.
	 */
	Map<String, List<String>> catHostNameToLocationMap = populateCatHostNameToLocationMap();

	@Override
	public Map<String, List<String>> populateCatHostNameToLocationMap() {
		Map<String, List<String>> catHostnameToSubLocations = new HashMap<>();
		// Replaces the pgsql default, so with the property unset this becomes postgres.
		dbType = System.getProperty("DBType", "postgres");
		if (dbType.equals("mssql")) {
			DataBaseHandlerFactory.getInstance().getDataBaseHandler().getDataBaseName();
			Map<String, String> mssqlDetails = ELADUUtil.getMssqlDiskDetailsMap();
			// The map gets one entry, keyed by the SERVER_NAME value and holding the LOCATION
			// value.
			catHostnameToSubLocations.put(mssqlDetails.get("SERVER_NAME"), new ArrayList<>(Arrays.asList(new String[] { mssqlDetails.get("LOCATION") })));
		} else if (dbType.equals("postgres")) {
			parentLocation = System.getProperty("server.dir") + File.separator + "pgsql";
			String location = parentLocation + File.separator + "data";
			catHostnameToSubLocations.put(ELAModule.getServerFromLocation(location), new ArrayList<>(Arrays.asList(new String[] { location })));
		} else {
			// Any DBType other than mssql or postgres lands here, and the binary name and folder
			// depend on the host OS.
			if (ServerDetailsBean.getInstance().isWindows()) {
				categoryFileName = "mysqld-nt.exe";
				parentLocation = System.getProperty("server.dir") + File.separator + "mysql";
				String location = parentLocation + File.separator + "data";
				catHostnameToSubLocations.put(ELAModule.getServerFromLocation(location), new ArrayList<>(Arrays.asList(new String[] { location })));
			} else {
				categoryFileName = "mysqld";
				// The path goes through bin and back up with .., for example
				// /opt/app/bin/../mysql/data. The .. stays as text and is not resolved.
				parentLocation = System.getProperty("server.dir") + File.separator + "bin" + File.separator + ".." + File.separator + "mysql";
				String location = parentLocation + File.separator + "data";
				catHostnameToSubLocations.put(ELAModule.getServerFromLocation(location), new ArrayList<>(Arrays.asList(new String[] { location })));
			}
		}
		return catHostnameToSubLocations;
	}

	/**
	 * For mssql this still holds the db.home property value, since that branch never assigns
	 * parentLocation.
	 */
	public String getParentLocation() {
		return parentLocation;
	}

	@Override
	public Map<String, List<String>> getCatHostNameToLocationMap() {
		return this.catHostNameToLocationMap;
	}

	protected String getCategoryFileName() {
		return categoryFileName;
	}

	@Override
	public JSONObject getCategoryInfo(Long subCategoryId) {
		JSONObject categoryInfo = new JSONObject();
		try {
			String location = ELADUUtil.getLocationFromSubCategoryId(subCategoryId);

			categoryInfo.put("LOCATION", location);
			categoryInfo.put("ROOT_LOCATION", ELAModule.getRootLocation(location));
			categoryInfo.put("SERVER_NAME", ELADUUtil.getServerNameFromSubCategoryId(subCategoryId));
			// The description is the DB type in brackets, for example [postgres] when DBType is
			// unset.
			categoryInfo.put("CATEGORY_DESC", "[" + dbType + "]");

		} catch (JSONException ex) {
			LOGGER.log(Level.WARNING, "Exception occurred in getDatabaseCategoryInfo", ex);
		}
		return categoryInfo;
	}

}
