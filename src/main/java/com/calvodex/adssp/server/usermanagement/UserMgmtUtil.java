package com.calvodex.adssp.server.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * What user management knows of the attributes (ADSMAttributeDetails): their modify ids and
 * columns, the address fields that change together, and the countries an address can name. The
 * attribute description columns come from the older library's UserMgmtUtil.
 */
public class UserMgmtUtil extends com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil
{
	private static final Logger LOGGER = Logger.getLogger(UserMgmtUtil.class.getName());
	private static final String ATTRIBUTE_TABLE = "ADSMAttributeDetails";

	/** Modify ids that the self-update form does not load as single fields; none here. */
	public static final Long[][] unMatchColumn = {};

	/** The Exchange protocols a mailbox can be opened with, as the form names them. */
	public static final String[] unMatchExchangeColumn = {"owaccess", "pop", "imap"};

	/** The country of an address: its two-letter code, its name and its number. */
	public static final String[] generalProp = {"c", "co", "countryCode"};

	/** All attribute descriptions. */
	public static DataObject getAttributeDetailsDataObject() throws Exception
	{
		return CommonUtil.getPersistence().get(ATTRIBUTE_TABLE, (Criteria) null);
	}

	/** The modify id of the attribute stored in the column; -1 when none. The management type does not narrow it. */
	public static long getActionId(String columnName, String mgmtType)
	{
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(ATTRIBUTE_TABLE,
					new Criteria(Column.getColumn(ATTRIBUTE_TABLE, "ATTRIB_COLUMN_NAME"), columnName, QueryConstants.EQUAL, false));
			Object modifyId = dataObject.isEmpty() ? null : dataObject.getFirstValue(ATTRIBUTE_TABLE, "MODIFY_ID");
			return modifyId == null ? -1L : ((Number) modifyId).longValue();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Modify id of " + columnName + " not read", e);
			return -1L;
		}
	}

	/** The given column of each attribute with one of the modify ids, keyed by the modify id as text. */
	public static Hashtable getColValueForModifyId(Long[] modifyIds, String columnName)
	{
		Hashtable values = new Hashtable();
		if (modifyIds == null || modifyIds.length == 0) {
			return values;
		}
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(ATTRIBUTE_TABLE,
					new Criteria(Column.getColumn(ATTRIBUTE_TABLE, "MODIFY_ID"), modifyIds, QueryConstants.IN));
			Iterator rows = dataObject.getRows(ATTRIBUTE_TABLE);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				if (row.get(columnName) != null) {
					values.put(String.valueOf(row.get("MODIFY_ID")), row.get(columnName));
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Attribute columns not read", e);
		}
		return values;
	}

	/**
	 * The countries, sorted by name, each as NAME and CODE (ISO two-letter); the first entry is
	 * the empty choice.
	 */
	public static List getCountriesList()
	{
		List<JSONObject> countries = new ArrayList<JSONObject>();
		for (String code : Locale.getISOCountries()) {
			countries.add(new JSONObject().put("CODE", code).put("NAME", new Locale("", code).getDisplayCountry(Locale.ENGLISH)));
		}
		countries.sort((a, b) -> a.getString("NAME").compareToIgnoreCase(b.getString("NAME")));
		countries.add(0, new JSONObject().put("CODE", "").put("NAME", "-"));
		return countries;
	}
}
