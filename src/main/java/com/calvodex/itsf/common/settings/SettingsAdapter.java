/*
 * Contract for settings hooks. An implementation initializes per-organization configuration and
 * adjusts the settings SelectQuery and a Long-keyed settings map in place. It decides per row,
 * against a restriction DataObject, whether data is skipped or an action is accessible, and
 * supplies category names and global-search access.
 */
package com.calvodex.itsf.common.settings;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import java.util.TreeMap;

import org.json.JSONObject;

public interface SettingsAdapter {
	public void initializeConfigurations(Long orgId) throws DataAccessException;
	public void getModifiedSettingsQuery(SelectQuery selectQuery);
	public boolean needToSkipData(DataObject restriction, Row row) throws DataAccessException;
	public boolean checkIfSettingsActionAccessible(DataObject restriction, Row row) throws DataAccessException;
	public void getModifiedSettingsMap(TreeMap<Long, JSONObject> settingsMap);
	public void initializeModifySettingsMap();
	public JSONObject getSettingsCategoryName(String category, ADSResourceBundle translatedMsg);
	public boolean checkIfSubSettingsAccessibleForGlobalSearch(String settingsKey);

}
