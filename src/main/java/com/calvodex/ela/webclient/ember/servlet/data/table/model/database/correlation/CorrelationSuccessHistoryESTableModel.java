/*
 * Builds the Elasticsearch-backed table of success history records for one correlation rule.
 * loadAdapter creates the adapter and sets the time window from the session, and
 * addCriteriaForTable later reads that window back, so it must run first. The other hooks register
 * the fields, sort on HISTORY_END_TIME, and restrict the search to the rule, its document type,
 * the window and the correlation indices covering it. Result rows are then reshaped by
 * CorrCustomDataHandler, and after the response the rule's access count is incremented.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.correlation;

import com.adventnet.la.TimePack;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ela.server.common.client.datasource.FieldInfo;
import com.calvodex.ela.server.correlation.auditdata.CorrCustomDataHandler;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.adapter.ClientTableESDataAdapter;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.adapter.ClientTableIndexDataAdapter;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.datasource.ESDataSource;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.model.ClientTableESModel;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.request.handler.ClientTableESRequestHandler;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.util.ArrayList;
import java.util.Map;
import java.util.TimeZone;

import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.json.JSONArray;
import org.json.JSONException;

public class CorrelationSuccessHistoryESTableModel extends ClientTableESModel {

	@Override
	public ClientTableDataAdapter loadAdapter(final ClientRequestHandler requestHandler, final BaseClientTableRequestHandler tableRequestHandler) throws BaseStatusCode {

		String dateFormat = DateFormatUtil.getDisplayDateformat();
		// The session's clientTimeZoneID gives the zone used both to format dates and to parse the
		// session start and end dates, so the window boundaries are in the client's zone.
		TimeZone tz = CommonUtil.getTimezoneFromOffset( (String) requestHandler.getRequest().getSession().getAttribute("clientTimeZoneID") );

		ClientTableESDataAdapter tableDataAdapter = new ClientTableESDataAdapter(tableRequestHandler.getTableIdentifier(), requestHandler.getLocale(), tz, dateFormat);
		// The session must hold startDate and endDate, because a missing attribute makes toString
		// throw NullPointerException before any adapter is returned.
		TimePack timePack = new TimePack(requestHandler.getRequest().getSession().getAttribute("startDate").toString(), requestHandler.getRequest().getSession().getAttribute("endDate").toString(), tz);
		tableDataAdapter.setStartTime(timePack.getStartTimeInLong());
		tableDataAdapter.setEndTime(timePack.getEndTimeInLong());
		// The window is checked against archive storage for the "corr_" prefix before the adapter
		// is handed back, and a negative result aborts the request with status 5001.
		if (!ArchiveManager.isFreeSpaceAvailable(timePack.getStartTimeInLong(), timePack.getEndTimeInLong(), "corr_")) {
			 throw BaseStatusCode.getBaseStatusCode(5001);
		}
		return tableDataAdapter;
	}

	@Override
	public void selectColumnsForTable(final ClientRequestHandler requestHandler, final BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {

		// The pseudo_columns entry of the request handler's NoSQL column map is given to the
		// adapter after the fixed history fields are registered.
		Map<String, ArrayList<FieldInfo<String>>> allColumns = ((ClientTableESRequestHandler) tableRequestHandler).getAllNOSQLColumns();

		((ClientTableIndexDataAdapter) tableDataAdapter).addField(new FieldInfo().setFieldKey("HISTORY_ID").setFieldType("CorrRuleSuccessHistory"));
		((ClientTableIndexDataAdapter) tableDataAdapter).addField(new FieldInfo().setFieldKey("CORRELATION_SUCCESS_RULES").setFieldType("CorrRuleSuccessHistory"));
		((ClientTableIndexDataAdapter) tableDataAdapter).addField(new FieldInfo().setFieldKey("HISTORY_START_TIME").setFieldType("CorrRuleSuccessHistory"));
		((ClientTableIndexDataAdapter) tableDataAdapter).addField(new FieldInfo().setFieldKey("HISTORY_END_TIME").setFieldType("CorrRuleSuccessHistory"));
		((ClientTableIndexDataAdapter) tableDataAdapter).addField(new FieldInfo().setFieldKey("UUID").setFieldType("CorrRuleSuccessHistory"));
		((ClientTableIndexDataAdapter) tableDataAdapter).setFields(allColumns.get("pseudo_columns"));
	}

	@Override
	public void addSortColumnsForTable(final ClientRequestHandler requestHandler, final BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {

		((ClientTableESDataAdapter) tableDataAdapter).addSort("HISTORY_END_TIME", false);
	}

	public void addCriteriaForTable(final ClientRequestHandler requestHandler, final BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, final ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode {

		// The same RULE_ID request value also drives result customization and the access count in
		// the methods below.
		Long ruleId = tableRequestHandler.getLong("RULE_ID");

		ClientTableESDataAdapter adapter = (ClientTableESDataAdapter) tableDataAdapter;
		adapter.addCriteria("RULE_ID", ruleId, ClientTableIndexDataAdapter.SearchCondition.EQUAL);
		adapter.addCriteria("DOC_TYPE", "CorrRuleSuccessHistory", ClientTableIndexDataAdapter.SearchCondition.EQUAL);

		// A terms aggregation named by_RULE_ID groups the hits on RULE_ID.
		adapter.addAggregation(AggregationBuilders.terms("by_RULE_ID").field("RULE_ID"));

		// A record matches only if it lies entirely inside the window, starting at or after its
		// start and ending at or before its end. For example, with a 10:00–11:00 window, a record
		// from 09:50 to 10:10 is excluded.
		RangeQueryBuilder startTimeRange = QueryBuilders.rangeQuery("HISTORY_START_TIME").gte(adapter.getStartTime());
		RangeQueryBuilder endTimeRange = QueryBuilders.rangeQuery("HISTORY_END_TIME").lte(adapter.getEndTime());

		// Both ranges are attached as must clauses on the criteria built by the addCriteria calls,
		// so every condition has to hold.
		adapter.setCriteria(adapter.getCriteria().must(startTimeRange).must(endTimeRange));

		Client client = Node.getClient();
		// Only the correlation indices covering the window are searched, rather than every index.
		String[] indices = CorrelationUtil.getCorrIndicesInTimeRange(client, adapter.getStartTime(), adapter.getEndTime());
		adapter.setIndices(indices);
	}

	public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode {

		// The time pack here comes from ESDataSource for this request, not from the adapter's
		// start and end fields.
		TimePack timePack = ESDataSource.getTimePack(requestHandler);
		return CorrCustomDataHandler.customizeTableResults(tableRequestHandler.getLong("RULE_ID"), resultJsonArray, 5, timePack);
	}

	public void postAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {

		// This runs after the response is built, and records one more access for the rule whose
		// history was listed.
		CorrelationUtil.incAccessCount(tableRequestHandler.getLong("RULE_ID"));
	}
}
