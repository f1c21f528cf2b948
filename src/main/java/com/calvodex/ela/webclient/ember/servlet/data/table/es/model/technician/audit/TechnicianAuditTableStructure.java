package com.calvodex.ela.webclient.ember.servlet.data.table.es.model.technician.audit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureProviderImpl;
import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditHandler;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the technician audit column definitions and fills dropdown options for MODULE, ACTION and
 * STATUS.
 */
public class TechnicianAuditTableStructure extends ClientTableStructureProviderImpl {

	private static final Logger LOGGER = Logger.getLogger(com.calvodex.ads.fw.common.technicianaudit.table.TechnicianAuditTableStructure.class.getName());

	public static final List<String> CUSTOM_COLUMNS = Arrays.asList("MODULE", "ACTION", "STATUS");
	/**
	 * These sets are static and shared by all instances. They are filled on first use and never
	 * cleared here, so later database rows appear only while a set is still empty.
	 */
	private static Set<String> modules = new HashSet<>();
	private static Set<String> actionTypes = new HashSet<>();
	private static Set<String> statuses = new HashSet<>();

	@Override
	protected JSONArray getColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dobj) throws JSONException, DataAccessException, BaseStatusCode {

		JSONArray columnDefinitionArray = new JSONArray();
		List<String> userCustomizedColumns = new ArrayList<>();
		// Reads the current user's saved column selection.
		Criteria techAuditUsersVsFieldsCriteria = new Criteria(Column.getColumn("ADSTechnicianAuditUserVsFields", "USER_ID"), UserHandler.getUserId(), QueryConstants.EQUAL);
		DataObject techAuditUsersVsFieldsDataObj = DBHandler.getPersistenceObject().get("ADSTechnicianAuditUserVsFields", techAuditUsersVsFieldsCriteria);
		if (!techAuditUsersVsFieldsDataObj.isEmpty()) {
			Row row = techAuditUsersVsFieldsDataObj.getRow("ADSTechnicianAuditUserVsFields");
			// SELECTED_FIELDS holds comma-separated column names. For example, "MODULE,ACTION"
			// gives two entries.
			userCustomizedColumns.addAll(Arrays.asList(((String) row.get("SELECTED_FIELDS")).split(",")));
		}

		ArrayList<String> columnDisplayTypeCondition = new ArrayList<>();

		// FIXED columns are always included. VISIBLE defaults apply only when the user has no
		// saved selection. EXPORT_ONLY is added only when the request has EXPORT_TYPE.
		columnDisplayTypeCondition.add("FIXED");

		if (userCustomizedColumns.size() == 0) {
			columnDisplayTypeCondition.add("VISIBLE");
		}

		if (tableIdentifier.getRequest().has("EXPORT_TYPE")) {
			columnDisplayTypeCondition.add("EXPORT_ONLY");
		}

		Criteria columnCriteria = new Criteria(Column.getColumn("ADSUIColumnConfigurations", "COLUMN_DISPLAY_TYPE"), columnDisplayTypeCondition.toArray(), QueryConstants.IN);

		Iterator<?> itr = dobj.getRows("ADSUIColumnConfigurations", columnCriteria);
		while (itr.hasNext()) {
			Row columnConfig = (Row) itr.next();
			addColumnConfig(columnDefinitionArray, columnConfig);
		}

		// User-selected columns follow the others in saved order. Each saved name must match a
		// COLUMNNAME row in dobj.
		for (String field : userCustomizedColumns) {
			Criteria criteria = new Criteria(Column.getColumn("ADSUIColumnConfigurations", "COLUMNNAME"), field, QueryConstants.EQUAL);
			Row columnConfig = dobj.getRow("ADSUIColumnConfigurations", criteria);
			addColumnConfig(columnDefinitionArray, columnConfig);
		}
		return columnDefinitionArray;
	}

	/**
	 * This method is used to add column configuration to the Technician Audit table.
	 * @param columnDefinitionArray - Array contains the column definition for the table.
	 * @param columnConfig - Row contains the column configuration.
	 * @throws DataAccessException - If any error occurs while accessing the related table
	 */
	private void addColumnConfig(JSONArray columnDefinitionArray, Row columnConfig) throws DataAccessException {
		String columnName = (String) columnConfig.get("COLUMNNAME");
		JSONObject columnConfigJson = JSONUtil.rowToJSON(columnConfig);
		// Only MODULE, ACTION and STATUS get dropdown options.
		if (CUSTOM_COLUMNS.contains(columnName)) {
			customizeColumnConfig(columnName,columnConfigJson);
		}
		columnDefinitionArray.put(columnConfigJson);
	}

	/**
	 * This method is used to customize the column configuration for the Technician Audit table.
	 * @param columnName - Name of the column
	 * @param fieldObj - JSONObject contains the column configuration
	 * @throws DataAccessException - If any error occurs while accessing the related table
	 */
	private void customizeColumnConfig(String columnName, JSONObject fieldObj) throws DataAccessException {
		// Loads when any of the three sets is empty. A reload also re-adds to the filled sets;
		// duplicates are ignored.
		if (modules.isEmpty() || actionTypes.isEmpty() || statuses.isEmpty()) {
			initializeTechnicianAuditData();
		}
		switch (columnName) {
			case "MODULE":
				fillDropdownData(fieldObj, modules, "ads.technician_audit.module.");
				break;
			case "ACTION":
				fillDropdownData(fieldObj, actionTypes,"ads.technician_audit.action." );
				break;
			case "STATUS":
				fillDropdownData(fieldObj, statuses, "ads.technician_audit.status.");
				break;
			default:
				break;
		}
	}

	/**
	 * This method is used to fill the dropdown data for the given column.
	 * @param fieldObj - JSONObject contains the column configuration
	 * @param options - Set contains the options for the dropdown
	 * @param keyPrefix - String contains the prefix for the key to be fetched from the resource bundle
	 */
	private static void fillDropdownData(JSONObject fieldObj, Set<String> options, String keyPrefix) {
		try {

			ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle();
			// CUSTOMEXPRESSION is JSON text that must hold a SEARCH object. It is written back as
			// a string.
			JSONObject customExpression = new JSONObject(fieldObj.getString("CUSTOMEXPRESSION"));
			JSONArray selectOptions = new JSONArray();
			// The resource key is the prefix plus the lowercased option with spaces turned into
			// underscores. For example, "User Management" under MODULE gives
			// "ads.technician_audit.module.user_management".
			for (String option : options) {
				selectOptions.put(new JSONObject()
						.put("SERVER_VALUE", option)
						.put("CLIENT_VALUE", adsResourceBundle.getString(keyPrefix + option.toLowerCase().replace(" ", "_")))
						.put("selected", true));
			}

			// Every option is marked selected, and INITIAL_SELECT_VALUE lists the same set.
			customExpression.getJSONObject("SEARCH").put("SELECT_OPTIONS", selectOptions);
			customExpression.getJSONObject("SEARCH").put("INITIAL_SELECT_VALUE", options);
			fieldObj.put("CUSTOMEXPRESSION", customExpression.toString());

		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception occurred while getting resource bundle", e);
		}
	}

	/**
	 * This method is used to initialize the data for the Technician Audit table.
	 * @throws DataAccessException - If any error occurs while accessing the related table
	 */
	private static void initializeTechnicianAuditData() throws DataAccessException {
		SelectQueryImpl actionSelectQuery = TechnicianAuditHandler.getActionSelectQuery();
		// Joins the modules table so module rows come back with the action query result.
		actionSelectQuery.addJoin(new Join("ADSTechnicianAuditModuleVsActions", "ADSTechnicianAuditModules", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 2));
		DataObject dataObject = DBHandler.getPersistenceObject().get(actionSelectQuery);
        Iterator rowIterator = dataObject.getRows("ADSTechnicianAuditModules");
        while (rowIterator.hasNext()) {
            Row row = (Row) rowIterator.next();
            modules.add((String) row.get("MODULE_NAME"));
        }

        rowIterator = dataObject.getRows("ADSActionTypes");
        while (rowIterator.hasNext()) {
            Row row = (Row) rowIterator.next();
            actionTypes.add((String) row.get("TYPE_NAME"));
        }

        rowIterator = dataObject.getRows("ADSTechnicianAuditActionStatus");
        while (rowIterator.hasNext()) {
            Row row = (Row) rowIterator.next();
            statuses.add((String) row.get("STATUS"));
        }
		// Enum names are added after the database rows, so these values appear even without
		// matching rows. The sets drop duplicates.
		addInlineHandlingData();
	}

	/**
	 * This method is used to add the inline handling data for the Technician Audit table.
	 */
	private static void addInlineHandlingData() {
		Arrays.stream(ELATechnicianAuditEntry.AuditModules.values()).forEach(module -> {
			modules.add(module.name());
		});
		Arrays.stream(ELATechnicianAuditEntry.AuditActions.values()).forEach(action -> {
			actionTypes.add(action.name());
		});
		Arrays.stream(ELATechnicianAuditEntry.AuditActionStatuses.values()).forEach(status -> {
			statuses.add(status.name());
		});
	}
}
