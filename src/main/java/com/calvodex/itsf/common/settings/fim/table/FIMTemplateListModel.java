/*
 * Lists file-integrity templates for a client table: selectColumnsForTable builds a query over
 * FIM_Template joined to FIM_Platforms and hands it to the data adapter, getDefaultCriteria
 * filters rows on the platform name sent as OS_TYPE, and getDefaultSortColumn orders them by
 * TEMPL_ID. After the search, customizeSearchResults adds the location summary and associated
 * devices to each row and marks default templates with isDisabled.
 */
package com.calvodex.itsf.common.settings.fim.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.itsf.common.settings.fim.providers.FIMTemplateDataProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FIMTemplateListModel extends ClientTableDBModel {
	private static final Logger LOGGER = Logger.getLogger(FIMTemplateListModel.class.getName());
	
	@Override
	public void selectColumnsForTable(final ClientRequestHandler requestHandler, final BaseClientTableRequestHandler tableRequestHandler,
			final ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {

		// The join to FIM_Platforms is what lets getDefaultCriteria filter on FIM_Platforms.NAME,
		// so removing it breaks that criteria.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FIM_Template"));
		selectQuery.addSelectColumn(Column.getColumn("FIM_Template", "TEMPL_ID"));
		selectQuery.addSelectColumn(Column.getColumn("FIM_Template", "TEMPL_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("FIM_Template", "ISDEFAULT"));
		selectQuery.addJoin(new Join("FIM_Template", "FIM_Platforms", new String [] {"PLATFORM_ID"},new String [] {"ID"}, 2));
		((ClientTableDBDataAdapter)tableDataAdapter).setSelectQuery(selectQuery);

		// The query must be set on the adapter before delegating, so that the base model works
		// from this select rather than its own.
		super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
	}

	protected SortColumn getDefaultSortColumn(final ClientRequestHandler requestHandler, final ClientTableDBRequestHandler tableRequestHandler) {
		return new SortColumn(Column.getColumn("FIM_Template", "TEMPL_ID"),true);
	}

	protected Criteria getDefaultCriteria(final ClientRequestHandler requestHandler,
			final ClientTableDBRequestHandler tableRequestHandler) {
		// OS_TYPE is optional in the request; when it is absent, platform is null and the criteria
		// compares the platform name against null.
		final String platform = (String) tableRequestHandler.getOptObject("OS_TYPE", null);
    	Criteria criteria = new Criteria(Column.getColumn("FIM_Platforms", "NAME"), platform, 0);
	    return criteria;
	}
	
	public JSONArray customizeSearchResults(final ClientRequestHandler requestHandler, final BaseClientTableRequestHandler tableRequestHandler, final JSONArray resultJsonArray) {
		try {
			// Result keys follow the table_column pattern, so the select columns TEMPL_ID and
			// ISDEFAULT arrive as FIM_Template_TEMPL_ID and FIM_Template_ISDEFAULT.
			for (int i = 0; i < resultJsonArray.length(); i++) {
				JSONObject temp = resultJsonArray.getJSONObject(i);
				long id = temp.getLong("FIM_Template_TEMPL_ID");
				// The provider is called twice per row, so a page of 25 templates makes 50
				// provider calls.
				JSONArray locations = FIMTemplateDataProvider.getTemplateLocationSummary(id);
				temp.put("LOCATIONS", locations);

				JSONArray devices = FIMTemplateDataProvider.getTemplateDevicesForTemplate(id);
				temp.put("ASSOCIATED_DEVICES", devices);

				// Only default templates get isDisabled; other rows have no isDisabled key at all
				// rather than false.
				boolean isdefault = temp.getBoolean("FIM_Template_ISDEFAULT");
				if (isdefault) {
					temp.put("isDisabled", true);
				}
			}
		} catch (Exception exp) {
			// A failure on any row stops the loop, so later rows stay unenriched while the partly
			// changed array is still returned.
			LOGGER.log(Level.SEVERE,"Exception in FIMTemplateListModel customizeSearchResults: "+exp );
			
		}
		return resultJsonArray;
	}
	
}
