/*
 * Records application changes for a collector and reads them back as JSON for sync. addToDB builds
 * criteria from the collector and device, loads the matching DataObject, applies the add or delete
 * step to it, and writes it back in one update. collectSyncData selects application-category
 * records for a collector filtered by a marker. It walks each base row through its extended row to
 * its app row and turns the row into an ADD payload with the configured format details, or a
 * DELETE payload with only the format id. Database or JSON errors are printed, and the array built
 * so far is returned.
 */
package com.calvodex.ela.server.logcollection.logcollector.sync.app;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.logcollection.logcollector.sync.base.LCBaseSyncDataHolder;
import com.calvodex.ela.server.logcollection.logcollector.sync.base.LCBaseSyncHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.request.RLCDataUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCAppSyncHandler extends LCBaseSyncHandler {

	/**
	 * Shared instance, created on the first getInstance call and reused after that.
	 */
	private static LCAppSyncHandler instance = null;

	public static LCAppSyncHandler getInstance() {
		if (instance == null) {
			instance = new LCAppSyncHandler();
		}
		return instance;
	}

	@Override
	public void addToDB(LCBaseSyncDataHolder data) throws DataAccessException {

		// The cast needs the caller to pass an LCAppSyncDataHolder, which is what
		// LCBaseSyncDataHolder.getSyncDataHolder builds for the APPLICATION category; any other
		// holder throws ClassCastException.
		LCAppSyncDataHolder appSyncDataHolder = (LCAppSyncDataHolder) data;

		Criteria baseCriteria = getBaseCriteria(appSyncDataHolder.getCollectorId(), appSyncDataHolder.getDeviceId());

		// Narrows the collector and device criteria to application records for this one format, so
		// a delete leaves records for other formats on the same device alone.
		Criteria appCriteria = new Criteria(Column.getColumn("LCSyncDataHolder", "CATEGORY"), LCModifiedCategory.APPLICATION.getName(), QueryConstants.EQUAL);
		appCriteria = appCriteria.and(new Criteria(Column.getColumn("LCAppSyncDataHolder", "FORMAT_ID"), appSyncDataHolder.getFormatId(), QueryConstants.EQUAL));

		// All changes from the switch go into this one DataObject, and the single update at the
		// end persists them.
		DataObject currentDo = getDO(baseCriteria);

		switch (data.getOperation()) {

			case ADD:

				addOperation(currentDo, appSyncDataHolder);

				break;

			case DELETE:

				// Rows matching this device and format go to deleteOperation first, and then the
				// DELETE record itself is added through addOperation.
				deleteOperation(currentDo, baseCriteria.and(appCriteria));

				addOperation(currentDo, appSyncDataHolder);

				break;


		}

		// Runs for every operation, including ones with no case above, and writes whatever the
		// switch changed in currentDo.
		PersistenceDBUtil.getPersistence().update(currentDo);

	}

	@Override
	public JSONArray collectSyncData(final Long colId, Long markerId) {

		Criteria criteria = getCategoryCriteria(LCModifiedCategory.APPLICATION);
		criteria = criteria.and(getCollectorCriteria(colId));
		// The true flag is passed unchanged to getMarkerCriteria, which decides how the marker
		// filters records.
		criteria = criteria.and(getMarkerCriteria(markerId, true));

		SelectQuery selectQuery = getDefSelectQuery();
		selectQuery.setCriteria(criteria);

		JSONArray returnArray = new JSONArray();

		try {

			DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);

			Iterator<?> rows = dataObject.getRows("LCSyncDataHolder");

			while (rows.hasNext()) {

				Row baseSyncRow = (Row) rows.next();
				// Each base row is linked to its extended row, and that row to its app row, so
				// every application record needs both rows for the lookups below.
				Row deviceSyncRow = dataObject.getRow("LCExtendedSyncDataHolder", baseSyncRow);
				Row appSyncRow = dataObject.getRow("LCAppSyncDataHolder", deviceSyncRow);

				Long formatId = (Long) appSyncRow.get("FORMAT_ID");
				Long deviceId = (Long) deviceSyncRow.get("DEVICE_ID");

				// The format is resolved from the report name of the format id and is used only in
				// the ADD branch, for store details and the category code.
				LogFormats format = LogFormats.getFormat(ITSFFormatUtil.getReportName(formatId));

				// An operation name that getOperation does not recognise yields null, and the
				// record is skipped entirely.
				LCModifiedOperation lcModifiedOperation = LCModifiedOperation.getOperation((String) baseSyncRow.get("OPERATION"));

				JSONObject resultJson = new JSONObject();

				if (lcModifiedOperation != null) {

					resultJson.put("OPERATION", lcModifiedOperation.getName());
					resultJson.put("TARGET", LCModifiedCategory.APPLICATION.getName());

					switch (lcModifiedOperation) {

						case ADD:

							// Joins the configured format with its format details and limits the
							// result to this device and format id.
							final SelectQuery sq = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
							sq.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[] { "FORMAT_ID" }, new String[] { "FORMAT_ID" }, Join.INNER_JOIN));
							sq.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
                            sq.addSelectColumn(Column.getColumn("ELALogFormatDetails","*"));

							Criteria appCriteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats","DEVICE_ID"), deviceId, QueryConstants.EQUAL);
							appCriteria=appCriteria.and(Column.getColumn("ELAConfiguredLogFormats","FORMAT_ID"),formatId, QueryConstants.EQUAL);

							sq.setCriteria(appCriteria);

							DataObject dObj = PersistenceDBUtil.getPersistence().get(sq);
							Iterator<?> itr = dObj.getRows("ELAConfiguredLogFormats");

							// The first configured row supplies FORMAT_CONFIG_ID, which is sent as
							// APPID.
							Row row = (Row)itr.next();

							JSONObject json1=new JSONObject();
							json1.put("FORMATID", formatId);
							json1.put("APPID", row.get("FORMAT_CONFIG_ID"));
							json1.put("TYPE", dObj.getFirstValue("ELALogFormatDetails","FORMAT_IDENTITY"));

							json1.put("STORE_INFO", RLCDataUtil.getAppStoreDetails(colId, deviceId, format.getFormatID()));   //No I18N
							// 1 = extended application, 2 = extended syslog application, 0 = other
							json1.put("APP_CATEGORY", (format.isExtendedApplication() ? 1 : (format.isExtendedSyslogApplication() ? 2 : 0)));

							// Nests the payload as DEVICE, then the device id as key, then
							// CONFIGUREDCOLLECTIONS, then APPLICATION holding a one-element array.
							// For device 42 the VALUE starts as
							// {"DEVICE":{"42":{"CONFIGUREDCOLLECTIONS":...}}}.
							resultJson.put("VALUE", new JSONObject().put("DEVICE", new JSONObject().put(deviceId.toString(),// No I18N
							new JSONObject().put("CONFIGUREDCOLLECTIONS", new JSONObject().put("APPLICATION", new JSONArray().put(json1))))));// No I18N

							break;

						case DELETE:

							// A delete sends only the format id under the device key, for example
							// {"DEVICE":{"42":{"FORMAT_ID":7}}}.
							resultJson.put("VALUE", new JSONObject().put("DEVICE", new JSONObject().put(deviceId.toString(),// No I18N
							new JSONObject().put("FORMAT_ID", formatId))));// No I18N

							break;
					}

					// Any recognised operation is added; an operation other than ADD or DELETE
					// carries OPERATION and TARGET but no VALUE.
					returnArray.put(resultJson);
				}
			}

		} catch (DataAccessException | JSONException e) {
			// The exception is only printed, so records processed before the failure stay in the
			// returned array.
			e.printStackTrace();
		}

		return returnArray;
	}



}
