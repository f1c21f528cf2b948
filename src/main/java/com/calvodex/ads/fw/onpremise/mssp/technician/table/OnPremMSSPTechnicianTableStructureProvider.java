/*
 * Builds the column definitions for the MSSP technician table from stored UI column configuration
 * rows, and gives the ROLE and CLIENTS columns a searchable drop-down filter. getColumnDefinition
 * turns each configuration row into JSON and, for those two columns only, attaches a search object
 * whose options come from getRoleFilterData or getClientListFilterData. Both helpers query the
 * database on each call and return options that pair a display value with a server value.
 */
package com.calvodex.ads.fw.onpremise.mssp.technician.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureProviderImpl;
import com.calvodex.ads.fw.onpremise.mssp.technician.constants.MSSPTechnicianConstants;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnPremMSSPTechnicianTableStructureProvider extends ClientTableStructureProviderImpl {

	private static final Logger LOGGER = Logger.getLogger(OnPremMSSPTechnicianTableStructureProvider.class.getName());

	@Override
	protected JSONArray getColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dataObject) {
		JSONArray arr = new JSONArray();
		try {
			Iterator<Row> tableColumns = dataObject.getRows("ADSUIColumnConfigurations");
			while (tableColumns.hasNext()) {
				Row tableColumn = tableColumns.next();
				String columnName = (String) tableColumn.get(MSSPTechnicianConstants.TableConstants.COLUMN_NAME);
				JSONObject obj = JSONUtil.rowToJSON(tableColumn);
				// A search object is built for every column but is kept only in the ROLE and
				// CLIENTS cases, so other columns are added without a SEARCH entry.
				JSONObject search = new JSONObject().put(MSSPTechnicianConstants.TableConstants.IS_SEARCHABLE, true);
				search.put(MSSPTechnicianConstants.TableConstants.DATA_WIDTH, "100%"); // $NON-NLS-1$
				search.put(MSSPTechnicianConstants.TableConstants.PREVENT_DEFAULT, true);
				search.put(MSSPTechnicianConstants.TableConstants.HINT, "ads.common.text.select_empty"); // $NON-NLS-1$
				switch (columnName) {
					case MSSPTechnicianConstants.TableConstants.ROLE:
						// Role options are queried afresh each time a ROLE column is met.
						search.put(MSSPTechnicianConstants.TableConstants.SELECT_OPTIONS, getRoleFilterData());
						obj.put(MSSPTechnicianConstants.TableConstants.SEARCH, search);
						break;
					case MSSPTechnicianConstants.TableConstants.CLIENTS:
						search.put(MSSPTechnicianConstants.TableConstants.SELECT_OPTIONS, getClientListFilterData());
						obj.put(MSSPTechnicianConstants.TableConstants.SEARCH, search);
						break;
					default:
						break;
				}
				arr.put(obj);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting MSSP technician table structure: ",
					e.getMessage());
		}
		return arr;
	}

	/**
	 * Lists every AaaRole row as an option whose CLIENT_VALUE is the role NAME and whose
	 * SERVER_VALUE is its ROLE_ID. On any exception it logs at INFO and returns the options
	 * collected so far, which may be an empty array.
	 */
	private JSONArray getRoleFilterData() {
		JSONArray filters = new JSONArray();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaRole"));
			selectQuery.addSelectColumn(new Column("AaaRole", "ROLE_ID"));
			selectQuery.addSelectColumn(new Column("AaaRole", "NAME"));
			DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
			Iterator<Row> rolesIterator = dataObject.getRows("AaaRole");
			while (rolesIterator.hasNext()) {
				Row roleRow = rolesIterator.next();
				JSONObject roleJSON = new JSONObject();
				roleJSON.put(MSSPTechnicianConstants.CLIENT_VALUE,
						roleRow.get("NAME"));
				roleJSON.put(MSSPTechnicianConstants.SERVER_VALUE,
						roleRow.get("ROLE_ID"));
				filters.put(roleJSON);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO,
					"Exception occurred in ClientDelegationStructureHandler while getting role filter data", e);
		}
		return filters;
	}

	/**
	 * Lists the FwMSSPClients rows as options of client NAME and CLIENT_ID, led by one extra All
	 * option whose SERVER_VALUE is "ALL". With two clients the array holds three entries, All
	 * first. Errors are logged at INFO and the partial array is returned.
	 */
	private JSONArray getClientListFilterData() {
		JSONArray filters = new JSONArray();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(new Table("FwMSSPClients"));
			selectQuery.addSelectColumn(
					new Column("FwMSSPClients", "CLIENT_ID"));
			selectQuery.addSelectColumn(
					new Column("FwMSSPClients", "NAME"));
			DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
			// The All entry is added after the query succeeds but before any client, so it comes
			// first and is missing only when the query throws.
			JSONObject clientJSON = new JSONObject();
			clientJSON.put(MSSPTechnicianConstants.CLIENT_VALUE, "ads.common.text.all"); // $NON-NLS-1$
			clientJSON.put(MSSPTechnicianConstants.SERVER_VALUE, MSSPTechnicianConstants.TableConstants.ALL);
			filters.put(clientJSON);
			Iterator<Row> clientsIterator = dataObject.getRows("FwMSSPClients");
			while (clientsIterator.hasNext()) {
				Row clientRow = clientsIterator.next();
				clientJSON = new JSONObject();
				clientJSON.put(MSSPTechnicianConstants.CLIENT_VALUE,
						clientRow.get("NAME"));
				clientJSON.put(MSSPTechnicianConstants.SERVER_VALUE,
						clientRow.get("CLIENT_ID"));
				filters.put(clientJSON);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO,
					"Exception occurred in ClientDelegationStructureHandler while getting client filter data", e);
		}
		return filters;
	}

}
