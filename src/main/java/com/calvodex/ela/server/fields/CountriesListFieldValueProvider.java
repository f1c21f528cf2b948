/*
 * Supplies country options as a JSON object holding a CountriesList array read from the
 * ADSCountries table, plus one fixed Private entry. The list is built once at class
 * initialization, and getValueList returns that same shared object whatever field id it is given,
 * so table changes after startup are not reflected.
 */
package com.calvodex.ela.server.fields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.logtypefields.FieldValueProvider;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountriesListFieldValueProvider implements FieldValueProvider{
	
	private static final Logger LOGGER = Logger.getLogger(CountriesListFieldValueProvider.class.getName());
	
	private static final JSONObject COUNTRY_LIST_OBJECT = getCountriesList();
			
	@Override
	public JSONObject getValueList(Long fieldId){
		
		return COUNTRY_LIST_OBJECT;
	}
	
	private static JSONObject getCountriesList() {
		
		JSONObject CountriesListObject = new JSONObject();
		
		try {
			
			SelectQuery CountriesListFieldsQuery = new SelectQueryImpl(new Table("ADSCountries"));
			CountriesListFieldsQuery.addSelectColumn(Column.getColumn("ADSCountries", "*"));
			DataObject CountriesListDO = PersistenceDBUtil.getPersistence().get(CountriesListFieldsQuery);
			JSONArray clientCountriesListFormat = new JSONArray();
			Iterator<?> CountriesListsIterator = CountriesListDO.getRows("ADSCountries");
			while (CountriesListsIterator.hasNext()) {
				Row CountriesListRow = (Row) CountriesListsIterator.next();
				JSONObject CountriesList = new JSONObject();
				// Each row maps COUNTRY_ID to id, column C to value and column CO to title, all
				// unselected.
				CountriesList.put("id", CountriesListRow.get("COUNTRY_ID"));
				CountriesList.put("value", CountriesListRow.get("C"));
				CountriesList.put("title", CountriesListRow.get("CO"));
				CountriesList.put("selected", false);
				clientCountriesListFormat.put(CountriesList);
			}
			// The Private option, id -1, is appended after all database rows, so it sits last; if
			// the query throws, this step is skipped too and the object has no CountriesList key
			// at all.
			JSONObject privateCountry = new JSONObject();
            privateCountry.put("id", -1);
            privateCountry.put("value", "PRIVATE");
            privateCountry.put("title", "Private");
            privateCountry.put("selected", false);
            clientCountriesListFormat.put(privateCountry);
			CountriesListObject.put("CountriesList", clientCountriesListFormat);
			
		}

		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting CountriesList field options : ", e);
		}
		return CountriesListObject;
	}

}
