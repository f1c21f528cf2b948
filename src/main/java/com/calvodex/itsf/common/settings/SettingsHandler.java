/*
 * Builds the settings home page as JSON from one query over ADSActions joined with their action
 * types and ITSSettingsAdditionalData rows, then nests groups, categories and single settings in
 * memory by PARENT_ACTION_ID. Configuration rows keyed by CONF_NAME supply images, display names,
 * descriptions and handler class names. Handler objects created by reflection decide visibility
 * and receive each group, category or setting JSON to customize. An optional adapter, loaded once
 * in the static block, can alter the query, the settings map, skipping and access; its initialize
 * calls are made before the data they prepare is read. Visible settings are also collected into a
 * flat search list returned next to the tree.
 */
package com.calvodex.itsf.common.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.itsf.common.settings.handlers.SettingsDataHandler;

import java.util.Iterator;
import java.util.Objects;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsHandler {

	private static final Logger LOGGER = Logger.getLogger(SettingsHandler.class.getName());
	/**
	 * Null when no implementation class is configured or it fails to load; every adapter call
	 * below is guarded by a null check, so the handler then runs on its own defaults.
	 */
	private static final SettingsAdapter SETTINGS_ADAPTER;

	static {

		SettingsAdapter settingsAdapter = null;
		try {
			String cls = ObjectFactory.getImplClass("ITSF_SETTINGS_IMPL_CLASS");
			// An empty class name means no adapter; a failing lookup, load, instantiation or cast
			// is logged at INFO and leaves the adapter null.
			if(!"".equals(cls)) {
				settingsAdapter  = (SettingsAdapter) Class.forName(cls).newInstance();
			}
		} 
		catch (Exception e) {
			SettingsHandler.LOGGER.log(Level.INFO, "Exception while getting settings adapter : ", e);
		}
		finally {
			// Assigning in finally gives the static final field exactly one assignment on every
			// path, including after an exception.
			SETTINGS_ADAPTER = settingsAdapter;
		}
	}

	/**
	 * <p>This method will get all the details required for settings page as JSONObject from database dynamically.</p>
	 * <br>The name of the classes which are used to get settings data will be stored in <b>ITSSettingsAdditionalData</b> table.
	 * 
	 * @param clientRequestHandler
	 * @return JSONObject
	 * @throws Exception
	 */

	public static JSONObject getHomePageDetails(ClientRequestHandler clientRequestHandler) throws Exception {

		JSONArray settingsGroup = new JSONArray();
		JSONArray settingsSearchList = new JSONArray();
		ADSResourceBundle bundle = I18N.getInstance().getBundle(clientRequestHandler.getRequest());

		// Starts from the shared query, so this page reads the same joins, columns and PRIORITY
		// sort as any other caller of getDefaultSettingsQuery.
		SelectQuery selectQuery = getDefaultSettingsQuery(null);

		// Filters the fetched actions on TYPE_NAME with the three settings type names; every level
		// below is then picked out of the one DataObject in memory rather than queried again.
		Criteria criteria = new Criteria(Column.getColumn("ADSActionTypes", "TYPE_NAME"), 
				new String[]{"SETTINGS_GROUP", "SETTINGS_CATEGORY", "SETTINGS_ACTION"}, 8);
		selectQuery.setCriteria(criteria);

		// The return value of getModifiedSettingsQuery is ignored, so only changes the adapter
		// makes to selectQuery itself can reach the query that runs next.
		if (SETTINGS_ADAPTER != null) {
			SETTINGS_ADAPTER.getModifiedSettingsQuery(selectQuery);
			SETTINGS_ADAPTER.initializeConfigurations(clientRequestHandler.getUserID());
		}

		DataObject settingsDo = DBHandler.getPersistenceObject().get(selectQuery);

		// Top-level groups are the ADSActions rows joined to the SETTINGS_GROUP type row.
		Iterator groupsItr = settingsDo.getRows("ADSActions", settingsDo.getRow("ADSActionTypes", 
				new Criteria(Column.getColumn("ADSActionTypes", "TYPE_NAME"), "SETTINGS_GROUP", 0)));

		while (groupsItr.hasNext()) {
			Row row = (Row) groupsItr.next();
			JSONObject groupJson = new JSONObject();
			// GROUP_NAME first comes from the action's DISPLAY_NAME key and is overwritten below
			// when a DISPLAY_NAME configuration row exists; all display texts pass through the
			// request's resource bundle.
			groupJson.put("GROUP_NAME", bundle.getString((String) row.get("DISPLAY_NAME")));
			groupJson.put("GROUP_ID", row.get("ACTION_ID"));
			Iterator addSettingsDataIterator = settingsDo.getRows("ITSSettingsAdditionalData", row);
			String groupHandlerClassName = null;
			// When HAS_NO_CATEGORY is true, the category loop makes a first pass that reads no
			// category and uses the group row itself as parent of the settings.
			Boolean hasNoCategory = false;
			// Starts true and is ANDed with each category's hidden flag, so the group is hidden
			// only when every category is hidden.
			Boolean isGroupHidden = true;
			while (addSettingsDataIterator.hasNext()) {
				Row addSettingsRow = (Row) addSettingsDataIterator.next();
				if (((String) addSettingsRow.get("CONF_NAME")).equalsIgnoreCase("IMAGE_CLASS")) {
					groupJson.put("IMAGE", (String) addSettingsRow.get("CONF_VALUE"));
				}
				else if (((String) addSettingsRow.get("CONF_NAME")).equalsIgnoreCase("HANDLER_CLASS")) {
					groupHandlerClassName = (String) addSettingsRow.get("CONF_VALUE");
				}
				else if (((String) addSettingsRow.get("CONF_NAME")).equalsIgnoreCase("HAS_NO_CATEGORY")) {
					hasNoCategory = Boolean.valueOf((String) addSettingsRow.get("CONF_VALUE"));
				}
				else if (((String) addSettingsRow.get("CONF_NAME")).equalsIgnoreCase("DISPLAY_NAME")) {
					groupJson.put("GROUP_NAME", bundle.getString((String) addSettingsRow.get("CONF_VALUE")));
				}

			}
			JSONArray categoriesArray = new JSONArray();
			// Categories are child actions of this group whose action type id equals the
			// SETTINGS_CATEGORY type id.
			Iterator categoriesItr = settingsDo.getRows("ADSActions", 
					new Criteria(Column.getColumn("ADSActions", "PARENT_ACTION_ID"), row.get("ACTION_ID"), 0)
					.and(new Criteria(Column.getColumn("ADSActions", "ACTION_TYPE_ID"), 
							settingsDo.getValue("ADSActionTypes", "TYPE_ID", 
									new Criteria(Column.getColumn("ADSActionTypes", "TYPE_NAME"), "SETTINGS_CATEGORY", 0)), 
							0)));

			// In a hasNoCategory pass, row still holds the group row, so the settings lookup below
			// finds the group's direct children.
			while (hasNoCategory || categoriesItr.hasNext()) {
				JSONObject categoryJson = new JSONObject();
				String categoryHandlerClassName = null;
				categoryJson.put("HAS_NO_CATEGORY", hasNoCategory);
				if (!hasNoCategory) {
					// Reassigns row, so from here on row is the category and its settings are
					// looked up under it.
					row = (Row) categoriesItr.next();
					categoryJson.put("CATEGORY_ID", row.get("ACTION_ID"));
					categoryJson.put("CATEGORY_NAME", bundle.getString((String) row.get("DISPLAY_NAME")));
					addSettingsDataIterator = settingsDo.getRows("ITSSettingsAdditionalData", row);
					while (addSettingsDataIterator.hasNext()) {
						Row addSettingsRow = (Row) addSettingsDataIterator.next();
						if (((String) addSettingsRow.get("CONF_NAME")).equalsIgnoreCase("IMAGE_CLASS")) {
							categoryJson.put("CATEGORY_IMAGE_CLASS", (String) addSettingsRow.get("CONF_VALUE"));
						}
						else if (((String) addSettingsRow.get("CONF_NAME")).equalsIgnoreCase("HANDLER_CLASS")) {
							categoryHandlerClassName = (String) addSettingsRow.get("CONF_VALUE");
						}
						else if (((String) addSettingsRow.get("CONF_NAME")).equalsIgnoreCase("DISPLAY_NAME")) {
							categoryJson.put("CATEGORY_NAME", bundle.getString((String) addSettingsRow.get("CONF_VALUE")));
						}
					}
				}

				// Starts true and turns false at the first visible setting, so a category is
				// hidden when all its settings are hidden and also when it has none.
				boolean isCategoryHidden = true;
				// Keyed by ACTION_ID, so GRIDS come out in ascending id order rather than PRIORITY
				// order, and a repeated id would replace the earlier entry.
				final TreeMap<Long, JSONObject> settingsMap = new TreeMap<Long, JSONObject>();

				if (SETTINGS_ADAPTER != null) {
					// Reset once per category before its settings are added;
					// getModifiedSettingsMap receives the same map after the loop.
					SETTINGS_ADAPTER.initializeModifySettingsMap();
				}

				Iterator settingItr = settingsDo.getRows("ADSActions", 
						new Criteria(Column.getColumn("ADSActions", "PARENT_ACTION_ID"), row.get("ACTION_ID"), 0)
						.and(new Criteria(Column.getColumn("ADSActions", "ACTION_TYPE_ID"), 
								settingsDo.getValue("ADSActionTypes", "TYPE_ID", 
										new Criteria(Column.getColumn("ADSActionTypes", "TYPE_NAME"), 
												"SETTINGS_ACTION", 0)), 
								0)));

				while (settingItr.hasNext()) {
					row = (Row) settingItr.next();
					addSettingsDataIterator = settingsDo.getRows("ITSSettingsAdditionalData", row);

					String settingHandlerClassName = null;
					String settingHandlerClassParams = null;
					SettingsDataHandler settingsDataHandler = null;

					// First pass over the configuration rows only finds the handler and its
					// params, so the handler exists before visibility is checked; with repeated
					// rows the last value wins.
					while(addSettingsDataIterator.hasNext()) {
						Row addSettingsRow = (Row) addSettingsDataIterator.next();
						if (((String) addSettingsRow.get("CONF_NAME")).equalsIgnoreCase("HANDLER_CLASS")) {
							settingHandlerClassName = (String) addSettingsRow.get("CONF_VALUE");
						}
						else if (((String) addSettingsRow.get("CONF_NAME")).equalsIgnoreCase("HANDLER_CLASS_PARAMS")) {
							settingHandlerClassParams = (String) addSettingsRow.get("CONF_VALUE");
						}
					}

					if (settingHandlerClassName != null) {
						// getHandlerClass returns null on failure, which checkIfVisible and
						// customizeResult treat as no handler.
						settingsDataHandler = (SettingsDataHandler) getHandlerClass(settingHandlerClassName);
					}

					JSONObject settingJson = new JSONObject();
					// Second pass fills the displayed fields; IMAGE_CLASS supplies both IMAGE and
					// ID, and a setting without it is dropped by needToSkipData.
					addSettingsDataIterator = settingsDo.getRows("ITSSettingsAdditionalData", row);

					settingJson.put("HEADER", bundle.getString((String) row.get("DISPLAY_NAME")));

					while(addSettingsDataIterator.hasNext()) {
						Row addSettingsRow = (Row) addSettingsDataIterator.next();
						if (((String) addSettingsRow.get("CONF_NAME")).equalsIgnoreCase("IMAGE_CLASS")) {
							settingJson.put("IMAGE", (String) addSettingsRow.get("CONF_VALUE"));
							settingJson.put("ID", (String) addSettingsRow.get("CONF_VALUE"));
						}
						else if (((String) addSettingsRow.get("CONF_NAME")).equalsIgnoreCase("DESCRIPTION")) {
							settingJson.put("DESCRIPTION", bundle.getString((String) addSettingsRow.get("CONF_VALUE")));
						}
						else if (((String) addSettingsRow.get("CONF_NAME")).equalsIgnoreCase("DISPLAY_NAME")) {
							settingJson.put("HEADER", bundle.getString((String) addSettingsRow.get("CONF_VALUE")));
						}
					}

					// Skipped settings appear neither in the grids nor in the search list and
					// leave the category's hidden flag unchanged.
					if (needToSkipData(settingsDo, settingJson, row)) {
						continue;
					}

					Boolean isSettingHidden = true;
					// Visible only when the handler, or the absence of one, allows it with the
					// comma-split params and the adapter, if any, grants access.
					if (checkIfVisible(settingsDataHandler, settingHandlerClassParams, clientRequestHandler.getRequest()) && 
							checkIfSettingsActionAccessible(settingsDo, row)) {
						isSettingHidden = false;
					}

					settingJson.put("HIDDEN", isSettingHidden);
					if (isCategoryHidden == true) {
						isCategoryHidden = isSettingHidden;
					}
					// URL and TYPE are added before customizeResult, so the handler receives them
					// in the JSON it is given.
					checkURLAndInsert(settingJson, row);

					customizeResult(settingsDataHandler, settingJson, clientRequestHandler.getRequest());

					JSONObject moreJson = new JSONObject();

					addSettingsDataIterator = settingsDo.getRows("ITSSettingsAdditionalData", row);

					while(addSettingsDataIterator.hasNext()) {

						Row addSettingsRow = (Row) addSettingsDataIterator.next();

						if (((String) addSettingsRow.get("CONF_NAME")).equalsIgnoreCase("MORE_HEADER")) {
							moreJson.put("HEADER", bundle.getString((String) addSettingsRow.get("CONF_VALUE")));

						}
						else if (((String) addSettingsRow.get("CONF_NAME")).equalsIgnoreCase("MORE_CONTENT")) {

							// MORE_CONTENT resolves to one bundle string split into list items, on
							// the ideographic comma when the text contains one and on ','
							// otherwise; e.g. "A、B" gives ["A","B"], and an empty string gives an
							// empty LIST.
							String temp = bundle.getString((String) addSettingsRow.get("CONF_VALUE"));
							String splitter = ",";
							if(temp != null && temp.contains("、")) {
								splitter = "、";
							}
							String[] arr;
							JSONArray moreArray = new JSONArray();
							if(temp != null && !Objects.equals(temp, "")) {
								arr = temp.split(splitter);

								for(String string : arr) {
									moreArray.put(string);
								}
							}

							moreJson.put("LIST", moreArray);
						}
					}

					// MORE is attached only when at least one MORE_HEADER or MORE_CONTENT row was
					// found.
					if (moreJson.length() > 0) {
						settingJson.put("MORE", moreJson);
					}

					settingsMap.put((Long) row.get("ACTION_ID"), settingJson);

					// Only visible settings enter the search list, while hidden ones stay in the
					// grids with HIDDEN set to true.
					if (isSettingHidden == false) {
						getSearchData(bundle, row, settingsSearchList, settingsDo);
					}

				}

				if (SETTINGS_ADAPTER != null) {
					SETTINGS_ADAPTER.getModifiedSettingsMap(settingsMap);
				}

				// values() is the TreeMap's view in key order, taken after the adapter has had the
				// map.
				categoryJson.put("GRIDS", settingsMap.values());
				categoryJson.put("HIDDEN", isCategoryHidden);

				isGroupHidden = isGroupHidden && isCategoryHidden;
				// The category handler runs after GRIDS and HIDDEN are set, so it sees the
				// finished category JSON; the group handler below likewise sees all its
				// categories.
				if (categoryHandlerClassName != null) {
					SettingsDataHandler settingsDataHandler = (SettingsDataHandler) getHandlerClass(categoryHandlerClassName);
					customizeResult(settingsDataHandler, categoryJson, clientRequestHandler.getRequest());
				}
				categoriesArray.put(categoryJson);
				// A group without categories is handled once, as a single pseudo-category
				hasNoCategory = false;
			}

			groupJson.put("CATEGORIES", categoriesArray);
			groupJson.put("HIDDEN", isGroupHidden);

			if (groupHandlerClassName != null) {
				SettingsDataHandler settingsDataHandler = (SettingsDataHandler) getHandlerClass(groupHandlerClassName);
				customizeResult(settingsDataHandler, groupJson, clientRequestHandler.getRequest());
			}

			settingsGroup.put(groupJson);
		}

		JSONObject finalSettingsJson = new JSONObject();
		finalSettingsJson.put("SETTINGS_DATA", settingsGroup);
		finalSettingsJson.put("SETTINGS_SEARCH", settingsSearchList);

		return finalSettingsJson;
	}

	/**
	 * A setting without IMAGE is always skipped; one with PRIORITY -1 is skipped unless an adapter
	 * exists and its needToSkipData returns true, which keeps it. E.g. PRIORITY -1 with an adapter
	 * returning false is skipped.
	 */
	private static Boolean needToSkipData(DataObject settingsDo, JSONObject settingJson, Row row) throws DataAccessException {

		if (SETTINGS_ADAPTER != null) {
			return !settingJson.has("IMAGE") || (((Long) row.get("PRIORITY")).longValue() == -1 && 
					!SETTINGS_ADAPTER.needToSkipData(settingsDo, row) );
		}

		return !settingJson.has("IMAGE") || ((Long) row.get("PRIORITY")).longValue() == -1;
	}

	/**
	 * Grants access unless an adapter is present and denies it.
	 */
	private static Boolean checkIfSettingsActionAccessible(DataObject settingsDo, Row row) throws DataAccessException {

		Boolean isAccessible = Boolean.TRUE;
		if (SETTINGS_ADAPTER != null && !SETTINGS_ADAPTER.checkIfSettingsActionAccessible(settingsDo, row)) {

			isAccessible = Boolean.FALSE;
		}

		return isAccessible;
	}

	/**
	 * Adds both joins, all columns of the three tables and an ascending PRIORITY sort to the given
	 * query, changing it in place, or to a new query on ADSActions when null is passed.
	 */
	public static SelectQuery getDefaultSettingsQuery(SelectQuery selectQuery) {

		final String [] actionIDColumn = {"ACTION_ID"};

		if (selectQuery== null) {
			selectQuery = new SelectQueryImpl(Table.getTable("ADSActions"));
		}
		selectQuery.addJoin(new Join("ADSActions", "ADSActionTypes", new String[]{"ACTION_TYPE_ID"}, new String[] { "TYPE_ID" }, 1));
		selectQuery.addJoin(new Join("ADSActions", "ITSSettingsAdditionalData", actionIDColumn, actionIDColumn, 1));
		selectQuery.addSelectColumn(Column.getColumn("ADSActions", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ADSActionTypes", "*"));
		selectQuery.addSortColumn(new SortColumn("ADSActions", "PRIORITY", true));
		selectQuery.addSelectColumn(Column.getColumn("ITSSettingsAdditionalData", "*"));

		return selectQuery;

	}

	/**
	 * URL is added when ACTION_URL is not empty, and TYPE is OPEN_NEW when the URL contains '?',
	 * else OPEN_SAME; e.g. "page.do?x=1" gives OPEN_NEW.
	 */
	private static void checkURLAndInsert(JSONObject settingJson, Row row) throws JSONException {

		String actionURLColumn = "ACTION_URL";
		if (!Objects.equals(String.valueOf(row.get(actionURLColumn)), "") && String.valueOf(row.get(actionURLColumn)) != null) {
			settingJson.put("URL", String.valueOf(row.get(actionURLColumn)));
			settingJson.put("TYPE", String.valueOf(row.get(actionURLColumn)).contains("?") ? "OPEN_NEW" : "OPEN_SAME");
		}
	}

	/**
	 * Uses the parent action's display name, found by PARENT_ACTION_ID in the same DataObject, as
	 * the container label; for a group without categories that parent is the group, otherwise the
	 * category.
	 */
	private static void getSearchData(ADSResourceBundle bundle, Row row, JSONArray settingsSearchList,
			DataObject settingsDo) throws Exception {

		getInnerKeysForSearchData(bundle, row, settingsSearchList, bundle.getString((String) settingsDo.getRow("ADSActions", 
				new Criteria(Column.getColumn("ADSActions", "ACTION_ID"), 
						row.get("PARENT_ACTION_ID"), 0)).get("DISPLAY_NAME")));
	}

	/**
	 * Each entry's NAME has the form "<setting> ( <container> )", e.g. "Mail ( General )", with
	 * the same TYPE rule as checkURLAndInsert but without its empty check on the URL.
	 */
	private static void getInnerKeysForSearchData(ADSResourceBundle bundle, Row searchKeyRow,
			JSONArray settingsSearchList, String parentContainer) throws JSONException {

		JSONObject jsonKey = new JSONObject();
		jsonKey.put("URL", String.valueOf(searchKeyRow.get("ACTION_URL")));
		jsonKey.put("TYPE", String.valueOf(searchKeyRow.get("ACTION_URL")).contains("?") ? "OPEN_NEW" : "OPEN_SAME");
		jsonKey.put("NAME", bundle.getString((String) searchKeyRow.get("DISPLAY_NAME")) + 
				" ( " + parentContainer + " )");
		settingsSearchList.put(jsonKey);
	}

	/**
	 * Without a handler the setting is visible; params are split on commas, e.g. "a,b" gives
	 * {"a","b"}, and null params become an empty array.
	 */
	public static boolean checkIfVisible(SettingsDataHandler handler, String params, HttpServletRequest request) {

		boolean isVisible = true;
		if (handler != null) {
			isVisible = handler.checkIfSettingVisible(params != null ? params.split(",") : new String[0], request);
		}
		return isVisible;
	}

	private static void customizeResult(SettingsDataHandler handler, JSONObject result, HttpServletRequest request) {

		if (handler != null) {

			handler.customizeSettingResult(result, request);
		}
	}

	/**
	 * Loads the class through WhitelistedReflectionHandler together with the two class names
	 * passed alongside it and returns a new instance, or logs at SEVERE and returns null on any
	 * exception.
	 */
	public static Object getHandlerClass(String className) {

		Object classObject = null;
		try {
			final WhitelistedReflectionHandler handler = new WhitelistedReflectionHandler();
			handler.forName(className, 
					"com.calvodex.itsf.common.settings.handlers.DefaultSettingsDataHandler", 
					"com.calvodex.itsf.common.settings.handlers.SettingsDataHandler");
			classObject = handler.newInstance();
		} catch (Exception e) {
			SettingsHandler.LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}

		return classObject;
	}

}
