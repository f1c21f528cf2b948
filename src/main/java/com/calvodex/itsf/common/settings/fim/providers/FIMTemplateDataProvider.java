/*
 * Builds JSON views of FIM templates, their location rows and the devices bound to them, read
 * through PersistenceHandler. Two query builders share the FIM_Template to FIM_TemplateRequest to
 * FIM_TemplateExclude join chain. Callers narrow the no-argument builder with setCriteria, while
 * the config variant starts from FIM_AgentTemplateMapping and sets its own criteria. Private
 * helpers then walk the fetched DataObject and turn template rows into location-group objects or
 * bare template ids. Read failures are logged at SEVERE, and the methods return what they have
 * built so far (empty, or null for getTemplateLocations) rather than throwing.
 */
package com.calvodex.itsf.common.settings.fim.providers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.fim.constants.FIMPlatforms;
import com.calvodex.itsf.common.settings.fim.util.FIMUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FIMTemplateDataProvider {

	private static final Logger LOGGER = Logger.getLogger(FIMTemplateDataProvider.class.getName());

	/**
	 * Selects all columns of the three template tables, joined on TEMPL_ID and then LOC_ID, with
	 * no criteria. Callers add the filter they need before running it, so the same join serves
	 * both the lookup by template id and the lookup by platform.
	 */
	private static SelectQuery getTemplateLocationsQuery() {
		final SelectQuery query = new SelectQueryImpl(Table.getTable("FIM_Template"));
		query.addSelectColumn(Column.getColumn("FIM_Template", "*"));
		query.addSelectColumn(Column.getColumn("FIM_TemplateRequest", "*"));
		query.addSelectColumn(Column.getColumn("FIM_TemplateExclude", "*"));
		query.addJoin(new Join("FIM_Template", "FIM_TemplateRequest", new String[] { "TEMPL_ID" }, new String[] { "TEMPL_ID" }, 1));
		query.addJoin(new Join("FIM_TemplateRequest", "FIM_TemplateExclude", new String[] { "LOC_ID" }, new String[] { "LOC_ID" }, 1));
		return query;
	}

	/**
	 * Uses the same join chain, rooted at FIM_AgentTemplateMapping and limited by a criteria on
	 * COLLECTION_CONFIG_ID with configId. Only templates mapped to that collection config, and
	 * their request and exclude rows, come back.
	 */
	private static SelectQuery getTemplateLocationsQuery(final long configId) {
		final SelectQuery query = new SelectQueryImpl(Table.getTable("FIM_AgentTemplateMapping"));
		query.addSelectColumn(Column.getColumn("FIM_AgentTemplateMapping", "*"));
		query.addSelectColumn(Column.getColumn("FIM_Template", "*"));
		query.addSelectColumn(Column.getColumn("FIM_TemplateRequest", "*"));
		query.addSelectColumn(Column.getColumn("FIM_TemplateExclude", "*"));
		query.addJoin(new Join("FIM_AgentTemplateMapping", "FIM_Template", new String[] { "TEMPL_ID" }, new String[] { "TEMPL_ID" }, 1));
		query.addJoin(new Join("FIM_Template", "FIM_TemplateRequest", new String[] { "TEMPL_ID" }, new String[] { "TEMPL_ID" }, 1));
		query.addJoin(new Join("FIM_TemplateRequest", "FIM_TemplateExclude", new String[] { "LOC_ID" }, new String[] { "LOC_ID" }, 1));
		final Criteria agentIdCriteria = new Criteria(Column.getColumn("FIM_AgentTemplateMapping", "COLLECTION_CONFIG_ID"), Long.valueOf(configId), 0);
		query.setCriteria(agentIdCriteria);
		return query;
	}

	/**
	 * Turns each FIM_Template row into an object with locations, value (TEMPL_ID) and title
	 * (TEMPL_NAME). The locations of one template are taken from the shared DataObject by passing
	 * FIMUtil.getLocations a TEMPL_ID criteria together with the platform name resolved from that
	 * template's own platform id. On a DataAccessException or JSONException the loop stops, and
	 * the groups built before it are returned.
	 */
	private static JSONArray getLocationGroupJSON(final DataObject fimDo) {
		final JSONArray locationGroups = new JSONArray();
		try {
			for (final Iterator<?> templatesItr = fimDo.getRows("FIM_Template"); templatesItr.hasNext();) {
				final JSONObject locationGroup = new JSONObject();
				final Row templateRow = (Row) templatesItr.next();
				final long templateid = (Long) templateRow.get("TEMPL_ID");
				final Criteria templateCriteria = new Criteria(Column.getColumn("FIM_Template", "TEMPL_ID"), Long.valueOf(templateid), 0);
				final long platformID = FIMUtil.getTemplatePlatform(templateid);
				final JSONArray locations = FIMUtil.getLocations(fimDo, "FIM_TemplateRequest", "FIM_TemplateExclude", templateCriteria,
						FIMPlatforms.getFIMPlatform(Long.valueOf(platformID)).getPlatFormName());
				locationGroup.put("locations", locations);
				locationGroup.put("value", templateid);
				locationGroup.put("title", (Object) templateRow.get("TEMPL_NAME"));
				locationGroups.put(locationGroup);
			}
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception in FIMTemplateDataProvider getLocationGroupJSON: " + e);
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "Exception in FIMTemplateDataProvider getLocationGroupJSON: " + e);
		}
		return locationGroups;
	}

	/**
	 * Collects only the TEMPL_ID of each FIM_Template row, in the order the DataObject yields
	 * them, as a flat array of longs.
	 */
	private static JSONArray getLocationGroupIDs(final DataObject fimDo) {
		final JSONArray locationGroups = new JSONArray();
		try {
			for (final Iterator<?> templatesItr = fimDo.getRows("FIM_Template"); templatesItr.hasNext();) {
				final JSONObject locationGroup = new JSONObject();
				final Row templateRow = (Row) templatesItr.next();
				final long templateid = (Long) templateRow.get("TEMPL_ID");
				locationGroups.put(templateid);
			}
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception in FIMTemplateDataProvider getLocationGroupIDs: " + e);
		}
		return locationGroups;
	}

	/**
	 * Resolves the device's collection config and loads the templates mapped to it. It then asks
	 * FIMUtil.getLocations for the locations of all fetched templates at once, with a null
	 * criteria and the device's platform name rather than each template's. If a
	 * DataAccessException is thrown, locations stays null and null is returned.
	 */
	public static JSONArray getTemplateLocations(final long deviceId) {
		final long configID = ITSFLogCollectorUtil.getAssociatedConfigID(deviceId);
		final SelectQuery query = getTemplateLocationsQuery(configID);
		DataObject fimDO = null;
		JSONArray locations = null;
		try {
			fimDO = PersistenceHandler.getPersistence().get(query);
			final long platformID = FIMUtil.getFIMPlatFormID(deviceId);
			locations = FIMUtil.getLocations(fimDO, "FIM_TemplateRequest", "FIM_TemplateExclude", null, FIMPlatforms.getFIMPlatform(Long.valueOf(platformID)).getPlatFormName());
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception in FIMTemplateData getTemplateLocations: " + e);
		}
		return locations;
	}

	/**
	 * Loads one template and returns its location-group object, the first entry from
	 * getLocationGroupJSON. The filter is on FIM_TemplateRequest.TEMPL_ID. If no row matches,
	 * get(0) on the empty array throws JSONException, the broad catch logs it, and the empty
	 * object created first is returned.
	 */
	public static JSONObject getTemplateLocationDetail(final long id) {
		JSONObject fimData = new JSONObject();
		JSONArray locationGroups = null;
		DataObject fimDo = null;
		try {
			final SelectQuery query = getTemplateLocationsQuery();
			query.setCriteria(new Criteria(Column.getColumn("FIM_TemplateRequest", "TEMPL_ID"), Long.valueOf(id), 0));
			fimDo = PersistenceHandler.getPersistence().get(query);
			locationGroups = getLocationGroupJSON(fimDo);
			fimData = (JSONObject) locationGroups.get(0);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in FIMTemplateDataProvider getTemplateLocationDetail: " + e);
		}
		return fimData;
	}

	/**
	 * Maps the platform name to its id through FIMPlatforms and returns an object whose
	 * LOCATION_GROUPS key holds one group per template with that PLATFORM_ID. If anything throws
	 * before the put, the key is absent and an empty object is returned.
	 */
	public static JSONObject getTemplateLocationGroups(final String platform) {
		final JSONObject fimData = new JSONObject();
		DataObject fimDo = null;
		try {
			final Long id = FIMPlatforms.getPlatformId(platform);
			final SelectQuery query = getTemplateLocationsQuery();
			query.setCriteria(new Criteria(Column.getColumn("FIM_Template", "PLATFORM_ID"), id, 0));
			fimDo = PersistenceHandler.getPersistence().get(query);
			final JSONArray locationGroups = getLocationGroupJSON(fimDo);
			fimData.put("LOCATION_GROUPS", locationGroups);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in FIMTemplateDataProvider getTemplateLocationGroups: " + e);
		}
		return fimData;
	}

	/**
	 * Takes a device id, fetches the templates mapped to its collection config, and hands the
	 * resulting DataObject to the private overload, which extracts the template ids.
	 */
	public static JSONArray getLocationGroupIDs(final long deviceId) {
		final long configId = ITSFLogCollectorUtil.getAssociatedConfigID(deviceId);
		final SelectQuery query = getTemplateLocationsQuery(configId);
		DataObject fimDo = null;
		try {
			fimDo = PersistenceHandler.getPersistence().get(query);
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception in FIMTemplateDataProvider getLocationGroupIDs: " + e);
		}
		return getLocationGroupIDs(fimDo);
	}

	/**
	 * Reads only FIM_TemplateRequest, without the template or exclude joins, and returns the
	 * INCL_LOC string of each request row of the given template. The array is empty when there are
	 * no rows or the read fails.
	 */
	public static JSONArray getTemplateLocationSummary(final long id) {
		final SelectQuery query = new SelectQueryImpl(Table.getTable("FIM_TemplateRequest"));
		query.addSelectColumn(Column.getColumn("FIM_TemplateRequest", "*"));
		query.setCriteria(new Criteria(Column.getColumn("FIM_TemplateRequest", "TEMPL_ID"), Long.valueOf(id), 0));
		final JSONArray locationGroups = new JSONArray();
		try {
			final DataObject fimDo = PersistenceHandler.getPersistence().get(query);
			for (final Iterator<?> templatesItr = fimDo.getRows("FIM_TemplateRequest"); templatesItr.hasNext();) {
				final Row templateRow = (Row) templatesItr.next();
				final String location = (String) templateRow.get("INCL_LOC");
				locationGroups.put(location);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in FIMTemplateDataProvider getTemplateLocationSummary: " + e);
		}
		return locationGroups;
	}

	/**
	 * Follows a template's agent mappings through store config, configured log collection and log
	 * formats to Hosts (DEVICE_ID matched to HOST_ID), then to ELANetworkNodeInfo, and returns
	 * each node NAME. Only ELANetworkNodeInfo columns are selected, so only that table's rows are
	 * walked.
	 */
	public static JSONArray getTemplateDevicesForTemplate(final long id) {
		final SelectQuery query = new SelectQueryImpl(Table.getTable("FIM_AgentTemplateMapping"));
		query.addJoin(new Join("FIM_AgentTemplateMapping", "ITSFIMStoreConfig", new String[] { "COLLECTION_CONFIG_ID" }, new String[] { "COLLECTION_CONFIG_ID" }, 1));
		query.addJoin(new Join("ITSFIMStoreConfig", "ELAConfiguredLogCollection", new String[] { "COLLECTION_CONFIG_ID" }, new String[] { "COLLECTION_CONFIG_ID" }, 1));
		query.addJoin(new Join("ELAConfiguredLogCollection", "ELAConfiguredLogFormats", new String[] { "FORMAT_CONFIG_ID" }, new String[] { "FORMAT_CONFIG_ID" }, 1));
		query.addJoin(new Join("ELAConfiguredLogFormats", "Hosts", new String[] { "DEVICE_ID" }, new String[] { "HOST_ID" }, 1));
		query.addJoin(new Join("Hosts", "ELANetworkNodeInfo", new String[] { "NODE_INFO_ID" }, new String[] { "NODE_INFO_ID" }, 2));
		query.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "*"));
		query.setCriteria(new Criteria(Column.getColumn("FIM_AgentTemplateMapping", "TEMPL_ID"), Long.valueOf(id), 0));
		final JSONArray devices = new JSONArray();
		try {
			final DataObject fimDo = PersistenceHandler.getPersistence().get(query);
			for (final Iterator<?> templatesItr = fimDo.getRows("ELANetworkNodeInfo"); templatesItr.hasNext();) {
				final Row templateRow = (Row) templatesItr.next();
				final String device = (String) templateRow.get("NAME");
				devices.put(device);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in FIMTemplateDataProvider getTemplateDeviceForTemplate: " + e);
		}
		return devices;
	}

}
