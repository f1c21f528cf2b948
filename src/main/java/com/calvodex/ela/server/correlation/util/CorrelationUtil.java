/*
 * Reads correlation rules, actions, fields, condition criteria and export schedules from the
 * persistence tables and reshapes them into JSON, Properties or DataObjects for callers. It also
 * writes changes back: access counts, table-view columns, custom index fields, field renames and
 * schedule links. Most readers build a SelectQuery, fetch one DataObject through
 * PersistenceDBUtil.getPersistence(), then walk its rows with in-memory Criteria lookups. A stored
 * name is passed through ProductBundle as a resource key when its row has IS_SYSTEMGENERATED set.
 * Hit counts and success histories come from Elasticsearch indices prefixed corr_, chosen by time
 * range through getCorrIndicesInTimeRange. The class holds no state beyond its static constants
 * and logger, so each call stands alone; the one ordering rule is in field renaming, where the
 * action lookup by the old name must run before the rename is written.
 */
package com.calvodex.ela.server.correlation.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.TimePack;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.common.database.constants.SearchType;
import com.calvodex.ela.server.common.ember.datasource.DefaultDataSource;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.calvodex.itsf.common.util.ITSFCommonUtil;
import com.calvodex.itsf.common.util.JSONUtil;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.sa.server.METrackerUtil;
import com.adventnet.sa.server.lc.FieldRepository;
import com.adventnet.sa.server.nf.NotificationManager;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.logtypefields.Field;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;
import com.calvodex.ads.fw.onpremise.export.schedule.ClientTableExportScheduleHandler;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.export.generators.MultiColumnJRXMLGenerator;
import com.calvodex.ela.server.common.export.utils.TableExportUtil;
import com.calvodex.ela.server.common.export.utils.TableScheduleUtil;
import com.calvodex.ela.server.common.schedule.criteria.ScheduleCriteria;
import com.calvodex.ela.server.common.schedule.export.CorrelationExportSchedule;
import com.calvodex.ela.server.correlation.common.constants.FieldConstants;
import com.calvodex.ela.server.correlation.common.constants.SharedConstants;
import com.calvodex.ela.server.correlation.config.CorrelationRuleHandler;
import com.calvodex.ela.server.correlation.core.constants.CorrelationStatus;
import com.calvodex.ela.server.correlation.notification.CorrNFProfile;
import com.calvodex.ela.server.correlation.notification.CorrNFProfileHandler;
import com.calvodex.ela.server.correlation.notification.CorrelationNotificationHandler;
import com.calvodex.ela.server.correlation.session.config.ActivityConfigHandler;
import com.calvodex.ela.server.dataenrichment.uem.common.UEMELACommonDataUtil;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.zoho.za.dae.utils.ElasticUtils;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Pattern;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryAction;
import org.elasticsearch.index.reindex.DeleteByQueryRequestBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONException;

/**
 * Helpers for correlation rule names, report exports, export schedules and the action and field lists
 * of correlation rules.
 *
 * Correlation utility helpers that update custom field metadata, rewrite alert
 * criteria JSON, clear table view caches, validate regex patterns and convert
 * Elasticsearch search results.
 */
public class CorrelationUtil
{
	/**
	 * Value -1001 is one of the three NotificationType TYPE values that checkIsAlertProfile lists
	 * in typesToExclude; the next two constants carry the other two, -1002 and -1003.
	 */
	public static final long				DEFAULT_CORR_TYPE				= -1001;

	public static final long				DEFAULT_CORR_RULE_NOTIF_TYPE	= -1002;

	public static final long				ACTIVITY_CORR_RULE_NOTIF_TYPE	= -1003;

	public static final String				CORR_ACCESS_STATUS				= "CORR_ACCESS";

	@SuppressWarnings("unused")
	private static final Logger				LOGGER							= Logger
																			.getLogger(CorrelationUtil.class.getName());

	/**
	 * System-configuration key read by getDisabledActionCategories; unless Boolean.valueOf reads
	 * its stored value as true, the app code ME_APP_OPM is added to the exclusion list used to
	 * pick action categories.
	 */
	public static final String				ME_APP_OPM_SYSCONFIG			= "MEApp_OPM";

	/**
	 * Same role as ME_APP_OPM_SYSCONFIG for the PMP entry; a value other than "true" (ignoring
	 * case), including a missing one, adds ME_APP_PMP to the list.
	 */
	public static final String				ME_APP_PMP_SYSCONFIG			= "MEApp_PMP";

	/**
	 * App code compared with ELALogFormatDetails.FORMAT_IDENTITY in getDisabledActionCategories
	 * when the OPM configuration is not true.
	 */
	public static final String				ME_APP_OPM						= "OPM";

	/**
	 * App code compared with ELALogFormatDetails.FORMAT_IDENTITY in getDisabledActionCategories
	 * when the PMP configuration is not true.
	 */
	public static final String				ME_APP_PMP						= "PMP";

	/**
	 * Operation code 6; getConfiguredCorrelationRule emits a condition with this operation (or 55)
	 * as a from/to pair, CRITERIA_STRING_1 and CRITERIA_STRING_2, instead of a single
	 * CRITERIA_STRING. That method compares against the literal numbers rather than these
	 * constants.
	 */
	public static final int					IN_RANGE						= 6;

	/**
	 * Operation code 55, the second of the two operations rendered with two criteria strings in
	 * getConfiguredCorrelationRule.
	 */
	public static final int					NOT_IN_RANGE					= 55;

	/**
	 * Holds the same literal that addUpdateSchedule writes into the request's TABLE_NAME before
	 * configuring a correlation export schedule.
	 */
	public static final String				CORRELATION_HISTORY_CLIENT_TABLE = "CORRELATION_HISTORY";

	public static final String				IP_RESOLVE_CORR_RULES			= "ip_resolve_needed_corr_rules";

	/**
	 * Bucket limit for the by_RULE_ID terms aggregation in getCorrelationOverviewTotalCount;
	 * because the count is the number of buckets returned, it can never exceed 2000 even when more
	 * rules fired.
	 */
	public static final int					CORR_RULE_MAX_RANGE				= 2000;

	/**
	 * Returns one {ID, NAME} object for each CorrRuleCategory row selected by an IS_ENABLED
	 * criterion with the value true. On any exception the stack trace is printed and the
	 * categories built so far are returned, so a caller may receive a partial or empty array
	 * rather than an error.
	 */
	public static JSONArray getCorrelationRuleCategories(Locale locale)
	{
		JSONArray ruleCategories = new JSONArray();
		String categoryName;
		try
		{
			DataObject dobj = PersistenceDBUtil.getPersistence().get("CorrRuleCategory",
					new Criteria(Column.getColumn("CorrRuleCategory", "IS_ENABLED"), true, 0));

			Iterator<?> categoryItr = dobj.getRows("CorrRuleCategory");

			while (categoryItr.hasNext())
			{
				Row row = (Row) categoryItr.next();

				// The Boolean cast unboxes IS_SYSTEMGENERATED; for system categories DISPLAY_NAME
				// is a resource key resolved for the caller's locale, for user categories it is
				// shown exactly as stored.
				categoryName = (Boolean) row.get("IS_SYSTEMGENERATED")
						? ProductBundle.getInstance().getString(locale, (String) row.get("DISPLAY_NAME"))
						: (String) row.get("DISPLAY_NAME");

				JSONObject category = new JSONObject();
				// CATEGORY_ID goes through toString, so IDs reach the client as JSON strings, not
				// numbers; callers comparing with numeric IDs must convert.
				category.put("ID", row.get("CATEGORY_ID").toString());
				category.put("NAME", categoryName);

				ruleCategories.put(category);
			}
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
		return ruleCategories;
	}

	/**
	 * Unpacks the TimePack's start and end milliseconds and defers to the Long overload; a null
	 * pack throws NullPointerException before any criteria is built.
	 */
	public static Criteria getTimeBasedCustomTableSuccessCriteria(String tableName, com.adventnet.la.TimePack pack)
	{
		return getTimeBasedCustomTableSuccessCriteria(tableName, pack.getStartTimeInLong(), pack.getEndTimeInLong());
	}

	/**
	 * Builds a START_TIME criterion from startTime and an END_TIME criterion from endTime, each
	 * with its own comparator code, and ANDs them when both are given. Example: start 1000 and end
	 * 2000 give both criteria joined; only end 2000 gives the END_TIME criterion alone; both null
	 * return null.
	 */
	public static Criteria getTimeBasedCustomTableSuccessCriteria(String tableName, Long startTime, Long endTime)
	{
		Criteria criteria = null;
		if (startTime != null)
		{
			criteria = new Criteria(Column.getColumn(tableName, "START_TIME"), startTime, 4);
		}
		if (endTime != null)
		{
			// When there was no start bound the END_TIME criterion becomes the whole result, since
			// and() cannot be called on a null criteria.
			if (criteria == null)
			{
				criteria = new Criteria(Column.getColumn(tableName, "END_TIME"), endTime, 6);
			}
			else
			{
				criteria = criteria
						.and(new Criteria(Column.getColumn(tableName, "END_TIME"), endTime, 6));
			}
		}
		return criteria;
	}

	/**
	 * Tells whether a correlation rule display name is already taken, using DefaultDataSource's
	 * case-insensitive key search with IS_SYSTEMGENERATED, aliased RULE_SYS_GEN, as the condition
	 * column. The same search is repeated under several locales and the first non-empty result
	 * answers true; false only after every lookup comes back empty. Exceptions from the data
	 * source propagate to the caller.
	 */
	public static boolean checkIfRuleAvailable(String ruleName, Locale locale) throws Exception
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
		Column ruleNameColumn = Column.getColumn("CorrRuleInfo", "RULE_DISPLAY_NAME");
		Column conditionColumn = Column.getColumn("CorrRuleInfo", "IS_SYSTEMGENERATED", "RULE_SYS_GEN");
		selectQuery.addSelectColumn(ruleNameColumn);
		selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID"));

		// First lookup uses the caller's locale, so a name matching in the user's own language is
		// found without the fallbacks below.
		if (!DefaultDataSource.getKeyBasedSearchResult(ruleNameColumn, ruleName, selectQuery, conditionColumn, locale, 1, 1,
				SearchType.EQUALS_IGNORE_CASE).isEmpty())
		{
			return true;
		}
		// Each fixed fallback, US English, Simplified Chinese, Traditional Chinese and Japanese,
		// runs only when its language string differs from the caller's by this comparison, so the
		// caller's own language is not searched twice; a name matching in any of these renderings
		// counts as taken.
		if (locale.getLanguage() != Locale.US.getLanguage()
				&& !DefaultDataSource.getKeyBasedSearchResult(ruleNameColumn, ruleName, selectQuery, conditionColumn, Locale.US, 1,
						1, SearchType.EQUALS_IGNORE_CASE).isEmpty())
		{
			return true;
		}
		if (locale.getLanguage() != Locale.SIMPLIFIED_CHINESE.getLanguage()
				&& !DefaultDataSource.getKeyBasedSearchResult(ruleNameColumn, ruleName, selectQuery, conditionColumn,
						Locale.SIMPLIFIED_CHINESE, 1, 1, SearchType.EQUALS_IGNORE_CASE).isEmpty())
		{
			return true;
		}
		if (locale.getLanguage() != Locale.TRADITIONAL_CHINESE.getLanguage()
				&& !DefaultDataSource.getKeyBasedSearchResult(ruleNameColumn, ruleName, selectQuery, conditionColumn,
						Locale.TRADITIONAL_CHINESE, 1, 1, SearchType.EQUALS_IGNORE_CASE).isEmpty())
		{
			return true;
		}
		if (locale.getLanguage() != Locale.JAPAN.getLanguage()
				&& !DefaultDataSource.getKeyBasedSearchResult(ruleNameColumn, ruleName, selectQuery, conditionColumn, Locale.JAPAN,
						1, 1, SearchType.EQUALS_IGNORE_CASE).isEmpty())
		{
			return true;
		}
		// The last lookup uses Locale.getDefault() without a guard, so it can repeat a search
		// already made above when the JVM default matches one of those locales.
		if (!DefaultDataSource.getKeyBasedSearchResult(ruleNameColumn, ruleName, selectQuery, conditionColumn,
				Locale.getDefault(), 1, 1, SearchType.EQUALS_IGNORE_CASE).isEmpty())
		{
			return true;
		}

		return false;
	}

	/**
	 * Returns RULE_ID of the CorrNotificationMapping row for a notification ID, reading one row
	 * through getRow. Null is returned when nothing is mapped or when the read fails with
	 * DataAccessException, which is only printed, so callers cannot tell the two apart.
	 */
	public static Long getCorrRuleIDFromNotifID(Long notifId)
	{

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrNotificationMapping"));
		selectQuery.addSelectColumn(Column.getColumn("CorrNotificationMapping", "RULE_ID"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("CorrNotificationMapping", "NOTIFID"), notifId, 0));
		Long corr_rule_id = null;
		try
		{
			DataObject dobj = PersistenceDBUtil.getPersistence().get(selectQuery);
			if (dobj != null)
			{
				Row row = dobj.getRow("CorrNotificationMapping");
				if (row != null)
				{
					corr_rule_id = (Long) row.get("RULE_ID");
				}
			}
		}
		catch (DataAccessException e)
		{
			e.printStackTrace();
		}
		return corr_rule_id;
	}

	/**
	 * Reverse of getCorrRuleIDFromNotifID: NOTIFID of the mapping row for a rule ID, or null when
	 * there is no mapping or the read fails.
	 */
	public static Long getNotifIDfromCorrRuleID(Long ruleId)
	{

		Criteria criteria = new Criteria(Column.getColumn("CorrNotificationMapping", "RULE_ID"), ruleId, 0);
		Long notifId = null;
		try
		{
			DataObject dobj = PersistenceDBUtil.getPersistence().get("CorrNotificationMapping", criteria);
			if (dobj != null)
			{
				Row row = dobj.getRow("CorrNotificationMapping");
				if (row != null)
				{
					notifId = (Long) row.get("NOTIFID");
				}
			}
		}
		catch (DataAccessException e)
		{
			e.printStackTrace();
		}
		return notifId;
	}

	/**
	 * Returns the CATEGORY_ID of the first category whose DISPLAY_NAME matches case-insensitively
	 * under the given locale, or -1 when none matches. Only the caller's locale is searched,
	 * unlike the fallback chain in checkIfRuleAvailable.
	 */
	public static long getCategoryIDIfAvailable(String categoryName, Locale locale) throws Exception
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleCategory"));
		Column categoryNameColumn = Column.getColumn("CorrRuleCategory", "DISPLAY_NAME");
		Column categoryIDColumn = Column.getColumn("CorrRuleCategory", "CATEGORY_ID");

		Column conditionColumn = Column.getColumn("CorrRuleCategory", "IS_SYSTEMGENERATED", "RULE_CATEGORY_SYS_GEN");
		selectQuery.addSelectColumn(categoryNameColumn);
		selectQuery.addSelectColumn(categoryIDColumn);

		List<HashMap<Column, Object>> result = DefaultDataSource.getKeyBasedSearchResult(categoryNameColumn, categoryName,
				selectQuery, conditionColumn, locale, 1, 1, SearchType.EQUALS_IGNORE_CASE).getResultList();

		// The cast unboxes the CATEGORY_ID value from the result map; -1 is the "not found"
		// sentinel callers must test for.
		return result.isEmpty() ? -1 : (long) result.get(0).get(categoryIDColumn);
	}

	/**
	 * Counts distinct correlation rules with success-history documents in the window, then adds
	 * the activity count when IS_ACTIVITY is set. The correlation part runs only when
	 * IS_CORRELATION is true; with both flags false the result is 0. The number is of rules that
	 * fired, not of hits.
	 */
	@Deprecated
	public static long getCorrelationOverviewTotalCount(TimePack time, Long userID, JSONObject request) throws Exception
	{
		long totalCount = 0;
		// fetching the success history
		if (request.optBoolean("IS_CORRELATION"))
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
			// getUserSpecificOmittedRules returns null only for a null userID, so a call without a
			// user leaves the rule query unfiltered; a failed read gives an empty array and a
			// criterion with no values.
			String[] userSpecificOmittedRules = getUserSpecificOmittedRules(userID);
			if (userSpecificOmittedRules != null)
			{
				Criteria criteria = new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), userSpecificOmittedRules,
						9);
				query.setCriteria(criteria);
			}
			query.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID"));

			DataObject dobj = PersistenceDBUtil.getPersistence().get(query);

			Iterator<Row> rules = dobj.getRows("CorrRuleInfo");

			ArrayList<Long> rulesList = new ArrayList<>();

			while (rules.hasNext())
			{
				Row rule = rules.next();
				rulesList.add((Long) rule.get("RULE_ID"));
			}

			Long startTime = time.getStartTimeInLong();
			Long endTime = time.getEndTimeInLong();

			// The terms query limits matching documents to the rule IDs gathered above, so rules
			// filtered out for this user are not counted.
			QueryBuilder queryBuilder = new BoolQueryBuilder().must(QueryBuilders.termsQuery("RULE_ID", rulesList)).should(
					QueryBuilders.matchQuery("DOC_TYPE", "CorrRuleSuccessHistory"));

			// Together the two range clauses require both HISTORY_START_TIME and HISTORY_END_TIME
			// to fall inside [startTime, endTime]; a history that starts before the window or ends
			// after it is not counted.
			if (startTime != null)
			{
				((BoolQueryBuilder) queryBuilder)
						.must(QueryBuilders.rangeQuery("HISTORY_START_TIME").from(startTime).to(endTime));

			}
			if (endTime != null)
			{
				((BoolQueryBuilder) queryBuilder).must(QueryBuilders.rangeQuery("HISTORY_END_TIME").from(startTime).to(endTime));
			}

			Client client = Node.getClient();

			// Indices prefixed corr_ for the window are restored from archive before searching.
			// Bounds are divided by 1000 to turn milliseconds into seconds, e.g. 86400000 ms
			// becomes 86400.
			ArchiveManager.unArchiveIndices(client, time.getStartTimeInLong()/1000, time.getEndTimeInLong()/1000, true, "corr_");
			
			// setSize(0) returns no documents, only the aggregation; the bucket count of
			// by_RULE_ID is the number of distinct rules.
			SearchResponse response = client.prepareSearch(getCorrIndicesInTimeRange(client, time)).setQuery(queryBuilder)
					.addAggregation(AggregationBuilders.terms("by_RULE_ID").field("RULE_ID").size(CORR_RULE_MAX_RANGE)).setSize(0)
					.execute().actionGet();

			Aggregations aggregations = response.getAggregations();

			Terms uniqueSuccessRuleIDs = aggregations.get("by_RULE_ID");
			totalCount = uniqueSuccessRuleIDs.getBuckets().size();
		}

		// adding the activity count
		if (request.optBoolean("IS_ACTIVITY"))
		{
			// Activity counts are computed separately by ActivityUtil and added on top, so the
			// total mixes rule counts and activity counts.
			totalCount += ActivityUtil.getActivityOverviewTotalCount(time, userID);
		}

		return totalCount;
	}

	/**
	 * Builds a category tree of TYPE 1 rules: each category with at least one rule left after
	 * filtering becomes {NAME, HASCHILD, LIST}, each rule {NAME, ID, TYPE, IS_ENABLED}. Categories
	 * follow CATEGORY_ORDER. Failures are printed and the categories built so far are returned.
	 */
	public static JSONArray getCorrelationRuleInfo(Long ruleID, Locale locale, Long userID)
	{
		JSONArray rulesInfo = new JSONArray();
		try
		{
			List<String> tableList = Arrays.asList(new String[]
			{ "CorrRuleCategory", "CorrRuleInfo" });

			// TYPE is pinned to 1 in the query, the same value written into every rule entry's
			// TYPE below.
			Criteria ruleCriteria = new Criteria(Column.getColumn("CorrRuleInfo", "TYPE"), 1, 0);

			String[] userSpecificOmittedRules = getUserSpecificOmittedRules(userID);

			// The user's list goes into the query only when one ruleID is requested; for the full
			// tree it is applied instead per category inside the loop.
			if (ruleID != null)
			{
				ruleCriteria = ruleCriteria.and(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, 0));
				if (userSpecificOmittedRules != null)
				{
					ruleCriteria = ruleCriteria
							.and(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), userSpecificOmittedRules, 9));
				}
			}

			DataObject dobj = PersistenceDBUtil.getPersistence().get(tableList, ruleCriteria);

			// Sorting the DataObject changes the order later getRows calls return rows in;
			// category order here drives the output order.
			dobj.sortRows("CorrRuleCategory", new SortColumn[]
			{ new SortColumn("CorrRuleCategory", "CATEGORY_ORDER", true) });

			dobj.sortRows("CorrRuleInfo", new SortColumn[]
			{ new SortColumn("CorrRuleInfo", "DISPLAY_ORDER", true) });

			Iterator<?> categoryItr = dobj.getRows("CorrRuleCategory");

			String[] omittedRules = getOmitedRules();

			// The default custom category is located by its DISPLAY_NAME resource key; if that
			// lookup throws, the catch returns an empty array because no category has been added
			// yet.
			Long customCatId = getDefaultCategory("CorrRuleCategory", "ela.correlation.categories.rule.0", "CATEGORY_ID");

			while (categoryItr.hasNext())
			{
				Row row = (Row) categoryItr.next();
				Criteria criteria = new Criteria(Column.getColumn("CorrRuleInfo", "CATEGORY_ID"), row.get("CATEGORY_ID"),
						0);

				// The same CorrRuleInfo rows are read in every iteration, so the sort is redone
				// per category: by display name for the custom category, by RULE_ID for all
				// others.
				if (customCatId.equals(row.get("CATEGORY_ID")))
				{
					dobj.sortRows("CorrRuleInfo", new SortColumn[]
					{ new SortColumn("CorrRuleInfo", "RULE_DISPLAY_NAME", true) });
				}
				else
				{
					dobj.sortRows("CorrRuleInfo", new SortColumn[]
					{ new SortColumn("CorrRuleInfo", "RULE_ID", true) });
				}
				if (userSpecificOmittedRules != null)
				{
					criteria = criteria.and(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), userSpecificOmittedRules,
							9));
				}
				// The rule IDs from getOmitedRules are applied to every category; that method
				// yields an empty array when its own query fails.
				criteria = criteria.and(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), omittedRules, 9));

				Iterator<?> ruleItr = dobj.getRows("CorrRuleInfo", criteria);

				String ruleCategory = ((Boolean) row.get("IS_SYSTEMGENERATED"))
						? ProductBundle.getInstance().getString(locale, (String) row.get("DISPLAY_NAME"))
						: (String) row.get("DISPLAY_NAME");

				// A category whose filtered rule iterator is empty is left out entirely rather
				// than shown with an empty list.
				if (ruleItr.hasNext())
				{
					JSONObject category = new JSONObject();
					category.put("NAME", ruleCategory);

					JSONArray rules = new JSONArray();
					category.put("HASCHILD", true);

					while (ruleItr.hasNext())
					{
						Row innerRow = (Row) ruleItr.next();
						String ruleName = ((Boolean) innerRow.get("IS_SYSTEMGENERATED"))
								? ProductBundle.getInstance().getString(locale, (String) innerRow.get("RULE_DISPLAY_NAME"))
								: (String) innerRow.get("RULE_DISPLAY_NAME");
						JSONObject rule = new JSONObject();
						rule.put("NAME", ruleName);
						rule.put("ID", innerRow.get("RULE_ID"));
						rule.put("TYPE", 1);
						// STATUS above zero is reported as enabled; the Long cast assumes STATUS
						// is stored as a Long.
						rule.put("IS_ENABLED", (Long) innerRow.get("STATUS") > 0 ? true : false);
						rules.put(rule);
					}
					category.put("LIST", rules);
					rulesInfo.put(category);
				}
			}

		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
		return rulesInfo;
	}

	/**
	 * Returns the distinct RULE_IDs, as strings, of User_RuleExclude rows for the user. A null
	 * user gives null, which the callers shown test to skip filtering; a failed read gives an
	 * empty array. Order follows the HashSet and is unspecified.
	 */
	public static String[] getUserSpecificOmittedRules(Long userID)
	{
		try
		{
			if (userID == null)
			{
				return null;
			}
			Criteria reportCri = new Criteria(new Column("User_RuleExclude", "USER_ID"), userID, 0);
			Set<String> ruleList = new HashSet<>();

			DataObject dObj = PersistenceDBUtil.getPersistence().get("User_RuleExclude", reportCri);

			for (Iterator iterator = dObj.getRows("User_RuleExclude"); iterator.hasNext();)
			{
				Row row = (Row) iterator.next();
				// The set holds each ID once even when a user has duplicate exclusion rows for the
				// same rule.
				if (!ruleList.contains(row.get("RULE_ID").toString()))
				{
					ruleList.add(row.get("RULE_ID").toString());
				}
			}

			return ruleList.toArray(new String[ruleList.size()]);

		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
		return new String[0];
	}

	/**
	 * Returns, as strings, the RULE_IDs of rules having a configured action whose action category
	 * is matched against getDisabledActionCategories, by joining CorrRuleInfo to
	 * CorrConfiguredActions, CorrActionInfo and CorrActionCategory. Any failure gives an empty
	 * array.
	 */
	public static String[] getOmitedRules()
	{
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
			query.addJoin(new Join("CorrRuleInfo", "CorrConfiguredActions", new String[]
			{ "RULE_ID" }, new String[]
			{ "RULE_ID" }, 2));
			query.addJoin(new Join("CorrConfiguredActions", "CorrActionInfo", new String[]
			{ "ACTION_ID" }, new String[]
			{ "ACTION_ID" }, 2));
			query.addJoin(new Join("CorrActionInfo", "CorrActionCategory", new String[]
			{ "CATEGORY_ID" }, new String[]
			{ "CATEGORY_ID" }, 2));
			query.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID"));
			
			Criteria criteria = new Criteria(Column.getColumn("CorrActionCategory", "CATEGORY_ID"), getDisabledActionCategories(),
					8);
			
			query.setCriteria(criteria);

			DataObject dObj = PersistenceDBUtil.getPersistence().get(query);
			ArrayList<String> ruleList = new ArrayList<>();

			for (Iterator iterator = dObj.getRows("CorrRuleInfo"); iterator.hasNext();)
			{
				Row row = (Row) iterator.next();
				ruleList.add(row.get("RULE_ID").toString());
			}
			// JSONUtil converts the list to the String[] shape the Criteria callers pass for
			// RULE_ID filtering.
			return JSONUtil.listToStringArray(ruleList);
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
		return new String[0];
	}
	
	/**
	 * Finds the action categories tied to apps that are switched off. Each of the two system
	 * configurations whose value Boolean.valueOf does not read as true adds its app code;
	 * valueOf(null) is false, so a missing entry counts as off. Example: OPM "true", PMP missing
	 * gives ["PMP"]. With neither app excluded it returns an empty array without a query.
	 */
	public static String[] getDisabledActionCategories()
	{
		try
		{
			ArrayList<String> excludingApps = new ArrayList<>();
			// The String casts throw ClassCastException for a non-String configuration value,
			// which the catch turns into an empty array.
			String meAppOpmStatus = (String) ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", ME_APP_OPM_SYSCONFIG);
			String meAppPmpStatus = (String) ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", ME_APP_PMP_SYSCONFIG);
			if (!Boolean.valueOf(meAppOpmStatus)) 
			{
				excludingApps.add(ME_APP_OPM);
			}
			if (!Boolean.valueOf(meAppPmpStatus))
			{
				excludingApps.add(ME_APP_PMP);
			}
			if (excludingApps.size() > 0)
			{
				SelectQuery query = new SelectQueryImpl(Table.getTable("CorrActionCategory"));
				// CATEGORY_ID values come from CorrActionCategory rows joined to
				// ELALogFormatDetails on FORMAT_ID, matched on FORMAT_IDENTITY against the
				// excluded app codes.
				query.addJoin(new Join("CorrActionCategory", "ELALogFormatDetails", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 2));
				query.addSelectColumn(Column.getColumn("CorrActionCategory", "CATEGORY_ID"));
				query.addSelectColumn(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"));
				query.setCriteria(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"), JSONUtil.listToStringArray(excludingApps), 8));
				DataObject dObj = PersistenceDBUtil.getPersistence().get(query);
				ArrayList<String> categoryList = new ArrayList<>();
				for (Iterator iterator = dObj.getRows("CorrActionCategory"); iterator.hasNext();)
				{
					Row row = (Row) iterator.next();
					categoryList.add(row.get("CATEGORY_ID").toString());
				}
				return JSONUtil.listToStringArray(categoryList);
			}
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
		return new String[0];
	}

	/**
	 * Maps the rules from getOmitedRules to their NOTIFIDs through CorrNotificationMapping and
	 * returns them as strings; the list named ruleList holds notification IDs. Any failure gives
	 * an empty array.
	 */
	public static String[] getOmitedAlertProfiles()
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("CorrNotificationMapping", "RULE_ID"), getOmitedRules(),
					8);
			DataObject dObj = PersistenceDBUtil.getPersistence().get("CorrNotificationMapping", criteria);
			ArrayList<String> ruleList = new ArrayList<>();

			for (Iterator iterator = dObj.getRows("CorrNotificationMapping"); iterator.hasNext();)
			{
				Row row = (Row) iterator.next();
				ruleList.add(row.get("NOTIFID").toString());
			}
			return JSONUtil.listToStringArray(ruleList);
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
		return new String[0];
	}

    /**
     * Recursively turns the CorrActionCategory rows whose PARENT_ID is the parent's CATEGORY_ID
     * into JSON, reading only from the DataObject passed in, which must already hold the category
     * and CorrActionInfo rows. A leaf gets DEPTH 0 and a LIST of actions; a node with
     * sub-categories gets one more than its first sub-entry's DEPTH. Example: root → A → B (leaf)
     * yields B at DEPTH 0 and A at DEPTH 1, wrapped as section CorrelationActionSection_0.
     */
    public static JSONArray getChild(Row parent, DataObject dataObj, Long customCatId, Locale locale) throws Exception {
        JSONArray children = new JSONArray();

        Criteria itrCri = new Criteria(Column.getColumn("CorrActionCategory", "PARENT_ID"), parent.get("CATEGORY_ID"), QueryConstants.EQUAL);
        itrCri.and(new Criteria(Column.getColumn("CorrActionCategory", "CATEGORY_ID"), getDisabledActionCategories(), QueryConstants.NOT_IN));

        Iterator childrenIter = dataObj.getRows("CorrActionCategory", itrCri);
        if (childrenIter.hasNext()) {
            // One counter numbers both section and leaf IDs within a single call, so IDs are
            // unique only among siblings: a section then a leaf become CorrelationActionSection_0
            // and actionCategory_1.
            int i = 0;
            SortColumn customActionCategorySortobj = new SortColumn("CorrActionInfo", "DISPLAY_NAME", true);
            SortColumn actionCategorySortobj = new SortColumn("CorrActionInfo", "ACTION_ID", true);

            while (childrenIter.hasNext()) {
                Row childrenRow = (Row) childrenIter.next();
                JSONObject childrenJSON = new JSONObject();
                String childCategoryName = ((Boolean) childrenRow.get("IS_SYSTEMGENERATED")) ? ProductBundle.getInstance().getString(locale, (String) childrenRow.get("DISPLAY_NAME")) : (String) childrenRow.get("DISPLAY_NAME");
                childrenJSON.put("CATEGORY_NAME", childCategoryName);
                JSONArray grandChildren = getChild(childrenRow, dataObj, customCatId, locale);

                if (grandChildren.length() > 0) {
                    // DEPTH is taken from the first sub-entry only, so siblings of unequal height
                    // are labelled by whichever comes first.
                    int depth = grandChildren.getJSONObject(0).getInt("DEPTH") + 1;

                    childrenJSON.put("SUB_CATEGORY", grandChildren);
                    childrenJSON.put("DEPTH", depth);
                    // Depth-1 nodes become section objects {ID, NAME, DEPTH, TREE, CLASS} holding
                    // their sub-entries; deeper nodes keep CATEGORY_NAME and SUB_CATEGORY.
                    if (depth == 1) {
                        JSONObject childrenData = new JSONObject();
                        childrenData.put("ID", "CorrelationActionSection_" + i++);
                        childrenData.put("NAME", childCategoryName);
                        childrenData.put("DEPTH", depth);
                        childrenData.put("TREE", grandChildren);
                        childrenData.put("CLASS", "ela-pt-20");
                        children.put(childrenData);
                    } else {
                        children.put(childrenJSON);
                    }
                    // A category with sub-categories never lists its own actions; the leaf
                    // handling below is skipped.
                    continue;
                }
                //The below code is to add the CATEGORY List
                //Last parent node

                childrenJSON.put("DEPTH", 0);
                // When the category ID equals customCatId actions are sorted by DISPLAY_NAME,
                // otherwise by ACTION_ID; the sort changes the shared DataObject, so later calls
                // see the last order set.
                if (customCatId.equals(childrenRow.get("CATEGORY_ID"))) {
                    dataObj.sortRows("CorrActionInfo", new SortColumn[]{customActionCategorySortobj});
                } else {
                    dataObj.sortRows("CorrActionInfo", new SortColumn[]{actionCategorySortobj});
                }
                JSONObject category = new JSONObject();
                String categoryName = ((Boolean) childrenRow.get("IS_SYSTEMGENERATED")) ? ProductBundle.getInstance().getString(locale, (String) childrenRow.get("DISPLAY_NAME")) : (String) childrenRow.get("DISPLAY_NAME");
                category.put("NAME", categoryName);
                category.put("DEPTH", 0);
                category.put("ID", "actionCategory_" + i++);
                Criteria criteria = new Criteria(Column.getColumn("CorrActionInfo", "CATEGORY_ID"), childrenRow.get("CATEGORY_ID"), QueryConstants.EQUAL);
                Iterator innerItr = dataObj.getRows("CorrActionInfo", criteria);
                // Only a leaf that has actions gets HASCHILD and LIST; an empty leaf is still
                // added with just NAME, DEPTH and ID, which getCorrelationActionList inspects.
                if (innerItr.hasNext()) {
                    JSONArray actions = new JSONArray();
                    category.put("HASCHILD", true);
                    category.put("NAME", categoryName);
                    while (innerItr.hasNext()) {
                        Row innerRow = (Row) innerItr.next();
                        String actionName = ((Boolean) innerRow.get("IS_SYSTEMGENERATED")) ? ProductBundle.getInstance().getString(locale, (String) innerRow.get("DISPLAY_NAME")) : (String) innerRow.get("DISPLAY_NAME");
                        JSONObject action = new JSONObject();

                        action.put("NAME", actionName);
                        action.put("ID", innerRow.get("ACTION_ID"));
                        actions.put(action);
                    }
                    category.put("LIST", actions);
                }
                children.put(category);
            }

        }
        return children;
    }

    /**
     * Builds the action picker: actionModules lists {CLIENT_VALUE, SERVER_VALUE}, both the
     * localized module name, and actions maps that name to the module's tree from getChild. All
     * categories of the common action type are loaded once with their actions, sorted, and then
     * read in memory by getChild. Any failure becomes BaseStatusCode 7427.
     */
    public static JSONObject getCorrelationActionList(Locale locale) throws BaseStatusCode {
        JSONObject actionsData = new JSONObject();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrActionCategory"));
            // The left join keeps categories that have no actions, which getChild needs for
            // intermediate nodes.
            selectQuery.addJoin(new Join("CorrActionCategory", "CorrActionInfo", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.LEFT_JOIN));
            Criteria actionSelectionCriteria = new Criteria(Column.getColumn("CorrActionCategory", "TYPE"), SharedConstants.COMMON_CORR_ACTION, QueryConstants.EQUAL);
            selectQuery.setCriteria(actionSelectionCriteria);
            // Selecting every column of every joined table lets getChild read both category and
            // action rows from this one DataObject.
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dobj = PersistenceDBUtil.getPersistence().get(selectQuery);
            dobj.sortRows("CorrActionCategory", new SortColumn[]{new SortColumn("CorrActionCategory", "CATEGORY_ORDER", true)});
            dobj.sortRows("CorrActionInfo", new SortColumn[]{new SortColumn("CorrActionInfo", "ACTION_ORDER", true)});


            // Top-level modules are the categories whose PARENT_ID is null.
            Criteria itrCri = new Criteria(Column.getColumn("CorrActionCategory", "PARENT_ID"), null, QueryConstants.EQUAL);
            itrCri.and(new Criteria(Column.getColumn("CorrActionCategory", "CATEGORY_ID"), getDisabledActionCategories(), QueryConstants.NOT_IN));
            Iterator itr = dobj.getRows("CorrActionCategory", itrCri);

            JSONObject actions = new JSONObject();
            JSONArray actionModules = new JSONArray();
            Long customCatId = getDefaultCategory("CorrRuleCategory", "ela.correlation.categories.rule.0", "CATEGORY_ID");
            int i = 0;
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                JSONArray children = getChild(row, dobj, customCatId, locale);
                // Skips a module whose only leaf category holds no actions
                if (children.length() == 0 || children.getJSONObject(0).getInt("DEPTH") != 0 || children.getJSONObject(0).optBoolean("HASCHILD", false)) {
                    // Only the first child is inspected; a module with no children at all passes
                    // this test and is listed with an empty array.
                    String categoryName = ((Boolean) row.get("IS_SYSTEMGENERATED")) ? ProductBundle.getInstance().getString(locale, (String) row.get("DISPLAY_NAME")) : (String) row.get("DISPLAY_NAME");
                    actionModules.put(new JSONObject().put("CLIENT_VALUE", categoryName).put("SERVER_VALUE", categoryName));

                    // Two modules with the same localized name share one key, so the later tree
                    // replaces the earlier in actions while both names stay in actionModules.
                    actions.put(categoryName, children);
                }
            }
            actionsData.put("actionModules", actionModules);
            actionsData.put("actions", actions);
        } catch (Exception exp) {
            exp.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return actionsData;
    }

    /**
     * Returns the localized NAME, DESCRIPTION and FIELDS of one action. DESCRIPTION starts as the
     * localized display name and is replaced by the DESCRIPTION column when set. An unknown action
     * ID and any other failure both surface as BaseStatusCode 7427, since the inner throw is
     * caught and re-thrown with the same code.
     */
    public static JSONObject getActionProperties(Long actionID, Locale locale) throws BaseStatusCode {
        JSONObject actionProperties = new JSONObject();
        try {
            Criteria actionCriteria = new Criteria(Column.getColumn("CorrActionInfo", "ACTION_ID"), actionID, QueryConstants.EQUAL);
            DataObject actionDobj = PersistenceDBUtil.getPersistence().get("CorrActionInfo", actionCriteria);
            if (actionDobj.isEmpty()) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
            Row actionRow = actionDobj.getFirstRow("CorrActionInfo");
            // isCustomAction is the negation of IS_SYSTEMGENERATED and chooses which field table
            // is read below.
            Boolean isCustomAction = !(Boolean) actionRow.get("IS_SYSTEMGENERATED");

            Criteria additionalCriteria= null;
            // When UEM integration is not enabled, criteria rows with OPERATION 8, 9 or 10 are
            // filtered out of the field data.
            if(!UEMELACommonDataUtil.isIntegratedAndEnabled()){
                additionalCriteria = new Criteria(Column.getColumn("NoSqlIndexCriteria", "OPERATION"), new Object[]{8,9,10}, QueryConstants.NOT_IN);
            }
            // A null result from the helper, returned when its query fails, makes merge throw and
            // the method report 7427.
            DataObject dobj = getActionViewDataBasedOnActionType(isCustomAction, actionID, additionalCriteria);
            dobj.merge(actionDobj);
            actionProperties.put("NAME", ProductBundle.getInstance().getString(locale, actionRow.get("DISPLAY_NAME").toString()));
            actionProperties.put("DESCRIPTION", ProductBundle.getInstance().getString(locale, actionRow.get("DISPLAY_NAME").toString()));
            if (actionRow.get("DESCRIPTION") != null) {
                actionProperties.put("DESCRIPTION", ProductBundle.getInstance().getString(locale, actionRow.get("DESCRIPTION").toString()));
            }
            // Fields come from the merged DataObject, whose field table depends on isCustomAction.
            JSONArray fields = getCorrelationActionFieldsDetails(dobj, isCustomAction, locale);
            actionProperties.put("FIELDS", fields);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return actionProperties;
    }

    /**
     * For a system action, selects from CorrActionCondnFields for that action ID joined through
     * QueryConstructor.getJoins to the index field, criteria and criteria-link tables; for a
     * custom action it selects from NoSqlIndexFields with no action filter, so every index field
     * comes back. additionalCriteria is ANDed in when given. Returns null after printing on any
     * failure.
     */
    private static DataObject getActionViewDataBasedOnActionType(Boolean isCustomAction, Long actionID, Criteria additionalCriteria) {
        try {
            List<String> tableList = new ArrayList<>(Arrays.asList("NoSqlIndexFields", "NoSqlIndexCriteria", "NoSqlIndexCriteriaFields"));
            String selectedTable = "NoSqlIndexFields";
            Criteria criteria = null;
            if (!isCustomAction) {
                // CorrActionCondnFields goes first in the table list handed to getJoins, matching
                // the base table of the query.
                tableList.add(0, "CorrActionCondnFields");
                selectedTable = "CorrActionCondnFields";
                criteria = new Criteria(Column.getColumn("CorrActionCondnFields", "ACTION_ID"), actionID, QueryConstants.EQUAL);
            }
            if(additionalCriteria!=null) {
                criteria = criteria == null ? additionalCriteria : criteria.and(additionalCriteria);
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(selectedTable));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            List joinList = QueryConstructor.getJoins(tableList);
            for (Object join : joinList) {
                selectQuery.addJoin((Join) join);
            }
            selectQuery.setCriteria(criteria);
            return PersistenceDBUtil.getPersistence().get(selectQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as the two-argument form with no operation filter.
     */
    public static JSONObject getTotalCondition(Locale locale) {
        return getTotalCondition(locale, null);
    }

    /**
     * Returns NoSqlIndexCriteria rows in CRITERIA_ORDER, all of them or only those whose OPERATION
     * is in supportedOps, split by IS_ADVANCED into ADVANCED and NOT_ADVANCED. Names, data
     * representation and empty-value text are localized; VALUE is the raw OPERATION. On failure
     * the object is returned without either key.
     */
    public static JSONObject getTotalCondition(Locale locale, Integer[] supportedOps) {

        JSONObject result = new JSONObject();
        JSONArray advanced = new JSONArray();
        JSONArray notAdvanced = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("NoSqlIndexCriteria"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            if(supportedOps!=null)
            query.setCriteria(new Criteria(Column.getColumn("NoSqlIndexCriteria", "OPERATION"), supportedOps, QueryConstants.IN));

            DataObject dobj = PersistenceDBUtil.getPersistence().get(query);
            dobj.sortRows("NoSqlIndexCriteria", new SortColumn[]{new SortColumn("NoSqlIndexCriteria", "CRITERIA_ORDER", true)});
            Iterator constantItr = dobj.getRows("NoSqlIndexCriteria");
            while (constantItr.hasNext()) {
                Row conditionItr = (Row) constantItr.next();

                JSONObject conditionFields = new JSONObject();
                conditionFields.put("CRITERIA_NAME", ProductBundle.getInstance().getString(locale, conditionItr.get("CRITERIA_NAME").toString()));
                conditionFields.put("VALUE", conditionItr.get("OPERATION"));
                conditionFields.put("DATA-REPRESENTATION", ProductBundle.getInstance().getString(locale, conditionItr.get("DATA_REPRESENTATION").toString()));
                // Each of the three localized columns is read with toString, so a null in any of
                // them throws and the result stays empty.
                conditionFields.put("DATA-EMPTY_VALUE", ProductBundle.getInstance().getString(locale, conditionItr.get("DATA_EMPTY_VALUE").toString()));
                if (!(Boolean) conditionItr.get("IS_ADVANCED")) {
                    notAdvanced.put(conditionFields);
                } else {
                    advanced.put(conditionFields);
                }
            }
            result.put("NOT_ADVANCED", notAdvanced);
            result.put("ADVANCED", advanced);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return result;
    }

    /**
     * Turns each criteria row from the iterator into {OPERATION, TYPE}. TYPE comes from the
     * NoSqlIndexCriteriaFields row for this field and criteria, except that when the caller passes
     * type 4 and the operation is below 100 it is set to 4. Example: type 4 with operation 1 gives
     * TYPE 4; with operation 101 the stored type is used. A missing link row throws and the
     * entries built so far are returned.
     */
    private static JSONArray getFieldCondition(Iterator conditionRow, Object fieldID, DataObject dobj, int type) {
        JSONArray result = new JSONArray();

        try {
            while (conditionRow.hasNext()) {
                Row conditionItr = (Row) conditionRow.next();
                JSONObject temp = new JSONObject();
                temp.put("OPERATION", conditionItr.get("OPERATION"));
                if(type==4&&(int)conditionItr.get("OPERATION")<100){
                    temp.put("TYPE", 4);
                }
                else{
                    Criteria fieldCriteria = new Criteria(Column.getColumn("NoSqlIndexCriteriaFields", "FIELD_ID"), fieldID, QueryConstants.EQUAL);
                    fieldCriteria = fieldCriteria.and(new Criteria(Column.getColumn("NoSqlIndexCriteriaFields", "CRITERIA_ID"), conditionItr.get("CRITERIA_ID"), QueryConstants.EQUAL));
                    Row field = dobj.getRow("NoSqlIndexCriteriaFields", fieldCriteria);
                    temp.put("TYPE", field.get("TYPE"));
                }

                result.put(temp);
            }
        } catch (Exception exp) {
                exp.printStackTrace();
        }
        return result;
    }

	/**
	 * Assembles the editor view of one rule: RULE_INFO with name, description, ID and category;
	 * ACTIONS in CONFIG_ORDER, each with dynamics, fields and condition groups; and FIELD_LINKS,
	 * mapping action config ID to field ID to linked action config ID to link details. Rows come
	 * from getCorrelationRuleCompleteData, except each condition's comparison TYPE, which needs
	 * its own query. Failures are printed and the partly filled object is returned.
	 */
	public static JSONObject getConfiguredCorrelationRule(Long ruleID, Locale locale, Long userID)
	{
		JSONObject configuredRuleInfo = new JSONObject();
		try {
			DataObject dobj = getCorrelationRuleCompleteData(ruleID);
	    	// Sorting actions, groups and conditions once up front fixes the order later filtered
	    	// getRows calls return them in.
	    	dobj.sortRows("CorrConfiguredActions", new SortColumn[] {new SortColumn("CorrConfiguredActions", "CONFIG_ORDER", true)});
	    	dobj.sortRows("CorrActionGroups", new SortColumn[] {new SortColumn("CorrActionGroups", "GROUP_ORDER", true)});
	    	dobj.sortRows("CorrActionConditions", new SortColumn[] {new SortColumn("CorrActionConditions", "CONDITION_ORDER", true)});
	    	Row ruleInfo = dobj.getRow("CorrRuleInfo");
	    	// Name and description are resource keys only for system rules; user rules show the
	    	// stored text.
	    	String displayValue = (Boolean)ruleInfo.get("IS_SYSTEMGENERATED") ? ProductBundle.getInstance().getString(locale, (String) ruleInfo.get("RULE_DISPLAY_NAME")) : (String) ruleInfo.get("RULE_DISPLAY_NAME");
	    	JSONObject ruleDetails = new JSONObject();
	    	ruleDetails.put("RULE_NAME", displayValue);
	    	if(ruleInfo.get("DESCRIPTION")!=null) {
	    		displayValue = (Boolean)ruleInfo.get("IS_SYSTEMGENERATED") ? ProductBundle.getInstance().getString(locale, (String) ruleInfo.get("DESCRIPTION")) : (String) ruleInfo.get("DESCRIPTION");
	    		ruleDetails.put("DESCRIPTION",displayValue);
	    	}
	    	
	    	ruleDetails.put("RULE_ID", ruleInfo.get("RULE_ID"));
	    	JSONObject ruleCategory = new JSONObject();
	    	ruleCategory.put("ID", ruleInfo.get("CATEGORY_ID"));
	    	ruleDetails.put("CATEGORY", ruleCategory);
	    	configuredRuleInfo.put("RULE_INFO", ruleDetails);
	    	JSONArray actionList = new JSONArray();
	    	JSONObject fieldLinks = new JSONObject();
	    	
	    	Iterator<?> itr = dobj.getRows("CorrConfiguredActions");
	    	while(itr.hasNext())
	    	{
	    		Row configuredAction = (Row) itr.next();
	    		Row actionInfo = dobj.getRow("CorrActionInfo", new Criteria(Column.getColumn("CorrActionInfo", 
	    				"ACTION_ID"), configuredAction.get("ACTION_ID"), 0));
	    		Row actionDynamics = dobj.getRow("CorrActionDynamics", new Criteria(Column.getColumn("CorrActionDynamics", "ACTION_CONFIG_ID"), configuredAction.get("CONFIG_ID"), 0));
	    		Boolean isCustomAction = !(Boolean)actionInfo.get("IS_SYSTEMGENERATED");
	    		// The field list is built from the whole DataObject, not from this action alone:
	    		// CorrActionCondnFields rows for every action loaded for the rule when the action
	    		// is system-generated, all NoSqlIndexFields rows when it is custom.
	    		JSONArray fields = getCorrelationActionFieldsDetails(dobj, isCustomAction, locale);
	    		JSONArray groups = new JSONArray();
	    		Iterator<?> groupItr = dobj.getRows("CorrActionGroups", new Criteria(Column.getColumn("CorrActionGroups", "ACTION_CONFIG_ID"), configuredAction.get("CONFIG_ID"), 0));
	    		while(groupItr.hasNext())
	    		{
	    			Row groupRow = (Row) groupItr.next();
	    			Iterator<?> conditionItr = dobj.getRows("CorrActionConditions", new Criteria(Column.getColumn("CorrActionConditions", "GROUP_ID"), groupRow.get("GROUP_ID"), 0));
	    			// A group with REPRESENTATION_TYPE 1 is treated as hidden: its conditions
	    			// still run through the switch, so linked-field conditions still reach
	    			// FIELD_LINKS, but neither the conditions nor the group are output.
	    			Boolean isHidden = (Integer)groupRow.get("REPRESENTATION_TYPE")==1;
	    			JSONArray conditions = new JSONArray();
	    			while(conditionItr.hasNext())
	    			{
	    				Row conditionInfo = (Row) conditionItr.next();
	    				// One query per condition fetches the NoSqlIndexCriteria row for its
	    				// OPERATION to learn the comparison TYPE; getFirstRow assumes the
	    				// operation exists there.
	    				SelectQuery query =new SelectQueryImpl(Table.getTable("NoSqlIndexCriteria"));
	    				query.addSelectColumn(Column.getColumn(null, "*"));
	    				query.setCriteria(new Criteria(Column.getColumn("NoSqlIndexCriteria", "OPERATION"), conditionInfo.get("OPERATION"),0));
	    	    		DataObject operationData = PersistenceDBUtil.getPersistence().get(query);
	    	    		Row conditionType = operationData.getFirstRow("NoSqlIndexCriteria");
	    	    		Integer type = (Integer)conditionType.get("TYPE");
	    				Object criteriaString1=null;
	    				Object criteriaString2=null;  
	    				// Type 0 reads one criteria string, type 3 a from/to pair, type 2 records
	    				// links instead of a string; other types leave both strings null. A null
	    				// TYPE fails on unboxing.
	    				switch(type)
	    				{
	    					// string comparison
	    					case 0:
	    					{
	    						Row comparisonRow = dobj.getRow("CorrCondnComparisons", new Criteria(Column.getColumn("CorrCondnComparisons", "CONDITION_ID"), conditionInfo.get("CONDITION_ID"), 0));
	    						criteriaString1 = comparisonRow.get("CRITERIA_STRING");
	    						break;
	    					}
	    					// comparison with fields of other actions
	    					case 2:
	    					{
	    						Iterator<?> linkedRows = dobj.getRows("CorrConditionLinkedFields", new Criteria(Column.getColumn("CorrConditionLinkedFields", "CONDITION_ID"), conditionInfo.get("CONDITION_ID"), 0));
	    						String actionUID = configuredAction.get("CONFIG_ID").toString();
	    						String fieldID = conditionInfo.get("FIELD_ID").toString();
	    						// The nested objects are created on first use, so several linked
	    						// conditions on the same action and field merge into one map keyed
	    						// by the linked action's config ID.
	    						if(!fieldLinks.has(actionUID))
	    						{
	    							fieldLinks.put(actionUID, new JSONObject());
	    						}
	    						if(!fieldLinks.getJSONObject(actionUID).has(fieldID))
	    						{
	    							fieldLinks.getJSONObject(actionUID).put(fieldID, new JSONObject());
	    						}
	    						
	    						while(linkedRows.hasNext())
	    						{
	    							Row row = (Row) linkedRows.next();
	    							String linkedAction = row.get("LINKED_ACTION_CONFIG_ID").toString();
	    							String linkedFieldID = row.get("LINKED_FIELD_ID").toString();
	    							Boolean isImplied = (Boolean)row.get("IS_IMPLIED");
	    							JSONObject linkedObj = new JSONObject();
	    							linkedObj.put("fieldId", linkedFieldID);
	    							// The linked field's NoSqlIndexFields row must be in the
	    							// DataObject; its display name is localized for the link
	    							// label.
	    							Row fieldRow = dobj.getRow("NoSqlIndexFields", new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_ID"), row.get("LINKED_FIELD_ID"), 0));
	    							linkedObj.put("fieldName", ProductBundle.getInstance().getString(locale, (String)fieldRow.get("FIELD_DISPLAY_NAME")));
	    							linkedObj.put("isImplied", isImplied);
	    							fieldLinks.getJSONObject(actionUID).getJSONObject(fieldID).put(linkedAction, linkedObj);
	    						}
	    						break;
	    					}
	    					// range comparison
	    					case 3:
	    					{
	    						Row rangeComparisonRow = dobj.getRow("corrRangeCondnComparisons", new Criteria(Column.getColumn("corrRangeCondnComparisons", "CONDITION_ID"), conditionInfo.get("CONDITION_ID"), 0));
	    						criteriaString1 = rangeComparisonRow.get("FROM_CRITERIA_STRING");
	    						criteriaString2 = rangeComparisonRow.get("TO_CRITERIA_STRING");
	    						break;
	    					}
	    				}
	    				if(!isHidden){	
		    				JSONObject condition = new JSONObject();
		    				condition.put("FIELD_ID", conditionInfo.get("FIELD_ID"));
		    				condition.put("LINK_TO_PREV", conditionInfo.get("LINK_TO_PREV"));
		    				condition.put("OPERATION", conditionInfo.get("OPERATION"));
			                // Operations 6 and 55, the IN_RANGE and NOT_IN_RANGE values, send two
			                // strings; others send one CRITERIA_STRING. For linked-field
			                // conditions criteriaString1 stays null and org.json's put with null
			                // leaves the key out.
			                if(((Integer)conditionInfo.get("OPERATION")==6) ||((Integer)conditionInfo.get("OPERATION")==55)){
			                	condition.put("CRITERIA_STRING_1", criteriaString1);
			                	condition.put("CRITERIA_STRING_2", criteriaString2);
			                }else{
		    				    condition.put("CRITERIA_STRING", criteriaString1);
			                }
		    				condition.put("TYPE", type);
		    				conditions.put(condition);
	    				}
	    			}
	    			if(!isHidden){	
	    			
	        			JSONObject groupInfo = new JSONObject();
	        			groupInfo.put("CONDITIONS", conditions);
	        			groupInfo.put("LINK_TO_PREV", groupRow.get("LINK_TO_PREV"));
	        			groups.put(groupInfo);
	    			}
	    		}
	    		JSONObject actionData = new JSONObject();
	    		actionData.put("CONFIG_ID", configuredAction.get("CONFIG_ID"));
	    		String description = (String) actionInfo.get("DESCRIPTION");
	    		// An action without DESCRIPTION falls back to DISPLAY_NAME; either is localized
	    		// only for system actions.
	    		if(description==null)
	       			description = (String) actionInfo.get("DISPLAY_NAME");
	    		actionData.put("DESCRIPTION", (Boolean)actionInfo.get("IS_SYSTEMGENERATED") ? ProductBundle.getInstance().getString(locale, description) : description);
	    		actionData.put("ACTION_ID", configuredAction.get("ACTION_ID"));
	    		// The CorrActionDynamics row found by CONFIG_ID must exist; a configured action
	    		// without one throws and ends the build.
	    		actionData.put("FOLLOWEDBY_TIME", actionDynamics.get("FOLLOWEDBY_TIME"));
	    		actionData.put("THRESHOLD_HITS", actionDynamics.get("THRESHOLD_HITS"));
	    		actionData.put("THRESHOLD_TIME", actionDynamics.get("THRESHOLD_TIME"));
	    		actionData.put("FIELDS", fields);
	    		actionData.put("GROUPS", groups);
	    		actionList.put(actionData);
	    	}
	    	configuredRuleInfo.put("ACTIONS", actionList);
	    	configuredRuleInfo.put("FIELD_LINKS", fieldLinks);
		}
		catch (Exception exp) {
			exp.printStackTrace();
		}
		return configuredRuleInfo;
	}

	/**
	 * Builds one entry per field row of the DataObject: CorrActionCondnFields rows keyed by
	 * CONDN_FIELD_ID for system actions, NoSqlIndexFields rows keyed by FIELD_ID for custom ones.
	 * Each entry carries ID, localized NAME from the matching NoSqlIndexFields row, share and
	 * unique flags and FIELD_CONDITION from getFieldCondition. The DataObject must hold the
	 * criteria and criteria-link tables too.
	 */
	private static JSONArray getCorrelationActionFieldsDetails(DataObject dobj, Boolean isCustomAction, Locale locale) throws Exception {
		JSONArray fields = new JSONArray();
		String tableName = "CorrActionCondnFields";
		String fieldColumnName = "CONDN_FIELD_ID";
		if(isCustomAction){
			tableName = "NoSqlIndexFields";
			fieldColumnName = "FIELD_ID";
		}
		Iterator<?> subInnerIter = dobj.getRows(tableName);
		while(subInnerIter.hasNext()) {
			Row subRow = (Row) subInnerIter.next();
			JSONObject field = new JSONObject();
			// The criteria rows are re-sorted on every field; the order decides the
			// FIELD_CONDITION order.
			dobj.sortRows("NoSqlIndexCriteria", new SortColumn[] {new SortColumn("NoSqlIndexCriteria", "CRITERIA_ORDER", true)});
			// Criteria are chosen through a condition on NoSqlIndexCriteriaFields.FIELD_ID, so
			// only those linked to this field are returned.
			Iterator<?> conditionRow = dobj.getRows("NoSqlIndexCriteria", new Criteria(Column.getColumn("NoSqlIndexCriteriaFields", "FIELD_ID"), subRow.get(fieldColumnName), 0));
			int type = 0;
			if(subRow!=null && (subRow.get("DATA_HANDLER_METHOD")!=null)) {
					// the field's values come from the named FieldConstants method
					FieldConstants instence = FieldConstants.getInstence();
					// The field's values come from calling, by reflection, the public no-argument
					// FieldConstants method named in DATA_HANDLER_METHOD; its String result must
					// be JSON array text. A missing method throws NoSuchMethodException and aborts
					// the whole list.
					String values = (String) instence.getClass().getMethod((String) subRow.get("DATA_HANDLER_METHOD")).invoke(instence);
					field.put("VALUES", new JSONArray(values)); 
						// A handler field without IS_NUMERIC sets type 4, which makes
						// getFieldCondition report TYPE 4 for its operations below 100.
						if( subRow.get("IS_NUMERIC") != null){
							field.put("IS_NUMERIC", subRow.get("IS_NUMERIC")); 
					}
						else
							type = 4;
					}
			if(isCustomAction){
				// Custom actions derive both share and unique permission from the single
				// CUSTOM_COMPARISON_ALLOWED flag.
				field.put("IS_SHARE_ALLOWED", subRow.get("CUSTOM_COMPARISON_ALLOWED"));
				field.put("IS_UNIQUE_ALLOWED", subRow.get("CUSTOM_COMPARISON_ALLOWED"));
			} else {
				field.put("IS_SHARE_ALLOWED", subRow.get("SHAREDACTION_ALLOWED"));
				field.put("IS_UNIQUE_ALLOWED", subRow.get("UNIQUEACTION_ALLOWED"));
			}
			field.put("FIELD_CONDITION", getFieldCondition(conditionRow, subRow.get(fieldColumnName), dobj, type));
			field.put("ID", subRow.get(fieldColumnName));
			Criteria fieldCrit = new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_ID"), subRow.get(fieldColumnName), 0);
			// subRow is switched to the NoSqlIndexFields row so NAME comes from FIELD_DISPLAY_NAME
			// for both kinds of field table.
			subRow = dobj.getRow("NoSqlIndexFields", fieldCrit);
			field.put("NAME", ProductBundle.getInstance().getString(locale, subRow.get("FIELD_DISPLAY_NAME").toString()));
			fields.put(field);
		}
		return fields;
	}

	/**
	 * Fetches the first CorrRuleInfo row for the given ID in a single get.
	 */
	public static Row getCorrelationInfo(Object ruleID) throws DataAccessException{
		Criteria ruleCriteria = new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, 0);
		return PersistenceDBUtil.getPersistence().get("CorrRuleInfo", ruleCriteria).getFirstRow("CorrRuleInfo");
	}

	/**
	 * Loads the rule row with its notification mapping and that notification's
	 * AlertsCreatedFromProfilePerDay rows, joined on ALERT_PROFILE_ID = NOTIFID. NotificationType
	 * is only joined through; none of its columns are selected. The read goes through
	 * DataAccess.get rather than PersistenceDBUtil.
	 */
	public static DataObject getCorrelationAlertDO(Long ruleID) throws DataAccessException{
		SelectQuery query = new SelectQueryImpl(new Table("CorrRuleInfo"));
		query.addSelectColumn(new Column("CorrRuleInfo", "*"));
		query.addSelectColumn(new Column("CorrNotificationMapping", "*"));
		query.addSelectColumn(new Column("AlertsCreatedFromProfilePerDay", "*"));
		query.addJoin(new Join("CorrRuleInfo", "CorrNotificationMapping",	
				new String[] {"RULE_ID"}, new String[] {"RULE_ID"}, 1));
		query.addJoin(new Join("CorrNotificationMapping", "NotificationType",	
				new String[] {"NOTIFID"}, new String[] {"NOTIFID"}, 1));
		query.addJoin(new Join("NotificationType", "AlertsCreatedFromProfilePerDay", 
				new String[] {"NOTIFID"}, new String[] {"ALERT_PROFILE_ID"}, 1));
		Criteria ruleCriteria = new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, 0);
		query.setCriteria(ruleCriteria);
		return DataAccess.get(query);
	}

	/**
	 * Loads one rule with actions, dynamics, groups, conditions, plain and range comparisons,
	 * unique constraints, linked fields and notification mapping in a single query, then merges
	 * per-action field and criteria data. This is the DataObject getConfiguredCorrelationRule
	 * reads from.
	 */
	public static DataObject getCorrelationRuleCompleteData(Long ruleID) throws DataAccessException
	{
		List<String> tableList = Arrays.asList(new String[]{"CorrRuleInfo", "CorrConfiguredActions",
				"CorrActionInfo", "CorrActionDynamics"});
    	Criteria ruleCriteria = new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, 0);
    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
    	selectQuery.addSelectColumn(Column.getColumn(null,"*"));
    	// getJoins supplies the joins among the four listed tables; the rest are added by hand
    	// with explicit key pairs below.
    	List joinList = QueryConstructor.getJoins(tableList);
    	for(Object join : joinList){
    		selectQuery.addJoin((Join)join);
    	}
    	
    	// Groups hang off configured actions by ACTION_CONFIG_ID = CONFIG_ID, not by ACTION_ID, so
    	// two uses of one action keep separate groups.
    	selectQuery.addJoin(new Join("CorrConfiguredActions", "CorrActionGroups",
				new String[] {"CONFIG_ID"}, new String[] {"ACTION_CONFIG_ID"},
				1));
    	
    	selectQuery.addJoin(new Join("CorrActionGroups","CorrActionConditions",
				new String[] {"GROUP_ID"}, new String[] {"GROUP_ID"},
				1));
    	
		selectQuery.addJoin(new Join("CorrActionConditions","CorrCondnComparisons",
				new String[] {"CONDITION_ID"}, new String[] {"CONDITION_ID"},
				1));
		
		selectQuery.addJoin(new Join("CorrActionConditions","corrRangeCondnComparisons",
				new String[] {"CONDITION_ID"}, new String[] {"CONDITION_ID"},
				1));
		
		
		selectQuery.addJoin(new Join("CorrActionConditions","CorrCondnUniqueConstrain",
				new String[] {"CONDITION_ID"}, new String[] {"CONDITION_ID"},
				1));
		
		selectQuery.addJoin(new Join("CorrActionConditions","CorrConditionLinkedFields",
				new String[] {"CONDITION_ID"}, new String[] {"CONDITION_ID"},
				1));
		selectQuery.addJoin(new Join("CorrRuleInfo","CorrNotificationMapping",
				new String[] {"RULE_ID"}, new String[] {"RULE_ID"},
				1));
    	selectQuery.setCriteria(ruleCriteria);
    	DataObject dobj = PersistenceDBUtil.getPersistence().get(selectQuery);
    	Iterator actionIter = dobj.getRows("CorrActionInfo");
		while(actionIter.hasNext())
		{
			Row actionRow = (Row)actionIter.next();
			// System actions contribute their CorrActionCondnFields rows for that action; custom
			// actions contribute the whole NoSqlIndexFields table.
			dobj.merge(getActionViewDataBasedOnActionType(!(Boolean)actionRow.get("IS_SYSTEMGENERATED"), (Long)actionRow.get("ACTION_ID"), null));
		}
        return dobj;
	}

	/**
	 * Single-rule form; wraps the ID in an array for the varargs loader.
	 */
	public static DataObject getCompleteCorrelationRuleActionNotifData(Long ruleID, int ruleType) throws DataAccessException{
		return getCompleteCorrelationRuleActionNotifData(ruleType, new Long[]{ruleID});
	}

	/**
	 * Loads rules of one TYPE with actions, profile mappings, notification types, dynamics, groups
	 * and all condition detail tables, then merges per-action field rows: system actions get their
	 * CorrActionCondnFields joined to NoSqlIndexFields and CorrAssociatedFieldsInfo, custom
	 * actions the whole NoSqlIndexFields table.
	 */
	public static DataObject getCompleteCorrelationRuleActionNotifData(int ruleType, Long... ruleID) throws DataAccessException{
    	List<String> tableList = Arrays.asList(new String[]{"CorrRuleInfo", "CorrConfiguredActions",
                    "CorrActionInfo", "CorrActionProfileMapping", "NotificationType"});
    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
    	Criteria criteria = new Criteria(Column.getColumn("CorrRuleInfo", "TYPE"), ruleType, 0);
    	selectQuery.setCriteria(criteria);
    	// Only the first element is checked: {null} loads every rule of the type, while {5L, null}
    	// filters on both values.
    	if((ruleID != null) && (ruleID.length > 0) && (ruleID[0] != null))	{
            // setCriteria replaces the TYPE-only criteria with the combined TYPE and RULE_ID
            // criteria.
            selectQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, 8)));
        }
        

        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        List joinList = QueryConstructor.getJoins(tableList);
        
        for(Object join : joinList) {
        	selectQuery.addJoin((Join)join);
        }
        selectQuery.addJoin(new Join("CorrConfiguredActions", "CorrActionDynamics",
                new String[] {"CONFIG_ID"}, new String[] {"ACTION_CONFIG_ID"},
                1));
        selectQuery.addJoin(new Join("CorrConfiguredActions", "CorrActionGroups",
                new String[] {"CONFIG_ID"}, new String[] {"ACTION_CONFIG_ID"},
                1));
        selectQuery.addJoin(new Join("CorrActionGroups", "CorrActionConditions",
                new String[] {"GROUP_ID"}, new String[] {"GROUP_ID"},
                1));
        selectQuery.addJoin(new Join("CorrActionConditions", "CorrCondnComparisons",
                new String[] {"CONDITION_ID"}, new String[] {"CONDITION_ID"},
                1));
        selectQuery.addJoin(new Join("CorrActionConditions", "corrRangeCondnComparisons",
                new String[] {"CONDITION_ID"}, new String[] {"CONDITION_ID"},
                1));
        selectQuery.addJoin(new Join("CorrActionConditions", "CorrCondnUniqueConstrain",
                new String[] {"CONDITION_ID"}, new String[] {"CONDITION_ID"},
                1));
        selectQuery.addJoin(new Join("CorrActionConditions", "CorrConditionLinkedFields",
                new String[] {"CONDITION_ID"}, new String[] {"CONDITION_ID"},
                1));
        
        DataObject dobj = PersistenceDBUtil.getPersistence().get(selectQuery); 
        Iterator actionIter = dobj.getRows("CorrActionInfo");
        while(actionIter.hasNext()) {
            Row actionRow = (Row)actionIter.next();
            Criteria actionCriteria = null;
            SelectQuery actionQuery = null;
            if((Boolean)actionRow.get("IS_SYSTEMGENERATED")) {
                actionQuery = new SelectQueryImpl(new Table("CorrActionCondnFields"));
                actionQuery.addJoin(new Join("CorrActionCondnFields", "NoSqlIndexFields", new String[] {"CONDN_FIELD_ID"}, new String[] {"FIELD_ID"}, 1));
                actionQuery.addJoin(new Join("CorrActionCondnFields", "CorrAssociatedFieldsInfo", new String[] {"FIELD_CONFIG_ID"}, new String[] {"FIELD_CONFIG_ID"}, 1));
                actionCriteria = new Criteria(Column.getColumn("CorrActionCondnFields", "ACTION_ID"), actionRow.get("ACTION_ID"), 0);
            } else {
                // custom actions use all index fields
                actionQuery = new SelectQueryImpl(new Table("NoSqlIndexFields"));
            }
            actionQuery.setCriteria(actionCriteria);
            actionQuery.addSelectColumn(Column.getColumn(null, "*"));
            dobj.merge(PersistenceDBUtil.getPersistence().get(actionQuery));
        }
        return dobj;
    }

	/**
	 * Fetches the five listed tables for the given rules in one get, with no condition or field
	 * detail; a null or empty array passes null criteria.
	 */
	public static DataObject getPartialCorrelationRuleActionNotifData(Long... ruleID) throws DataAccessException{
		List<String> tableList = Arrays.asList(new String[]{"CorrRuleInfo", "CorrConfiguredActions",
                "CorrActionInfo", "CorrActionProfileMapping", "NotificationType"});
		Criteria criteria = null;
		if((ruleID != null) && (ruleID.length > 0)){
			criteria = new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, 8);
		}
		return PersistenceDBUtil.getPersistence().get(tableList, criteria);
	}

	/**
	 * Fetches actions with their profile mappings and notification types; a null or empty array
	 * passes null criteria.
	 */
	public static DataObject getPartialCorrelationActionNotifData(Long... actionIds) throws DataAccessException{
		List<String> tableList = Arrays.asList(new String[]{"CorrActionInfo",
                "CorrActionProfileMapping", "NotificationType"});
		Criteria criteria = null;
		if((actionIds != null) && (actionIds.length > 0)){
			criteria = new Criteria(Column.getColumn("CorrActionInfo", "ACTION_ID"), actionIds, 8);
		}
		return PersistenceDBUtil.getPersistence().get(tableList, criteria);
	}

	/**
	 * Unlike the partial loaders it always builds the RULE_ID criteria, even for a null array.
	 */
	public static DataObject getCorrelationRuleInfoDO(Long... ruleID) throws DataAccessException{
		Criteria ruleCriteria = new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, 8);
		return PersistenceDBUtil.getPersistence().get(Arrays.asList(new String[]{"CorrRuleInfo", "CorrRuleCategory"}), ruleCriteria);
	}

	/**
	 * Wraps the rule row's columns, taken with Row.getAsJSON, under RULE_INFO, adding DISPLAY_NAME
	 * as the localized RULE_DISPLAY_NAME and replacing DESCRIPTION with its localized form.
	 * Localization is applied whatever IS_SYSTEMGENERATED holds. An unknown ID yields no row and
	 * getAsJSON throws NullPointerException.
	 */
	public static JSONObject getCorrelationRuleInfoJSON(Long ruleID, Locale locale) throws DataAccessException, JSONException {

		DataObject dobj = getCorrelationRuleInfoDO(ruleID);
		JSONObject ruleInfo = new JSONObject();
		Row row = dobj.getRow("CorrRuleInfo");
		JSONObject ruleINfo = row.getAsJSON();
		ProductBundle prdctbunle = ProductBundle.getInstance();
		if(ruleINfo.has("RULE_DISPLAY_NAME")) {
			ruleINfo.put("DISPLAY_NAME", prdctbunle.getString(locale, ruleINfo.optString("RULE_DISPLAY_NAME", null))); // setting DISPLAY_NAME in language
		}
		if(ruleINfo.has("DESCRIPTION")) {
			ruleINfo.put("DESCRIPTION", prdctbunle.getString(locale, ruleINfo.optString("DESCRIPTION", null))); // setting DESCRIPTION in language
		}
		ruleInfo.put("RULE_INFO",ruleINfo);
		return ruleInfo;
	}

	/**
	 * Returns overview data based on TimePack and Range objects
	 * @param time
	 * @param range
	 * @param locale
	 * @param sortAscending
	 * @param userID
	 * @return Map Object that holds Correlation Rule ID - JSON Object (with HITS count)
	 * Hit counts are read from the correlation indices in ES
	 */
	public static Map<Long, JSONObject> getOverviewData(TimePack time, Range range, Locale locale, boolean sortAscending, Long userID) {
		
		// Rule IDs are gathered first so the search counts only rules left after the user's
		// omitted-rule filter; a failed read leaves the list empty, and the terms query then has
		// no values.
		SelectQuery query = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
		String[] userSpecificOmittedRules = getUserSpecificOmittedRules(userID);
		if(userSpecificOmittedRules!=null) {
			Criteria criteria = new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), userSpecificOmittedRules, 9);
			query.setCriteria(criteria);
		}
		query.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID"));
		ArrayList<Long> rulesList = new ArrayList<>();
		try {
			DataObject dobj = PersistenceDBUtil.getPersistence().get(query);
			Iterator<Row> rules = dobj.getRows("CorrRuleInfo");
			while(rules.hasNext()) {
				Row rule = rules.next();
				rulesList.add((Long)rule.get("RULE_ID"));
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	
			Long startTime = time.getStartTimeInLong(), endTime = time.getEndTimeInLong();
			// DOC_TYPE must equal CorrRuleSuccessHistory here, so only success-history documents
			// feed the buckets.
			QueryBuilder queryBuilder = new BoolQueryBuilder().must(QueryBuilders.termsQuery("RULE_ID", rulesList))
					.must(QueryBuilders.matchQuery("DOC_TYPE", "CorrRuleSuccessHistory"));
			// As in the deprecated counter, both history times must lie inside the window for a
			// document to count.
			if(startTime != null) {
				queryBuilder = ((BoolQueryBuilder)queryBuilder).must(
						QueryBuilders.rangeQuery("HISTORY_START_TIME").from(startTime).to(endTime)
						);
			}
			if(endTime != null) {
				queryBuilder = ((BoolQueryBuilder)queryBuilder).must(
						QueryBuilders.rangeQuery("HISTORY_END_TIME").from(startTime).to(endTime)
						);
			}
			Client client = Node.getClient();
			// The window's corr_ indices are restored before searching; bounds are converted from
			// milliseconds to seconds.
			ArchiveManager.unArchiveIndices(client, time.getStartTimeInLong()/1000, time.getEndTimeInLong()/1000, true, "corr_");
			// Buckets are ordered by document count, ascending or descending as asked, and limited
			// to range.getNumberOfObjects() rules.
			SearchResponse response = client.prepareSearch(getCorrIndicesInTimeRange(client, time))
					.setQuery(queryBuilder)
					.addAggregation(AggregationBuilders.terms("by_RULE_ID").field("RULE_ID")
							.order(Terms.Order.count(sortAscending))
							.size(range.getNumberOfObjects()))
					.setFrom(range.getStartIndex())
					.setSize(range.getNumberOfObjects())
					.execute().actionGet();
			 Aggregations aggregations = response.getAggregations();
			 Terms uniqueSuccessRuleIDs = aggregations.get("by_RULE_ID");
			 
			 // A LinkedHashMap keeps the bucket order, so callers iterate rules in hit-count
			 // order.
			 Map<Long, JSONObject> overviewData = new LinkedHashMap<>();
			 
			 for(Terms.Bucket uniqueSuccessRuleID: uniqueSuccessRuleIDs.getBuckets()) {
				 try {
					JSONObject obj = new JSONObject().put("HITS", uniqueSuccessRuleID.getDocCount());
					 // The bucket key is parsed back to a Long rule ID; a bucket that fails is
					 // skipped after printing.
					 overviewData.put(Long.valueOf(uniqueSuccessRuleID.getKeyAsString()), obj);
				 }
				 catch(Exception e) {
					 e.printStackTrace();
				 }
			 }
			 try {
				 query = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
				 // Second pass: rule and category names for the bucketed rules come from one query
				 // and are added to each entry; a rule with no row keeps only HITS.
				 query.setCriteria(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), overviewData.keySet().toArray(), 8));
				 query.addJoin(new Join("CorrRuleInfo", "CorrRuleCategory", new String[] {"CATEGORY_ID"}, new String[] {"CATEGORY_ID"}, 1));
				
				 // selecting columns
				 query.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID", "CORR_RULE_ID"));
				 query.addSelectColumn(Column.getColumn("CorrRuleInfo", "CATEGORY_ID", "CORR_RULE_CATEGORY_ID"));
				 query.addSelectColumn(Column.getColumn("CorrRuleCategory", "CATEGORY_ID", "CORR_CATEGORY_ID"));
				 query.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_DISPLAY_NAME", "RULE_DISPLAY_NAME"));
				 query.addSelectColumn(Column.getColumn("CorrRuleCategory", "DISPLAY_NAME", "DISPLAY_NAME"));
				 query.addSelectColumn(Column.getColumn("CorrRuleInfo", "IS_SYSTEMGENERATED", "IS_RULE_SYS_GENERATED"));
				 query.addSelectColumn(Column.getColumn("CorrRuleCategory", "IS_SYSTEMGENERATED", "IS_CATEGORY_SYS_GENERATED"));
				 
				 DataObject dobj = PersistenceDBUtil.getPersistence().get(query);
				 overviewData.forEach((ruleID, obj) -> {
					 try {
					 Row row = dobj.getRow("CorrRuleInfo", new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, 0));
					 if(row!=null) {
						 // Names are localized only for system-generated rules and categories.
						 String displayName = (Boolean)row.get("IS_SYSTEMGENERATED") ? ProductBundle.getInstance().getString(locale, (String)row.get("RULE_DISPLAY_NAME")) : (String)row.get("RULE_DISPLAY_NAME");
						 obj.put("RULE_NAME", displayName);
						 row = dobj.getRow("CorrRuleCategory", new Criteria(Column.getColumn("CorrRuleCategory", "CATEGORY_ID"), row.get("CATEGORY_ID"), 0));
						 displayName = (Boolean)row.get("IS_SYSTEMGENERATED") ? ProductBundle.getInstance().getString(locale, (String)row.get("DISPLAY_NAME")) : (String)row.get("DISPLAY_NAME");
						 obj.put("CATEGORY_NAME", displayName);
					 }
					 }
					catch(Exception ex) {
						ex.printStackTrace();
					}
				 });
			 }
			 catch(Exception ex) {
				 ex.printStackTrace();
			 }
		return overviewData;
	}

	/**
	 * True when some CorrRuleInfo row has this ID and IS_EDITABLE true; counting avoids loading
	 * the row.
	 */
	public static Boolean isEditableRule(Long ruleid){
		Criteria criteria=new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleid,0);
		criteria=criteria.and(new Criteria(Column.getColumn("CorrRuleInfo", "IS_EDITABLE"), true,0));
		
		return DBUtil.getCountLong("CorrRuleInfo", criteria)>0;
	}

	/**
	 * @return --> RuleName,Hits,Accesses,Status,RuleCategory,IsSystemGenerated,IsUsingSharedField,IsUsingUniqueField
	 * **/
	 public static Vector<Properties> getCorrRuleMETrackerData() {
	        Vector<Properties> vec = new Vector<>();

	        try {
	            // Query to get correlation rule data
	            SelectQuery query = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
	            // Only enabled rules are reported; the join to CorrRuleCategory supplies each
	            // rule's category name, taken raw, not localized.
	            Criteria criteria = new Criteria(Column.getColumn("CorrRuleInfo", "STATUS"), CorrelationStatus.ENABLE.getValue(), 0);
	            query.setCriteria(criteria);
	            Join join = new Join("CorrRuleInfo", "CorrRuleCategory", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 2);
	            query.addJoin(join);
	            query.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID"));
	            query.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_DISPLAY_NAME"));
	            query.addSelectColumn(Column.getColumn("CorrRuleInfo", "ACCESSCOUNT"));
	            query.addSelectColumn(Column.getColumn("CorrRuleInfo", "IS_SYSTEMGENERATED"));
	            query.addSelectColumn(Column.getColumn("CorrRuleInfo", "STATUS"));
	            query.addSelectColumn(Column.getColumn("CorrRuleInfo", "CATEGORY_ID"));
	            query.addSelectColumn(Column.getColumn("CorrRuleCategory", "DISPLAY_NAME"));
	            query.addSelectColumn(Column.getColumn("CorrRuleCategory", "CATEGORY_ID"));
	            
	            DataObject dobj = PersistenceDBUtil.getPersistence().get(query);

	            if (!dobj.isEmpty()) {
	                // Hit counts cover the last day in the JVM's time zone, fetched for all users
	                // (null userID) through getOverviewData, which also restores those indices
	                // from archive.
	                TimePack time = new TimePack("LastDay", TimeZone.getDefault());
	                Range range = new Range(1, 2000);
	                Locale locale = Locale.getDefault();
	                boolean sortAscending = false;

	                // Get the map of rule overview data
	                Map<Long, JSONObject> map = CorrelationUtil.getOverviewData(time, range, locale, sortAscending, null);

	                // Get the criteria information for each rule
	                HashMap<Long, HashMap<String, Integer>> criteriaInfo = getCriteriaInfo();
	                
	                // Iterate through the rules in the query result
	                Iterator<?> itr = dobj.getRows("CorrRuleInfo");
	                
	                while (itr.hasNext()) {
	                    Row row = (Row) itr.next();
	                    
	                    // Create a Properties object to store rule information
	                    Properties pro = new Properties();
	                    
	                    Long ruleID = (Long) row.get("RULE_ID");
	                    String ruleName = (String) row.get("RULE_DISPLAY_NAME");
	                    Long accessCount = (Long) row.get("ACCESSCOUNT");
	                    Boolean isSystemGenerated = (Boolean) row.get("IS_SYSTEMGENERATED");
	                    Long status = (Long) row.get("STATUS");
	                    
	                    // Get criteria information for the current rule
	                    HashMap<String, Integer> ruleCrtInfo = criteriaInfo.get(ruleID);
	                    
	                    // Get the category name for the rule
	                    Row row2 = dobj.getRow("CorrRuleCategory", row, join);
	                    String categoryName = (String) row2.get("DISPLAY_NAME");
	                    
	                    // Initialize hit count
	                    Long hitCount = 0L;
	                    // Get the hits count from the rule overview data map
	                    JSONObject obj = map.get(ruleID);
	                    // HITS holds getDocCount's long, stored by org.json as a Long, so the cast
	                    // holds; rules that did not fire keep 0.
	                    if (obj != null && obj.has("HITS")) {
	                        hitCount = (Long) obj.get("HITS");
	                    }
	                    
	             
	                    // Populate the Properties object with relevant rule information
	                    pro.put("RuleName", ruleName);
	                    pro.put("Hits", hitCount);
	                    pro.put("Accesses", accessCount);
	                    pro.put("Status", status);
	                    pro.put("RuleCategory", categoryName);
	                    pro.put("IsSystemGenerated", isSystemGenerated);
	                    // getCriteriaInfo puts both keys for every rule it records, with Integer
	                    // values 0 or 1.
	                    pro.put("IsUsingSharedField", ruleCrtInfo.containsKey("hasSharedField") ? ruleCrtInfo.get("hasSharedField") : "0");
	                    pro.put("IsUsingUniqueField", ruleCrtInfo.containsKey("hasUniqueField") ? ruleCrtInfo.get("hasUniqueField") : "0");
	                    
	                    // Add the Properties object to the result vector
	                    vec.add(pro);
	                }
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }

	        // Return the vector containing rule information
	        return vec;
	    }

	 /**
	 * @return --> Action Name,Action Usage,Action Criteria
	 * **/
	 public static Vector<Properties> getCorrActionMETrackerData() {
         Vector<Properties> vec = new Vector<>();
         try {
         	 SelectQuery selectQuery = new SelectQueryImpl(new Table("CorrActionInfo"));
             selectQuery.addJoin(new Join(new Table("CorrActionInfo"), new Table("CorrActionProfileMapping"), new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1));
             selectQuery.addJoin(new Join(new Table("CorrActionInfo"), new Table("CorrConfiguredActions"), new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1));
             selectQuery.addJoin(new Join(new Table("CorrActionProfileMapping"), new Table("NotificationType"), new String[]{"NOTIFID"}, new String[]{"NOTIFID"}, 1));
             selectQuery.addJoin(new Join(new Table("NotificationType"), new Table("LACriteria"), new String[]{"NOTIFID"}, new String[]{"CRIT_ID"}, 1));
             selectQuery.addJoin(new Join(new Table("LACriteria"), new Table("LACriteria2Expressions"), new String[]{"CRIT_ID"}, new String[]{"CRIT_ID"}, 1));
             selectQuery.addJoin(new Join(new Table("LACriteria2Expressions"), new Table("LAExpression"), new String[]{"EXP_ID"}, new String[]{"EXP_ID"}, 1));
           selectQuery.addSelectColumn(Column.getColumn(null, "*"));

         	selectQuery.setCriteria(new Criteria(new Column("CorrActionInfo","IS_SYSTEMGENERATED"),false,0));
         	
             
             DataObject dobj = PersistenceDBUtil.getPersistence().get(selectQuery);
             if (!dobj.isEmpty()) {
                 Iterator actionItr = dobj.getRows("CorrActionInfo");

                
                 while (actionItr.hasNext()) {
                     Row actionDobj = (Row) actionItr.next();
                     Long actionID = (Long) actionDobj.get("ACTION_ID");
                     Row expressionRow = dobj.getRow("LAExpression", dobj.getRow("LACriteria2Expressions", dobj.getRow("LACriteria", dobj.getRow("NotificationType",  dobj.getRow("CorrActionProfileMapping",new Criteria(new Column("CorrActionProfileMapping","ACTION_ID"),actionID,0))))));
                     
                     
                     Properties pro = new Properties();
                     // A set counts each rule once even when the action is configured several
                     // times in the same rule.
                     Set<Long> selectedRuleIDs = new HashSet<>();
                     Criteria actionCriteria = new Criteria(new Column("CorrConfiguredActions", "ACTION_ID"), actionID, 0);
                     Iterator itr = dobj.getRows("CorrConfiguredActions", actionCriteria);
                     while (itr.hasNext()) {
                         Row row = (Row) itr.next();
                         Long ruleID = (Long) row.get("RULE_ID");
                         if (!selectedRuleIDs.contains(ruleID)) {
                             selectedRuleIDs.add(ruleID);
                         }
                     }
                     pro.put("ACTION_NAME", actionDobj.get("DISPLAY_NAME"));
                     pro.put("ACTION_USAGE", selectedRuleIDs.size());
                     pro.put("ACTION_CRITERIA", (String) expressionRow.get("VALUE"));
                     vec.add(pro);
                 }
             } 
         } catch (Exception e) {
             e.printStackTrace();
         }
         return vec;
     }

    /**
     * Searches the caller's locale only, unlike the fallback chain of checkIfRuleAvailable; the
     * condition column uses the alias RULE_SYS_GEN as in the rule check.
     */
    public static boolean checkIfActionAvailable(String actionName, Locale locale) throws Exception{	
	    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrActionInfo"));
	    Column actionNameColumn = Column.getColumn("CorrActionInfo", "DISPLAY_NAME");
	    Column conditionColumn = Column.getColumn("CorrActionInfo", "IS_SYSTEMGENERATED", "RULE_SYS_GEN");
	    selectQuery.addSelectColumn(actionNameColumn);
	    selectQuery.addSelectColumn(Column.getColumn("CorrActionInfo", "ACTION_ID"));
	    return !DefaultDataSource.getKeyBasedSearchResult(actionNameColumn, actionName, selectQuery, conditionColumn, locale, 1, 1, SearchType.EQUALS_IGNORE_CASE).isEmpty();
    }

    /**
     * Increments the access count of the given rule by one
     * @param ruleId
     */
    public static void incAccessCount(Long ruleId) {
		
		try {
			UpdateQuery uq = new UpdateQueryImpl("CorrRuleInfo");
			Criteria crt = new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleId, 0);
			uq.setCriteria(crt);
			// The increment is written in SQL as ACCESSCOUNT + 1, so no prior read of the value is
			// needed in Java; the BIGINT type matches the Long column. Failures are printed and
			// the count stays unchanged.
			Column incrHits = Column.createOperation(Operation.operationType.ADD, Column.getColumn("CorrRuleInfo", "ACCESSCOUNT"), 1L);
			incrHits.setType(Types.BIGINT);
			uq.setUpdateColumn("ACCESSCOUNT", incrHits);
			PersistenceDBUtil.getPersistence().update(uq);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Returns every RULE_ID in CorrRuleInfo; the array is sized from the fetched row count, and
     * null is returned when the read fails.
     */
    public static Long[] getAllConfiguredRuleIds() {
		Long[] array=null;
		try {
			Iterator<?> iter;
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
			selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID"));
			DataObject dobj = PersistenceDBUtil.getPersistence().get(selectQuery);
			iter = dobj.getRows("CorrRuleInfo");
			int i=0;
			array=new Long[dobj.size("CorrRuleInfo")];
			while(iter.hasNext()) {
				array[i]=(Long)((Row)iter.next()).get("RULE_ID");
				i++;
			}

		}
		catch(Exception exp) {
			exp.printStackTrace();
		}
		return array;
	}

    /**
     * For every rule, sets hasSharedField to 1 when some condition has a CorrConditionLinkedFields
     * row and hasUniqueField to 1 when some has a CorrCondnUniqueConstrain row, walking rule →
     * configured actions → groups → conditions through the query's own Join objects. Rules without
     * conditions get 0 for both.
     */
    private static HashMap<Long, HashMap<String, Integer>> getCriteriaInfo() {
        HashMap<Long, HashMap<String, Integer>> criteriaInfo = new HashMap<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
            Join join1 = new Join("CorrRuleInfo", "CorrConfiguredActions", new String[]{ "RULE_ID" }, new String[]{ "RULE_ID" }, 1);
            Join join2 = new Join("CorrConfiguredActions", "CorrActionGroups", new String[]{ "CONFIG_ID" }, new String[]{ "ACTION_CONFIG_ID" }, 1);
            Join join3 = new Join("CorrActionGroups", "CorrActionConditions", new String[]{ "GROUP_ID" }, new String[]{ "GROUP_ID" }, 1);
            Join join4 = new Join("CorrActionConditions", "CorrCondnUniqueConstrain", new String[]{"CONDITION_ID"}, new String[]{"CONDITION_ID"}, 1);
            Join join5 = new Join("CorrActionConditions", "CorrConditionLinkedFields", new String[]{"CONDITION_ID"}, new String[]{"CONDITION_ID"}, 1);
            
            selectQuery.addJoin(join1);
            selectQuery.addJoin(join2);
            selectQuery.addJoin(join3);
            selectQuery.addJoin(join4);
            selectQuery.addJoin(join5);
            
            selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CorrConfiguredActions", "RULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CorrConfiguredActions", "CONFIG_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CorrActionGroups", "ACTION_CONFIG_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CorrActionConditions", "FIELD_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CorrCondnUniqueConstrain", "CONFIG_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CorrConditionLinkedFields", "CONFIG_ID"));

            DataObject dObj = PersistenceDBUtil.getPersistence().get(selectQuery);
            if (dObj != null) {
                Iterator<?> rules = dObj.getRows("CorrRuleInfo");
                
                while (rules.hasNext()) {
                    Row rule = (Row) rules.next();
                    Long ruleID = (Long) rule.get("RULE_ID");
                    Integer hasSharedField = 0;
                    Integer hasUniqueField = 0;
                    
                    Iterator<?> actions = dObj.getRows("CorrConfiguredActions", rule, join1);
                    while (actions.hasNext()) {
                        Row action = (Row) actions.next();
                        Iterator<?> groups = dObj.getRows("CorrActionGroups", action, join2);
                        
                        // The group loop stops as soon as both flags are 1.
                        while (groups.hasNext() && (hasSharedField == 0 || hasUniqueField == 0)) {
                            Row group = (Row) groups.next();
                            Iterator<?> conditions = dObj.getRows("CorrActionConditions", group, join3);
                            
                            while (conditions.hasNext()) {
                                Row condition = (Row) conditions.next();
                                Iterator<?> uniqueCriteria = dObj.getRows("CorrCondnUniqueConstrain", condition, join4);
                                Iterator<?> sharedCriteria = dObj.getRows("CorrConditionLinkedFields", condition, join5);
                                
                                if (sharedCriteria.hasNext() || uniqueCriteria.hasNext()) {
                                    if (hasSharedField == 0 && sharedCriteria.hasNext()) {
                                        hasSharedField = 1;
                                    }
                                    if (hasUniqueField == 0 && uniqueCriteria.hasNext()) {
                                        hasUniqueField = 1;
                                    }
                                } else {
                                    // Within one group, the first condition having neither kind of
                                    // row ends the scan of that group, so later conditions of the
                                    // group are not examined.
                                    break;
                                }
                            }
                        }
                    }
                    
                    HashMap<String, Integer> map = new HashMap<>();
                    map.put("hasSharedField", hasSharedField);
                    map.put("hasUniqueField", hasUniqueField);
                    criteriaInfo.put(ruleID, map);
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        
        return criteriaInfo;
    }

	 /**
	  * Returns RULE_DISPLAY_NAME, resolved through ProductBundle's default-locale lookup for
	  * system rules. An unknown ID yields no row and throws NullPointerException.
	  */
	 public static String getRuleName(Long ruleID) throws DataAccessException {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
			selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_DISPLAY_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "IS_SYSTEMGENERATED"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, 0));
			Row row = PersistenceDBUtil.getPersistence().get(selectQuery).getRow("CorrRuleInfo");
			String displayName = (String) row.get("RULE_DISPLAY_NAME");
			if ((Boolean) row.get("IS_SYSTEMGENERATED")) {
				displayName = ProductBundle.getInstance().getString(displayName);
			}
			return displayName ;
	   }

	  /**
	   * Runs an immediate CSV or PDF export for a correlation rule (RULE_ID) or an activity
	   * (PROVIDER_ID), then records it in METracker as Export_CSV or Export_PDF under Correlation
	   * or ActivityMonitoring. Any other format raises 7427 before counting. With neither key,
	   * name and category stay null and are passed on as such.
	   */
	  public static void raiseReportExportRequest(JSONObject request, String format) throws BaseStatusCode {
            try {
                String category = null;
                String displayName = null;
                if (request.has("RULE_ID")) {									  
                    displayName = CorrelationUtil.getRuleName(request.getLong("RULE_ID"));
					category = "Correlation";
                }
                else if(request.has("PROVIDER_ID")) {
                    displayName = ActivityUtil.getActivityNameForRequest(request);
					category = "ActivityMonitoring";
                }
                // IS_SCHEDULED is set false before the export helpers read the request.
                request.put("IS_SCHEDULED", false);
                String operation;
                switch (format) {
                    case "CSV":
                        TableExportUtil.exportToCSV(displayName, request);
                        operation="Export_CSV";
                        break;
                    case "PDF":
                        TableExportUtil.exportToPDF(displayName, request);
                        operation="Export_PDF";
                        break;
                    default:
                        throw BaseStatusCode.getBaseStatusCode(7427);
                }
				updateCorrelationExportScheduleMETrackerCount(category,displayName,operation);
            } catch (JSONException | DataAccessException e) {
                e.printStackTrace();
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
        }

    /**
     * Configures a correlation export schedule: for CREATE the schedule is tied to RULE_ID; for
     * any other OPERATION ruleID stays null. TABLE_NAME is forced to CORRELATION_HISTORY and rule
     * type 1 is used. BaseStatusCode passes through unchanged, JSON errors become 7427 and any
     * other failure 7429.
     */
    public static Long addUpdateSchedule(JSONObject request, Long userID, Locale locale) throws Exception {
        try {
            Long ruleID = null;
            // optString with a null default means a request without OPERATION throws
            // NullPointerException here, which the last catch turns into 7429.
            if (request.optString("OPERATION", null).equals("CREATE")) {
                ruleID = request.getLong("RULE_ID");
            }
            String exportHandlerClass = CorrelationExportSchedule.class.getCanonicalName();
            request.put("TABLE_NAME", "CORRELATION_HISTORY");
            return configureSchedule(request, userID, 1, ruleID, exportHandlerClass, locale);
        }
        catch (BaseStatusCode statusCode){
            statusCode.printStackTrace();
            throw statusCode;
        }
        catch (JSONException je) {
            je.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        catch (Exception dae) {
            dae.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7429);
        }

    }

    /**
     * CREATE saves the schedule through ClientTableExportScheduleHandler, stores a
     * CorrScheduledReports row linking the returned EXPORT_ID to ruleID, counts it in METracker
     * and writes an ADD audit entry. Other operations update the schedule and write an UPDATE
     * audit entry without touching CorrScheduledReports. Returns the EXPORT_ID from the handler's
     * response.
     */
    public static Long configureSchedule(JSONObject request, Long userID, Integer ruleType, Long ruleID, String exportHandlerClass, Locale locale) throws Exception {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        request.put("SCHEDULE_CLASS", exportHandlerClass);
        Long exportID;
        if (request.optString("OPERATION", null).equals("CREATE")) {
            String ruleName;
            String defaultSubject;
            // ruleType 1 means a correlation rule named by getRuleName; any other value reads
            // PROVIDER_ID from the request and uses the activity subject.
            if (ruleType.intValue() == 1){
                ruleName = getRuleName(ruleID);
                defaultSubject = ProductBundle.getInstance().getString(locale,"ela.schedule.defaultCorrMailSubject");
            } else {
                ruleName = ActivityUtil.getProviderName(request.getLong("PROVIDER_ID"));
                defaultSubject = ProductBundle.getInstance().getString(locale,"ela.schedule.defaultActivityMailSubject");
            }

            // A blank subject is replaced by "<localized subject> : <name>", e.g. subject S and
            // rule R give "S : R".
            if (request.optString("EMAIL_SUBJECT", "").isEmpty()) {
                request.put("EMAIL_SUBJECT", defaultSubject + " : " + ruleName);
            }
            ClientTableExportScheduleHandler.addOrUpdateSchedule(userID, request, locale, responseBuilder);

            if (responseBuilder.getResponseJson() == null) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
            // The link row lets getRuleIDFromExportID later map this export back to its rule for
            // schedule criteria.
            Row row = new Row("CorrScheduledReports");
            exportID = responseBuilder.getResponseJson().getJSONObject("response").getLong("EXPORT_ID");
            row.set("EXPORT_ID", exportID);
            row.set("RULE_ID", ruleID);
            DataObject dataObject = PersistenceDBUtil.getPersistence().constructDataObject();
            dataObject.addRow(row);
            PersistenceDBUtil.getPersistence().add(dataObject);
			
			// Example: ruleType 1 with FORMAT PDF is counted as ("Correlation", rule name,
			// "Schedule_PDF").
			updateCorrelationExportScheduleMETrackerCount(((ruleType.intValue() == 1)?"Correlation":"ActivityMonitoring"),ruleName,"Schedule_"+(request.optString("FORMAT", null)));
			
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.SCHEDULE, ELATechnicianAuditEntry.AuditActions.ADD,
                    "AUDIT_ADD_SCHEDULE", request.optString("SCHEDULE_DISPLAY_NAME", null),
                    "ads.technician_audit.success.message").commitEntry();
        }
        else {
            // On update the handler's response is read without a null check, unlike the CREATE
            // path.
            ClientTableExportScheduleHandler.addOrUpdateSchedule(userID, request, locale, responseBuilder);
            exportID = responseBuilder.getResponseJson().getJSONObject("response").getLong("EXPORT_ID");
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.SCHEDULE, ELATechnicianAuditEntry.AuditActions.UPDATE,
                    "AUDIT_UPDATE_SCHEDULE", request.optString("SCHEDULE_DISPLAY_NAME", null),
                    "ads.technician_audit.success.message").commitEntry();
        }
        return exportID;
    }

    /**
     * Collects EXPORT_IDs linked to the rule in CorrScheduledReports and asks
     * ClientTableExportScheduleHandler to delete them as the default admin user. A rule with no
     * schedules still sends an empty EXPORT_IDS array. Failures become 7427.
     */
    public static void removeSchedulesForRule(Long ruleID) throws BaseStatusCode {
        try {
            Criteria criteria = new Criteria(Column.getColumn("CorrScheduledReports","RULE_ID"), ruleID, 0);
            DataObject dobj = PersistenceDBUtil.getPersistence().get("CorrScheduledReports",criteria);
			
			Iterator iter = dobj.getRows("CorrScheduledReports");
			JSONArray exportIDs=new JSONArray();
			
			while(iter.hasNext()){
				Row row = (Row) iter.next();
				exportIDs.put(row.get("EXPORT_ID"));
			}
			
			ResponseBuilder responseBuilder = new ResponseBuilder();
			JSONObject request=new JSONObject();
			request.put("EXPORT_IDS",exportIDs);
			ClientTableExportScheduleHandler.deleteSchedule(TechnicianUtil.getDefaultAdminUserID(), request,responseBuilder);
        } catch (DataAccessException | JSONException | BaseStatusCode dae) {
            dae.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Returns SCHEDULE_DISPLAY_NAME for each ExportScheduleConfigurations row matched on the
     * request's EXPORT_IDS; names follow DataObject row order, not request order, and a missing
     * EXPORT_IDS throws JSONException.
     */
    public static java.util.ArrayList<String> getScheduleNameForExportID(JSONObject reqJSONObject) throws Exception {
        java.lang.Long[] exportIDs = JSONUtil.toLongArray(reqJSONObject.getJSONArray("EXPORT_IDS"));
        com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("ExportScheduleConfigurations"));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("ExportScheduleConfigurations","*"));
        query.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ExportScheduleConfigurations","EXPORT_ID"), exportIDs, 8));
        com.adventnet.persistence.DataObject dobj = PersistenceDBUtil.getPersistence().get(query);
        java.util.ArrayList<String> ScheduleName = new java.util.ArrayList<>();
		java.util.Iterator iter = dobj.getRows("ExportScheduleConfigurations");
        while(iter.hasNext()){
            com.adventnet.persistence.Row row = (com.adventnet.persistence.Row) iter.next();
				ScheduleName.add((String)row.get("SCHEDULE_DISPLAY_NAME"));
        }
		return ScheduleName;
    }

    /**
     * Checks a proposed condition against a preloaded DataObject shaped like
     * getCompleteFieldData's. Operations above 100 need special comparison allowed:
     * SHAREDACTION_ALLOWED or UNIQUEACTION_ALLOWED on the field's CorrActionCondnFields row for
     * system actions, CUSTOM_COMPARISON_ALLOWED on the NoSqlIndexFields row for custom ones. Then
     * (type, operation) must match a criteria row linked to the field. Example: operation 101 with
     * both flags false is rejected. Missing rows or other errors give false.
     */
    public static boolean isValidOperation(DataObject fieldConditionDobj,int type,int operation,long fieldID, Long actionID)
    {
        try { 
                Row actionRow = fieldConditionDobj.getRow("CorrActionInfo",new Criteria(Column.getColumn("CorrActionInfo", "ACTION_ID"), actionID, 0));            
                Criteria criteria = null;
                boolean specialCondition = true;
                
                if ((boolean)actionRow.get("IS_SYSTEMGENERATED")) {
                    criteria = new Criteria(Column.getColumn("CorrActionCondnFields", "ACTION_ID"),actionID, 0).and(new Criteria(Column.getColumn("CorrActionCondnFields", "CONDN_FIELD_ID"),fieldID,0));
                    Row row = fieldConditionDobj.getRow("CorrActionCondnFields",criteria);
                    specialCondition = (boolean) row.get("SHAREDACTION_ALLOWED") || (boolean) row.get("UNIQUEACTION_ALLOWED");
                }
                else {
                    criteria = new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_ID"),fieldID,0);
                    Row row = fieldConditionDobj.getRow("NoSqlIndexFields",criteria);
                    specialCondition = (boolean) row.get("CUSTOM_COMPARISON_ALLOWED");
                }

                // Operations above 100 need a field or action that allows special comparisons
                if(operation > 100 && specialCondition == false) {
                    return false;
                }
                                
                criteria = new Criteria(Column.getColumn("NoSqlIndexCriteriaFields", "FIELD_ID"),fieldID,0);
                Iterator<?> constantItr = fieldConditionDobj.getRows("NoSqlIndexCriteria",criteria); 
                
                while(constantItr.hasNext()) {
                    Row constant = (Row) constantItr.next();
                    // OPERATION and TYPE are compared via their string forms, so Integer and Long
                    // columns compare alike.
                    int oprationCheck = Integer.parseInt(constant.get("OPERATION").toString());
                    int typeCheck = Integer.parseInt(constant.get("TYPE").toString());
                    if(typeCheck == type && oprationCheck == operation) {
                        return true;
                   }
                }
                return false;
        } catch(Exception exp) {
            exp.printStackTrace();
            return false;
        
        }
    }

    /**
     * Lists, for the rule behind a notification, each configured action in CONFIG_ORDER with its
     * fields, numbered from 1 in ACTION_INDEX and in TOOLTIP, e.g. "Action 1 : name". MESSAGE is
     * dropped when excludeMessage is set. Every action ends with three synthetic fields ACTNDESC,
     * ACTNTIME and ACTNDATE labelled from default-locale resource keys. Any failure becomes 7427.
     */
    public static JSONArray getCorrelationActionsAndFieldsList(Long notifId,Locale locale, boolean excludeMessage) throws BaseStatusCode {
		JSONArray actionsFieldsInfo = new JSONArray();
		ProductBundle rb = ProductBundle.getInstance() ;
		try {
			List<String> tableList = Arrays.asList(new String[]{"CorrNotificationMapping","CorrRuleInfo","CorrConfiguredActions","CorrActionInfo"});
			Criteria notifCriteria = new Criteria(Column.getColumn("CorrNotificationMapping", "NOTIFID"),notifId,0);
			com.adventnet.persistence.DataObject dobj = PersistenceDBUtil.getPersistence().get(tableList,notifCriteria);
			// Both field tables are merged in whole so the loop can resolve any field without
			// further queries.
			dobj.merge(PersistenceDBUtil.getPersistence().get("CorrActionCondnFields",(Criteria)null));
			dobj.merge(PersistenceDBUtil.getPersistence().get("NoSqlIndexFields",(Criteria)null));
			
			if(dobj != null) {
				SortColumn sortByConfigOrder = new SortColumn("CorrConfiguredActions", "CONFIG_ORDER", true);
				dobj.sortRows("CorrConfiguredActions", new SortColumn[] {sortByConfigOrder});
				
				SortColumn sortByFieldID= new SortColumn("CorrActionCondnFields","CONDN_FIELD_ID", true);
				dobj.sortRows("CorrActionCondnFields", new SortColumn[] {sortByFieldID});
				
				Iterator<?> configActionItr = dobj.getRows("CorrConfiguredActions");
				int i=1;
				while(configActionItr.hasNext()) {
					Row configActionRow = (Row) configActionItr.next();
					Row actionInfo = dobj.getRow("CorrActionInfo",configActionRow);
					JSONObject action = new JSONObject();
					action.put("ACTION_CONFIG_ID", (Long) configActionRow.get("CONFIG_ID"));
					String description = ((actionInfo.get("DESCRIPTION") == null) ? (String) actionInfo.get("DISPLAY_NAME") : (String) actionInfo.get("DESCRIPTION")) ;
					action.put("NAME", rb.getString(locale, description));
					action.put("HASCHILD", true);
					action.put("TOOLTIP", (rb.getString(locale,"Action"))+" "+i+" : "+(action.optString("NAME", null)));
					Iterator fieldIterator = null; 
					String fieldColumnName = "CONDN_FIELD_ID";
					
					// The variable holds IS_SYSTEMGENERATED as read: true takes the action's own
					// CorrActionCondnFields rows keyed by CONDN_FIELD_ID, false takes every
					// NoSqlIndexFields row keyed by FIELD_ID.
					Boolean isCustomAction = (Boolean) actionInfo.get("IS_SYSTEMGENERATED");
					if(isCustomAction) {
						Criteria actionCriteria = new Criteria(Column.getColumn("CorrActionCondnFields", "ACTION_ID"), (Long)configActionRow.get("ACTION_ID"), 0);
						fieldIterator = dobj.getRows("CorrActionCondnFields", actionCriteria);
					}
					else {
						fieldIterator = dobj.getRows("NoSqlIndexFields");
						fieldColumnName = "FIELD_ID";
					}
						
					JSONArray fields = new JSONArray();
					
					while(fieldIterator.hasNext()) {
						Row fieldRow = (Row) fieldIterator.next();
						JSONObject field = new JSONObject();
						field.put("ACTION_CONFIG_ID", configActionRow.get("CONFIG_ID"));
						field.put("ACTION_INDEX", i);
						field.put("FIELD_ID", fieldRow.get(fieldColumnName));
						if(isCustomAction) {
							// For condition-field rows the NoSqlIndexFields row is looked up so
							// index name and display name come from one table.
							Criteria fieldCrit = new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_ID"), fieldRow.get("CONDN_FIELD_ID"), 0 );
							fieldRow = dobj.getRow("NoSqlIndexFields",fieldCrit);
						}
						
						if(fieldRow.get("FIELD_INDEX_NAME").toString().equals("MESSAGE") && excludeMessage ){
							continue;
						}

						field.put("FIELD_INDEX_NAME", fieldRow.get("FIELD_INDEX_NAME"));
						field.put("NAME", rb.getString(locale, fieldRow.get("FIELD_DISPLAY_NAME").toString()));
						fields.put(field);
					}
					JSONObject actionNameField = new JSONObject();
					actionNameField.put("NAME", rb.getString("DESCRIPTION"));
					actionNameField.put("FIELD_INDEX_NAME", "ACTNDESC");
					actionNameField.put("ACTION_INDEX", i);
					fields.put(actionNameField);

					actionNameField = new JSONObject();
					actionNameField.put("NAME", rb.getString("TIME"));
					actionNameField.put("FIELD_INDEX_NAME", "ACTNTIME");
					actionNameField.put("ACTION_INDEX", i);
					fields.put(actionNameField);

					actionNameField = new JSONObject();
					actionNameField.put("NAME", rb.getString("DATE"));
					actionNameField.put("FIELD_INDEX_NAME", "ACTNDATE");
					actionNameField.put("ACTION_INDEX", i);
					fields.put(actionNameField);
					action.put("LIST", fields);
					actionsFieldsInfo.put(action);
					i++;
				}
			}
			return actionsFieldsInfo;
		}
		catch(Exception exp) {
			exp.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

    /**
     * For one configured action and a field index name, follows CorrActionCondnFields to
     * CorrAssociatedFieldsInfo and adds the FIELD_INDEX_NAME of each associated FIELD_ID that has
     * a NoSqlIndexFields row in the fetched DataObject. An action with no condition-field row for
     * that name yields an empty list; errors are printed and the names collected so far returned.
     */
    public static java.util.List<String> getAssociatedFields(Long actionConfigId, String fieldName) throws BaseStatusCode {
		java.util.List<String> associatedFields = new ArrayList<>();
		try {
			com.adventnet.ds.query.SelectQuery selectQuery = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("CorrConfiguredActions"));
			selectQuery.addJoin(new com.adventnet.ds.query.Join("CorrConfiguredActions", "CorrActionInfo", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 2));
			selectQuery.addJoin(new com.adventnet.ds.query.Join("CorrActionInfo", "CorrActionCondnFields", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 2));
			selectQuery.addJoin(new com.adventnet.ds.query.Join("CorrActionCondnFields", "NoSqlIndexFields", new String[]{"CONDN_FIELD_ID"}, new String[]{"FIELD_ID"}, 2));
			selectQuery.addJoin(new com.adventnet.ds.query.Join("CorrActionCondnFields", "CorrAssociatedFieldsInfo", new String[]{"FIELD_CONFIG_ID"}, new String[]{"FIELD_CONFIG_ID"}, 2));
			selectQuery.addSelectColumn(com.adventnet.ds.query.Column.getColumn("NoSqlIndexFields","*"));
			selectQuery.addSelectColumn(com.adventnet.ds.query.Column.getColumn("CorrAssociatedFieldsInfo","*"));
			selectQuery.addSelectColumn(com.adventnet.ds.query.Column.getColumn("CorrConfiguredActions","*"));
			selectQuery.addSelectColumn(com.adventnet.ds.query.Column.getColumn("CorrActionInfo","*"));
			selectQuery.addSelectColumn(com.adventnet.ds.query.Column.getColumn("CorrActionCondnFields","*"));
			com.adventnet.ds.query.Criteria actionCriteria = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("CorrConfiguredActions", "CONFIG_ID"), actionConfigId, 0);
			actionCriteria = actionCriteria.and(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("NoSqlIndexFields", "FIELD_INDEX_NAME"), fieldName, 0));
			selectQuery.setCriteria(actionCriteria);
			com.adventnet.persistence.DataObject dobj = PersistenceDBUtil.getPersistence().get(selectQuery);
			if(dobj != null) {
				Iterator<?> conditions = dobj.getRows("CorrActionCondnFields");
				while(conditions.hasNext()) {
					Row field = (Row) conditions.next();
					Iterator<?> assFieldsIterator = dobj.getRows("CorrAssociatedFieldsInfo", new Criteria(Column.getColumn("CorrAssociatedFieldsInfo", "FIELD_CONFIG_ID"), field.get("FIELD_CONFIG_ID"),0));
					while(assFieldsIterator.hasNext()) {
						Row r = (Row) assFieldsIterator.next();
						Row assField = dobj.getRow("NoSqlIndexFields", new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_ID"), r.get("FIELD_ID"), 0));
						if(assField != null) {
							associatedFields.add((String) assField.get("FIELD_INDEX_NAME"));
						}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return associatedFields;
	}

    /**
     * Returns each configured action of a rule in CONFIG_ORDER with config ID, action ID,
     * default-locale description (DESCRIPTION, else DISPLAY_NAME), HITS and its condition fields'
     * names and index names. Related rows are read with getRow and getRows keyed on the parent
     * row. Failures return what was built.
     */
    public static JSONArray getActionsAndFields(Long ruleId) {
        JSONArray actionsAndFields = new JSONArray();
        try {
            List<String> tableList = Arrays.asList(new String[] { "CorrRuleInfo", "CorrConfiguredActions", "CorrActionDynamics", "CorrActionInfo", "CorrActionCondnFields", "NoSqlIndexFields" });
            com.adventnet.ds.query.SelectQuery selectQuery = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("CorrRuleInfo"));
            selectQuery.addSelectColumn(com.adventnet.ds.query.Column.getColumn(null, "*"));

            List<?> joinList = QueryConstructor.getJoins(tableList);
            for(Object join:joinList)
            {
                selectQuery.addJoin((Join) join);
            }
            selectQuery.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleId, 0));
            selectQuery.addSortColumn(new com.adventnet.ds.query.SortColumn(com.adventnet.ds.query.Column.getColumn("CorrConfiguredActions", "CONFIG_ORDER"),true));
            com.adventnet.persistence.DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
            if(dataObject != null) {
                Iterator<?> actions = dataObject.getRows("CorrConfiguredActions");
                while(actions.hasNext()) {
                    Row action = (Row) actions.next();
                    Row actionInfo = dataObject.getRow("CorrActionInfo", action);
                    Row actionDynamics = dataObject.getRow("CorrActionDynamics", action);
                    JSONObject actn = new JSONObject();
                    actn.put("ACTION_CONFIG_ID", action.get("CONFIG_ID"));
                    actn.put("ACTION_ID", actionInfo.get("ACTION_ID"));
                    if(actionInfo.get("DESCRIPTION") != null)
                    {
                        actn.put("DESCRIPTION", ProductBundle.getInstance().getString((String) actionInfo.get("DESCRIPTION")));
                    }
                    else
                    {
                        actn.put("DESCRIPTION", ProductBundle.getInstance().getString((String) actionInfo.get("DISPLAY_NAME")));
                    }
                    // A null THRESHOLD_HITS is reported as 1.
                    actn.put("HITS", actionDynamics.get("THRESHOLD_HITS") != null ? (Object) actionDynamics.get("THRESHOLD_HITS")  : (Object) Integer.valueOf(1));
                    Iterator<?> conditionFields = dataObject.getRows("CorrActionCondnFields",actionInfo);
                    JSONArray fields = new JSONArray();
                    while(conditionFields.hasNext()) {
                        Row conditionField = (Row) conditionFields.next();
                        Row field = dataObject.getRow("NoSqlIndexFields",conditionField);
                        JSONObject fieldObj = new JSONObject();
                        fieldObj.put("NAME", ProductBundle.getInstance().getString(field.get("FIELD_DISPLAY_NAME").toString()));
                        fieldObj.put("FIELD_INDEX_NAME", field.get("FIELD_INDEX_NAME"));
                        fields.put(fieldObj);
                    }
                    actn.put("FIELDS", fields);
                    actionsAndFields.put(actn);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return actionsAndFields;
    }

    /**
     * Returns the default-locale DESCRIPTION of the action behind a config ID, or "" when it has
     * none or the read fails; there is no DISPLAY_NAME fallback and IS_SYSTEMGENERATED is not
     * consulted.
     */
    public static String getActionDescription(Long actionConfigId) {
        String desc = "";
        try {
            List<String> tableList = Arrays.asList("CorrConfiguredActions", "CorrActionInfo");
            Criteria criteria = new Criteria(Column.getColumn("CorrConfiguredActions", "CONFIG_ID"), actionConfigId, 0);
            DataObject actionDo = PersistenceDBUtil.getPersistence().get(tableList, criteria);
            if (actionDo != null) {
                Row action = actionDo.getFirstRow("CorrActionInfo");
                if (action.get("DESCRIPTION") != null) {
                    desc = ProductBundle.getInstance().getString(action.get("DESCRIPTION").toString());
                }
            }
        }
        catch (DataAccessException e) {
            e.printStackTrace();
        }
        return desc;
    }

    /**
     * Returns DISPLAY_NAME, localized through the default locale only for system actions; "" when
     * the read fails with DataAccessException.
     */
    public static String getActionName(Long actionConfigId) {
        String actionName = "";
        try {
            List<String> tableList = Arrays.asList("CorrConfiguredActions", "CorrActionInfo");
            Criteria criteria = new Criteria(Column.getColumn("CorrConfiguredActions", "CONFIG_ID"), actionConfigId, 0);
            DataObject actionDo = PersistenceDBUtil.getPersistence().get(tableList, criteria);
            if (actionDo != null) {
                Row action = actionDo.getFirstRow("CorrActionInfo");
                String actionNameObj = action.get("DISPLAY_NAME").toString();
                if (actionNameObj != null) {
                    Boolean isSystemGenerated = (Boolean) action.get("IS_SYSTEMGENERATED");
                    if (isSystemGenerated) {
                        actionName = ProductBundle.getInstance().getString(actionNameObj);
                    }
                    else {
                        actionName = actionNameObj;
                    }
                }
            }
        }
        catch (DataAccessException e) {
            e.printStackTrace();
        }
        return actionName;
    }

    /**
     * Reads TYPE as an Integer; unboxing throws when no rule matches.
     */
    public static int getRuleType(Long ruleID) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("CorrRuleInfo"));
        selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "TYPE"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), (Object) ruleID, 0));
        return (Integer) PersistenceDBUtil.getPersistence().get(selectQuery).getFirstValue("CorrRuleInfo", "TYPE");
    }

    /**
     * Fetches SCHEDULE_DETAILS through the export handler, rewrites SCHEDULE_AT into the caller's
     * time zone, and, when the export's rule has schedule-criteria fields, adds FIELDS and, if
     * stored, CRITERIA. All failures become 7427.
     */
    public static JSONObject getScheduleInfo(Long userID, Long exportID, Locale locale, TimeZone tz) throws BaseStatusCode {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        JSONObject scheduleData = new JSONObject();
        try {
            ClientTableExportScheduleHandler.getScheduleInfo(userID, exportID, responseBuilder);
            scheduleData = responseBuilder.getResponseJson().getJSONObject("SCHEDULE_DETAILS");
            //resolve schedule time
            if (scheduleData.has("SCHEDULE_AT")) {
                SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormatUtil.getDisplayDateformat());
                // SCHEDULE_AT is parsed with the display format and written back with
                // DateFormatUtil applying tz.
                Date date = dateFormat.parse(scheduleData.get("SCHEDULE_AT").toString());
                scheduleData.put("SCHEDULE_AT", DateFormatUtil.getDisplayDateString(date, tz));
            }
            //resolve schedule criteria
            JSONArray fields = getScheduleCriteriaFieldData(getRuleIDFromExportID(exportID), locale);
            // FIELDS and CRITERIA are added only when the rule has criteria fields, so exports
            // without a rule link carry neither.
            if (fields.length() > 0) {
                scheduleData.put("FIELDS", (Object) fields);

                JSONObject criteriaGroups = TableScheduleUtil.loadScheduleCriteria(exportID);
                if (criteriaGroups.has("GROUPS")) {
                    scheduleData.put("CRITERIA", (Object) criteriaGroups);
                }
            }
            return scheduleData;
        }
        catch (Exception exp) {
            exp.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Activity form: resolves the provider's rule through ActivityUtil and defers to the rule-ID
     * form.
     */
    public static JSONArray getScheduleCriteriaFieldData(Locale locale, Long providerID) {
        return getScheduleCriteriaFieldData(ActivityUtil.getRuleIDForProvider(providerID), locale);
    }

    /**
     * Maps an export ID to the RULE_ID stored by configureSchedule; null when no link row exists
     * or the read fails.
     */
    public static Long getRuleIDFromExportID(Long exportID) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrScheduledReports"));
            selectQuery.addSelectColumn(Column.getColumn("CorrScheduledReports", "EXPORT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CorrScheduledReports", "RULE_ID"));
            Criteria criteria = new Criteria(Column.getColumn("CorrScheduledReports", "EXPORT_ID"), (Object) exportID, 0);
            selectQuery.setCriteria(criteria);
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
            if (!dataObject.containsTable("CorrScheduledReports")) {
                return null;
            }
            return (Long) dataObject.getFirstValue("CorrScheduledReports", "RULE_ID");
        }
        catch (DataAccessException exp) {
            LOGGER.log(Level.INFO, "Error occurred during resolving activity id from export id {0}", exp.getMessage());
            return null;
        }
    }

    /**
     * Each field listed for the rule in CorrScheduleCriteriaFields becomes {ID, NAME,
     * IS_UNIQUE_ALLOWED false, IS_SHARE_ALLOWED false, FIELD_CONDITION}. Every entry shares one
     * FIELD_CONDITION array built from ScheduleCriteria.SUPPORTED_OPERATIONS, each with TYPE 1.
     * Errors leave the fields gathered so far.
     */
    public static JSONArray getScheduleCriteriaFieldData(Long ruleID, Locale locale) {
        JSONArray fields = new JSONArray();
        try {
            JSONArray fieldOps = new JSONArray();
            for (Integer supportedOp : ScheduleCriteria.SUPPORTED_OPERATIONS) {
                JSONObject temp = new JSONObject();
                temp.put("OPERATION", (Object) supportedOp);
                temp.put("TYPE", 1);
                fieldOps.put((Object) temp);
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
            selectQuery.addJoin(new Join("CorrRuleInfo", "CorrScheduleCriteriaFields", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
            selectQuery.addJoin(new Join("CorrScheduleCriteriaFields", "NoSqlIndexFields", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, 1));
            selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CorrScheduleCriteriaFields", "*"));
            selectQuery.addSelectColumn(Column.getColumn("NoSqlIndexFields", "FIELD_ID"));
            selectQuery.addSelectColumn(Column.getColumn("NoSqlIndexFields", "FIELD_DISPLAY_NAME"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), (Object) ruleID, 0));
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
            Iterator iterator = dataObject.getRows("NoSqlIndexFields");
            while (iterator.hasNext()) {
                JSONObject entry = new JSONObject();
                Row row = (Row) iterator.next();
                entry.put("ID", row.get("FIELD_ID"));
                entry.put("NAME", (Object) ProductBundle.getInstance().getString(locale, (String) row.get("FIELD_DISPLAY_NAME")));
                entry.put("IS_UNIQUE_ALLOWED", false);
                entry.put("IS_SHARE_ALLOWED", false);
                entry.put("FIELD_CONDITION", (Object) fieldOps);
                fields.put((Object) entry);
            }
        }
        catch (Exception exp) {
            exp.printStackTrace();
        }
        return fields;
    }

    /**
     * Returns up to 10 latest success histories across all corr_ indices, newest HISTORY_END_TIME
     * first, each with IDs, formatted start and end, rule name (system names in US English) and
     * FIELDS taken from the first CORRELATION_SUCCESS_RULES entry for keys in IMPORTANT_FIELDS. No
     * index restoring happens here.
     */
    public static JSONArray getTopAudits() {
        JSONArray corrDetails = new JSONArray();
        SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormatUtil.getDisplayDateformat());
        ProductBundle rb = ProductBundle.getInstance();
        try {
            List<Map<String, Object>> responseList;
            SelectQuery query = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
            query.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID"));
            DataObject dobj = PersistenceDBUtil.getPersistence().get(query);

            QueryBuilder queryBuilder = new BoolQueryBuilder().must(QueryBuilders.matchQuery("DOC_TYPE", "CorrRuleSuccessHistory"));
            Client client = Node.getClient();
            HashSet<String> corrIndicesSet = ElasticUtils.getIndicesSet(client, "corr_");
            String[] indices = corrIndicesSet.toArray(new String[corrIndicesSet.size()]);

            // unmappedType("long") lets the sort run on corr_ indices where HISTORY_END_TIME has
            // no mapping.
            SearchResponse response = (SearchResponse) client.prepareSearch(indices).setQuery(queryBuilder).addSort((SortBuilder) ((FieldSortBuilder) SortBuilders.fieldSort("HISTORY_END_TIME").order(SortOrder.DESC)).unmappedType("long")).setSize(10).execute().actionGet();
            responseList = getListFromSearchResponse(response);

            for (Map<String, Object> data : responseList) {
                JSONObject detailObj = new JSONObject();
                detailObj.put("HISTORY_ID", data.get("HISTORY_ID"));
                detailObj.put("RULE_ID", data.get("RULE_ID"));
                // DateFormat.format accepts a Date or a Number of epoch milliseconds, so stored
                // numeric times are formatted directly.
                detailObj.put("HISTORY_START_TIME", dateFormat.format(data.get("HISTORY_START_TIME")));
                detailObj.put("HISTORY_END_TIME", dateFormat.format(data.get("HISTORY_END_TIME")));

                Row ruleRow = dobj.getRow("CorrRuleInfo", new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), (Object) data.get("RULE_ID"), 0));
                if ((Boolean) ruleRow.get("IS_SYSTEMGENERATED")) {
                    detailObj.put("RULE_NAME", rb.getString(Locale.US, (String) ruleRow.get("RULE_DISPLAY_NAME")));
                }
                else {
                    detailObj.put("RULE_NAME", ruleRow.get("RULE_DISPLAY_NAME"));
                }

                // CORRELATION_SUCCESS_RULES holds JSON array text; only its first element feeds
                // FIELDS, and only important fields present in it are listed.
                JSONArray rules = new JSONArray(String.valueOf(data.get("CORRELATION_SUCCESS_RULES")));
                JSONObject rule = rules.getJSONObject(0);
                if (rule != null) {
                    JSONArray fields = new JSONArray();
                    for (String impField : CorrelationNotificationHandler.IMPORTANT_FIELDS) {
                        Object value = rule.opt(impField);
                        if (value != null) {
                            JSONObject field = new JSONObject();
                            field.put("key", rb.getString(Locale.US, impField));
                            field.put("value", value);
                            fields.put((Object) field);
                        }
                    }
                    detailObj.put("FIELDS", (Object) fields);
                }
                corrDetails.put((Object) detailObj);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return corrDetails;
    }

    /**
     * All CorrActionInfo rows with IS_SYSTEMGENERATED false.
     */
    public static DataObject getAllCustomActions() throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrActionInfo"));
        selectQuery.addSelectColumn(Column.getColumn("CorrActionInfo", "*"));
        selectQuery.setCriteria(new Criteria(new Column("CorrActionInfo", "IS_SYSTEMGENERATED"), (Object) false, 0));

        DataObject dobj = PersistenceDBUtil.getPersistence().get(selectQuery);
        return dobj;
    }

    /**
     * Reads name, description and the alert criteria from LAExpression.VALUE, parsed into a
     * JSONObject, for a custom action; a failure is printed and the keys not yet set are left out.
     */
    public static JSONObject getCustomActionInfo(Long actionID) {
        JSONObject result = new JSONObject();
        try {
            DataObject actionDobj = getCustomActionData(actionID, false);
            result.put("ACTION_NAME", (Object) actionDobj.getFirstRow("CorrActionInfo").get("DISPLAY_NAME"));
            result.put("ACTION_DESCRIPTION", (Object) actionDobj.getFirstRow("CorrActionInfo").get("DESCRIPTION"));
            result.put("ACTION_CRITERIA", (Object) new JSONObject((String) actionDobj.getFirstRow("LAExpression").get("VALUE")));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Joins the action to its profile mapping, configured uses, field map and the notification →
     * criteria → expression chain. With isActivityNeeded it also joins the owning rules and their
     * initiator and terminator providers, aliasing ActivityRuleProviders as
     * ACTIVITY_INITIATOR_PROVIDER and ACTIVITY_TERMINATOR_PROVIDER so the two roles are read
     * separately.
     */
    public static DataObject getCustomActionData(Long actionID, boolean isActivityNeeded) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("CorrActionInfo"));
        selectQuery.addJoin(new Join(new Table("CorrActionInfo"), new Table("CorrActionProfileMapping"), new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1));
        selectQuery.addJoin(new Join(new Table("CorrActionInfo"), new Table("CorrConfiguredActions"), new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1));
        selectQuery.addJoin(new Join(new Table("CorrActionInfo"), new Table("CorrActionToFieldsMap"), new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1));
        selectQuery.addJoin(new Join(new Table("CorrActionProfileMapping"), new Table("NotificationType"), new String[]{"NOTIFID"}, new String[]{"NOTIFID"}, 1));
        selectQuery.addJoin(new Join(new Table("NotificationType"), new Table("LACriteria"), new String[]{"NOTIFID"}, new String[]{"CRIT_ID"}, 1));
        selectQuery.addJoin(new Join(new Table("LACriteria"), new Table("LACriteria2Expressions"), new String[]{"CRIT_ID"}, new String[]{"CRIT_ID"}, 1));
        selectQuery.addJoin(new Join(new Table("LACriteria2Expressions"), new Table("LAExpression"), new String[]{"EXP_ID"}, new String[]{"EXP_ID"}, 1));
        if (isActivityNeeded) {
            selectQuery.addJoin(new Join(new Table("CorrConfiguredActions"), new Table("CorrRuleInfo"), new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
            selectQuery.addJoin(new Join(new Table("CorrRuleInfo"), new Table("ActivityInitiatorInfo"), new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
            selectQuery.addJoin(new Join(new Table("CorrRuleInfo"), new Table("ActivityTerminatorInfo"), new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
            selectQuery.addJoin(new Join(new Table("ActivityInitiatorInfo"), new Table("ActivityRuleProviders", "ACTIVITY_INITIATOR_PROVIDER"), new String[]{"PROVIDER_ID"}, new String[]{"PROVIDER_ID"}, 1));
            selectQuery.addJoin(new Join(new Table("ActivityTerminatorInfo"), new Table("ActivityRuleProviders", "ACTIVITY_TERMINATOR_PROVIDER"), new String[]{"PROVIDER_ID"}, new String[]{"PROVIDER_ID"}, 1));
        }
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.setCriteria(new Criteria(new Column("CorrActionInfo", "ACTION_ID"), (Object) actionID, 0));

        return PersistenceDBUtil.getPersistence().get(selectQuery);
    }

    /**
     * Toggles a User_RuleExclude row in the caller's DataObject only; nothing is saved here.
     * status true deletes the row found by criteria, false adds one for the rule and user when
     * none exists, so repeated calls do not duplicate rows.
     */
    public static void enableDisableReport(DataObject dobj, Long ruleID, Long userID, Boolean status, Criteria criteria) throws DataAccessException {
        Row reportRow = dobj.getRow("User_RuleExclude", criteria);
        if (status) {
            if (reportRow != null) {
                dobj.deleteRow(reportRow);
            }
        }
        else if (reportRow == null) {
            Row ruleToReportConfig = new Row("User_RuleExclude");
            ruleToReportConfig.set("RULE_ID", (Object) ruleID);
            ruleToReportConfig.set("USER_ID", (Object) userID);
            dobj.addRow(ruleToReportConfig);
        }
    }

    /**
     * Adds to the caller's DataObject one User_RuleExclude row for ruleID per AaaUser row picked
     * by the two USER_ID criteria on userID and the default admin ID. Nothing is saved here; a
     * read failure adds nothing.
     */
    public static void addUserAndRulesForOmitted(DataObject dobj, Long userID, Object ruleID) {
        Iterator userIter;
        try {
            Criteria omittedUserCriteria = new Criteria(new Column("AaaUser", "USER_ID"), (Object) userID, 1);
            omittedUserCriteria = omittedUserCriteria.and(new Criteria(new Column("AaaUser", "USER_ID"), Long.valueOf(TechnicianUtil.getDefaultAdminUserID()), 1));
            DataObject userDobj = PersistenceDBUtil.getPersistence().get("AaaUser", omittedUserCriteria);

            for (userIter = userDobj.getRows("AaaUser"); userIter.hasNext();) {
                Row row = (Row) userIter.next();
                Row userRow = new Row("User_RuleExclude");
                userRow.set("RULE_ID", ruleID);
                userRow.set("USER_ID", (Object) row.get("USER_ID"));
                dobj.addRow(userRow);
            }
        }
        catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Brings custom actions' CorrActionCondnFields in line with NoSqlIndexFields. The first custom
     * action's field IDs are the reference set; NoSqlIndexFields rows filtered against it are the
     * missing fields, and each is added as a condition-field row to every custom action, then
     * saved with one update. Share, unique and table-column flags are set true only for fields
     * allowing custom comparison.
     */
    public static void checkFields() {
        try {
            DataObject fieldDobj = PersistenceDBUtil.getPersistence().get("NoSqlIndexFields", (Criteria) null);
            SelectQuery selectQuery = new SelectQueryImpl(new Table("CorrActionInfo"));
            selectQuery.addJoin(new Join(new Table("CorrActionInfo"), new Table("CorrActionCondnFields"), new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(new Criteria(new Column("CorrActionInfo", "IS_SYSTEMGENERATED"), (Object) false, 0));
            DataObject actionCondnDobj = PersistenceDBUtil.getPersistence().get(selectQuery);
            if (actionCondnDobj.size("CorrActionInfo") > 0) {
                Row actionFirstRow = actionCondnDobj.getFirstRow("CorrActionInfo");
                String[] existingFields = getFieldsList(actionCondnDobj.getRows("CorrActionCondnFields", actionFirstRow));
                Criteria criteria = new Criteria(new Column("NoSqlIndexFields", "FIELD_ID"), (Object) existingFields, 9);
                Iterator missingFields = fieldDobj.getRows("NoSqlIndexFields", criteria);
                if (missingFields.hasNext()) {
                    Iterator actionItr = actionCondnDobj.getRows("CorrActionInfo");
                    while (actionItr.hasNext()) {
                        Row actionRow = (Row) actionItr.next();
                        // Each action needs a full pass over the missing fields, and an iterator
                        // cannot be replayed, so a fresh one is taken.
                        missingFields = fieldDobj.getRows("NoSqlIndexFields", criteria);
                        while (missingFields.hasNext()) {
                            Row fieldRow = (Row) missingFields.next();
                            Row condnFieldsRow = new Row("CorrActionCondnFields");
                            condnFieldsRow.set("ACTION_ID", actionRow.get("ACTION_ID"));
                            condnFieldsRow.set("CONDN_FIELD_ID", (Object) fieldRow.get("FIELD_ID"));
                            condnFieldsRow.set("FIELD_INPUTTYPE", (Object) 0);
                            if ((Boolean) fieldRow.get("CUSTOM_COMPARISON_ALLOWED")) {
                                condnFieldsRow.set("TABLECOLUMN_ALLOWED", (Object) true);
                                condnFieldsRow.set("SHAREDACTION_ALLOWED", (Object) true);
                                condnFieldsRow.set("UNIQUEACTION_ALLOWED", (Object) true);
                            }
                            if (fieldRow.get("DATA_HANDLER_METHOD") != null) {
                                condnFieldsRow.set("DATA_HANDLER_METHOD", fieldRow.get("DATA_HANDLER_METHOD"));
                            }
                            if (fieldRow.get("IS_NUMERIC") != null) {
                                condnFieldsRow.set("IS_NUMERIC", fieldRow.get("IS_NUMERIC"));
                            }
                            condnFieldsRow.set("DISPLAY_NAME", fieldRow.get("FIELD_DISPLAY_NAME"));
                            actionCondnDobj.addRow(condnFieldsRow);
                        }
                    }
                    PersistenceDBUtil.getPersistence().update(actionCondnDobj);
                }
            }
        }
        catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Distinct CONDN_FIELD_ID values as strings, ready for a Criteria value array.
     */
    private static String[] getFieldsList(Iterator fieldRows) {
        Set<String> result = new HashSet<String>();
        while (fieldRows.hasNext()) {
            Row row = (Row)fieldRows.next();
            result.add(((Long)row.get("CONDN_FIELD_ID")).toString());
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Marks the first CorrRuleInfo, LAExpression and LACriteria rows of a DataObject shaped like
     * getRuleNotificationData's for deletion and saves all changes with one update; absent tables
     * are skipped and a null argument does nothing.
     */
    public static void deleteRuleNotificationMapping(DataObject ruleNotificationDobj) {
        try {
            if (ruleNotificationDobj != null) {
                if (ruleNotificationDobj.containsTable("CorrRuleInfo")) {
                    Row ruleRow = ruleNotificationDobj.getFirstRow("CorrRuleInfo");
                    ruleNotificationDobj.deleteRow(ruleRow);
                }
                if (ruleNotificationDobj.containsTable("LAExpression")) {
                    Row expressionRow = ruleNotificationDobj.getFirstRow("LAExpression");
                    ruleNotificationDobj.deleteRow(expressionRow);
                }
                if (ruleNotificationDobj.containsTable("LACriteria")) {
                    Row criteriaRow = ruleNotificationDobj.getFirstRow("LACriteria");
                    ruleNotificationDobj.deleteRow(criteriaRow);
                }
                PersistenceDBUtil.getPersistence().update(ruleNotificationDobj);
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a rule with its notification mapping and criteria/expression rows by left joins, so
     * the rule row comes back even without a notification. Returns null on failure.
     */
    public static DataObject getRuleNotificationData(Long ruleID) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("CorrRuleInfo"));
            selectQuery.addJoin(new Join(new Table("CorrRuleInfo"), new Table("CorrNotificationMapping"), new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join(new Table("CorrNotificationMapping"), new Table("LACriteria"), new String[]{"NOTIFID"}, new String[]{"CRIT_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join(new Table("LACriteria"), new Table("LACriteria2Expressions"), new String[]{"CRIT_ID"}, new String[]{"CRIT_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join(new Table("LACriteria2Expressions"), new Table("LAExpression"), new String[]{"EXP_ID"}, new String[]{"EXP_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(new Criteria(new Column("CorrRuleInfo", "RULE_ID"), ruleID, QueryConstants.EQUAL));

            return PersistenceDBUtil.getPersistence().get(selectQuery);

        } catch (DataAccessException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Returns columnName of the first row of tableName whose DISPLAY_NAME equals the given key;
     * callers pass resource keys such as the default category key and assume a match exists.
     */
    public static Long getDefaultCategory(String tableName, String categoryName, String columnName) throws DataAccessException {
        Criteria categoryCriteria = new Criteria(new Column(tableName, "DISPLAY_NAME"), categoryName, QueryConstants.EQUAL);
        DataObject dobj = PersistenceDBUtil.getPersistence().get(tableName, categoryCriteria);
        return (Long) dobj.getFirstRow(tableName).get(columnName);

    }

    /**
     * Loads the whole field, criteria and criteria-link tables plus all CorrActionInfo and
     * CorrActionCondnFields rows into one DataObject, the shape isValidOperation reads. A read
     * failure becomes 7431.
     */
    public static DataObject getCompleteFieldData() throws BaseStatusCode {
        List<String> tableList = Arrays.asList("NoSqlIndexFields", "NoSqlIndexCriteria", "NoSqlIndexCriteriaFields");
        try {
            DataObject dobj = PersistenceDBUtil.getPersistence().get(tableList, (Criteria) null);
            dobj.merge(PersistenceDBUtil.getPersistence().get("CorrActionInfo", (Criteria) null));
            dobj.merge(PersistenceDBUtil.getPersistence().get("CorrActionCondnFields", (Criteria) null));
            return dobj;
        } catch (DataAccessException e) {
            e.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7431);
        }
    }

    /**
     * Loads the table-view configuration for a rule's configured actions. For activity rules the
     * two config tables swap roles, so tableName1 is the table being edited and tableName2 the
     * other one sharing FIELD_CONFIG_ID. All NoSqlIndexFields allowing custom comparison are then
     * merged in, plus condition fields for qualifying actions.
     */
    public static DataObject getTableViewData(Long ruleID, boolean isActivityRule) throws DataAccessException {
        String tableName1 = "CorrTableViewConfig";
        String tableName2 = "ActivityTableViewConfig";
        if (isActivityRule) {
            tableName1 = "ActivityTableViewConfig";
            tableName2 = "CorrTableViewConfig";
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("CorrConfiguredActions"));
        query.addJoin(new Join("CorrConfiguredActions", tableName1, new String[]{"CONFIG_ID"}, new String[]{"ACTION_CONFIG_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join(tableName1, tableName2, new String[]{"FIELD_CONFIG_ID"}, new String[]{"FIELD_CONFIG_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("CorrConfiguredActions", "CorrActionInfo", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("CorrConfiguredActions", "CorrActionGroups", new String[]{"CONFIG_ID"}, new String[]{"ACTION_CONFIG_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("CorrConfiguredActions", "CONFIG_ID"));
        query.addSelectColumn(Column.getColumn("CorrConfiguredActions", "ACTION_ID"));
        query.addSelectColumn(Column.getColumn(tableName1, "TABLE_VIEW_ID"));
        query.addSelectColumn(Column.getColumn(tableName1, "ACTION_CONFIG_ID"));
        query.addSelectColumn(Column.getColumn(tableName1, "FIELD_CONFIG_ID"));
        query.addSelectColumn(Column.getColumn(tableName1, "DISPLAY_NAME"));
        query.addSelectColumn(Column.getColumn(tableName1, "DISPLAY_TYPE"));
        query.addSelectColumn(Column.getColumn(tableName1, "DISPLAY_ORDER"));
        query.addSelectColumn(Column.getColumn(tableName1, "IS_RESOLVED"));
        query.addSelectColumn(Column.getColumn(tableName1, "RULE_ID"));
        query.addSelectColumn(Column.getColumn(tableName2, "TABLE_VIEW_ID"));
        query.addSelectColumn(Column.getColumn(tableName2, "ACTION_CONFIG_ID"));
        query.addSelectColumn(Column.getColumn(tableName2, "FIELD_CONFIG_ID"));
        query.addSelectColumn(Column.getColumn(tableName2, "DISPLAY_NAME"));
        query.addSelectColumn(Column.getColumn(tableName2, "DISPLAY_TYPE"));
        query.addSelectColumn(Column.getColumn(tableName2, "DISPLAY_ORDER"));
        query.addSelectColumn(Column.getColumn(tableName2, "IS_RESOLVED"));
        query.addSelectColumn(Column.getColumn(tableName2, "RULE_ID"));
        // PROVIDER_ID exists on the activity config table, so it is selected only for activity
        // rules.
        if (isActivityRule) {
            query.addSelectColumn(Column.getColumn(tableName1, "PROVIDER_ID"));
        }
        query.addSelectColumn(Column.getColumn("CorrActionInfo", "ACTION_ID", "CORR_ACTION_ID"));
        query.addSelectColumn(Column.getColumn("CorrActionInfo", "IS_SYSTEMGENERATED"));
        query.addSelectColumn(Column.getColumn("CorrActionInfo", "DESCRIPTION"));
        query.addSelectColumn(Column.getColumn("CorrActionInfo", "DISPLAY_NAME"));
        query.addSelectColumn(Column.getColumn("CorrActionGroups", "GROUP_ID"));
        query.addSelectColumn(Column.getColumn("CorrActionGroups", "ACTION_CONFIG_ID"));
        query.addSortColumn(new SortColumn(Column.getColumn("CorrConfiguredActions", "CONFIG_ORDER"), true));
        Criteria criteria = new Criteria(Column.getColumn("CorrConfiguredActions", "RULE_ID"), ruleID, QueryConstants.EQUAL);
        query.setCriteria(criteria);
        DataObject dobj = PersistenceDBUtil.getPersistence().get(query);

        SelectQuery customQuery = new SelectQueryImpl(Table.getTable("NoSqlIndexFields"));
        customQuery.addSelectColumn(Column.getColumn("NoSqlIndexFields", "FIELD_ID"));
        customQuery.addSelectColumn(Column.getColumn("NoSqlIndexFields", "FIELD_DISPLAY_NAME"));
        customQuery.addSelectColumn(Column.getColumn("NoSqlIndexFields", "CUSTOM_COMPARISON_ALLOWED"));
        customQuery.addSelectColumn(Column.getColumn("NoSqlIndexFields", "DATA_HANDLER_METHOD"));
        customQuery.addSelectColumn(Column.getColumn("NoSqlIndexFields", "IS_NUMERIC"));
        customQuery.setCriteria(new Criteria(Column.getColumn("NoSqlIndexFields", "CUSTOM_COMPARISON_ALLOWED"), true, QueryConstants.EQUAL));

        DataObject indexDobj = PersistenceDBUtil.getPersistence().get(customQuery);
        dobj.merge(indexDobj);

        Iterator configuredRows = dobj.getRows("CorrConfiguredActions");
        while (configuredRows.hasNext()) {
            Row configuredRow = (Row) configuredRows.next();
            Row actionInfoRow = dobj.getRow("CorrActionInfo", configuredRow);
            criteria = new Criteria(Column.getColumn("CorrActionGroups", "ACTION_CONFIG_ID"), configuredRow.get("CONFIG_ID"), QueryConstants.EQUAL);
            Row actionGroupRow = dobj.getRow("CorrActionGroups", criteria);
            // The condition-field query runs for each action that is system-generated or has a
            // group; it covers every action of the rule, so repeats merge the same rows.
            if (((Boolean) actionInfoRow.get("IS_SYSTEMGENERATED")) || (actionGroupRow != null)) {
                customQuery = new SelectQueryImpl(Table.getTable("CorrConfiguredActions"));
                customQuery.addJoin(new Join("CorrConfiguredActions", "CorrActionCondnFields", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.LEFT_JOIN));
                customQuery.addJoin(new Join("CorrActionCondnFields", "NoSqlIndexFields", new String[]{"CONDN_FIELD_ID"}, new String[]{"FIELD_ID"}, Join.LEFT_JOIN));
                customQuery.addSelectColumn(Column.getColumn("CorrConfiguredActions", "CONFIG_ID"));
                customQuery.addSelectColumn(Column.getColumn("CorrConfiguredActions", "ACTION_ID"));
                customQuery.addSelectColumn(Column.getColumn("CorrActionCondnFields", "FIELD_CONFIG_ID"));
                customQuery.addSelectColumn(Column.getColumn("CorrActionCondnFields", "ACTION_ID", "ACTION_CONDN_FIELDID"));
                customQuery.addSelectColumn(Column.getColumn("CorrActionCondnFields", "CONDN_FIELD_ID"));
                customQuery.addSelectColumn(Column.getColumn("CorrActionCondnFields", "DISPLAY_NAME"));
                customQuery.addSelectColumn(Column.getColumn("CorrActionCondnFields", "DESCRIPTION"));
                customQuery.addSelectColumn(Column.getColumn("CorrActionCondnFields", "TABLECOLUMN_ALLOWED"));
                customQuery.addSelectColumn(Column.getColumn("CorrActionCondnFields", "DATA_HANDLER_METHOD"));
                customQuery.addSelectColumn(Column.getColumn("CorrActionCondnFields", "IS_NUMERIC"));
                customQuery.addSelectColumn(Column.getColumn("NoSqlIndexFields", "FIELD_ID"));
                customQuery.addSelectColumn(Column.getColumn("NoSqlIndexFields", "FIELD_DISPLAY_NAME"));
                customQuery.addSortColumn(new SortColumn(Column.getColumn("CorrConfiguredActions", "CONFIG_ORDER"), true));
                criteria = new Criteria(Column.getColumn("CorrConfiguredActions", "RULE_ID"), ruleID, QueryConstants.EQUAL);
                customQuery.setCriteria(criteria);
                dobj.merge(PersistenceDBUtil.getPersistence().get(customQuery));
            }
        }

        return dobj;

    }

    /**
     * Applies the CONFIGURED_COLUMNS request to the view data from getTableViewData and returns
     * the DataObject unsaved. Each listed field is updated or added in tableName1; a field found
     * only in NoSqlIndexFields gets a new CorrActionCondnFields row. Afterwards this action's rows
     * neither listed nor just added are deleted.
     */
    public static DataObject addOrRemoveColumn(Long ruleID, JSONObject request, boolean isActivityRule, Long providerID, Locale locale) throws DataAccessException, JSONException, BaseStatusCode {
        String tableName1 = "CorrTableViewConfig";
        String tableName2 = "ActivityTableViewConfig";
        if (isActivityRule) {
            tableName1 = "ActivityTableViewConfig";
            tableName2 = "CorrTableViewConfig";
        }
        DataObject dataObject = getTableViewData(ruleID, isActivityRule);

        JSONArray arr = request.getJSONArray("CONFIGURED_COLUMNS");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject action = arr.getJSONObject(i);
            Long actionConfigID = action.getLong("ACTION_CONFIG_ID");
            JSONArray fieldinfo = action.getJSONArray("FIELDS");
            List<Object> fields = new ArrayList<>();
            Criteria actionInfoCriteria = new Criteria(Column.getColumn("CorrConfiguredActions", "CONFIG_ID"), actionConfigID, QueryConstants.EQUAL);
            Row actionInfoRow = dataObject.getRow("CorrActionInfo", actionInfoCriteria);
            Criteria actionCriteria = new Criteria(Column.getColumn("CorrActionCondnFields", "ACTION_ID"), actionInfoRow.get("ACTION_ID"), QueryConstants.EQUAL);
            Criteria criteria = new Criteria(Column.getColumn(tableName1, "ACTION_CONFIG_ID"), actionConfigID, QueryConstants.EQUAL);
            Criteria subCrit = new Criteria(Column.getColumn(tableName1, "ACTION_CONFIG_ID"), actionConfigID, QueryConstants.EQUAL);
            if (isActivityRule) {
                criteria = criteria.and(new Criteria(Column.getColumn("ActivityTableViewConfig", "RULE_ID"), ruleID, QueryConstants.EQUAL));
            }
            for (int j = 0; j < fieldinfo.length(); j++) {
                JSONObject field = fieldinfo.getJSONObject(j);
                fields.add(field.getLong("FIELD_CONFIG_ID"));
                Long fieldConfigID = field.getLong("FIELD_CONFIG_ID");
                // A blank DISPLAY_NAME aborts with 7427 before anything is saved; a missing key
                // fails earlier, with JSONException from field.get.
                if (field.get("DISPLAY_NAME") == null || field.optString("DISPLAY_NAME", null).trim().isEmpty()) {
                    throw BaseStatusCode.getBaseStatusCode(7427);
                }
                Criteria criteria1 = criteria.and(new Criteria(Column.getColumn(tableName1, "FIELD_CONFIG_ID"), fieldConfigID, QueryConstants.EQUAL));
                Row row = dataObject.getRow(tableName1, criteria1);
                Criteria fieldCritiera = new Criteria(Column.getColumn("CorrActionCondnFields", "FIELD_CONFIG_ID"), fieldConfigID, QueryConstants.EQUAL);
                Row fieldRow = dataObject.getRow("CorrActionCondnFields", fieldCritiera);
                boolean isNosqlField = false;
                Row condnFieldsRow = new Row("CorrActionCondnFields");
                if (fieldRow == null) {
                    fieldCritiera = new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_ID"), fieldConfigID, QueryConstants.EQUAL);
                    fieldRow = dataObject.getRow("NoSqlIndexFields", fieldCritiera);
                    isNosqlField = true;
                }
                String displayName = field.optString("DISPLAY_NAME", null);
                Boolean isResolutionRequired = Boolean.FALSE;
                // When the submitted name equals the localized default of the field's DISPLAY_NAME
                // key, the key is stored with IS_RESOLVED true so the column follows the locale;
                // any other text is stored as typed. Example: key K resolving to "Source" with
                // input " Source " stores K.
                if (!isNosqlField && fieldRow != null && fieldRow.get("DISPLAY_NAME") != null) {
                    String dispNameForField = (String) fieldRow.get("DISPLAY_NAME");
                    String resolvedDispName = ProductBundle.getInstance().getString(locale, dispNameForField);
                    if (resolvedDispName.equals(displayName.trim())) {
                        displayName = dispNameForField;
                        isResolutionRequired = Boolean.TRUE;
                    }
                } else {

                    // On this branch a new CorrActionCondnFields row is built for the action from
                    // the index field's settings, and the view row below takes its FIELD_CONFIG_ID
                    // from it.
                    condnFieldsRow.set("ACTION_ID", actionInfoRow.get("ACTION_ID"));
                    condnFieldsRow.set("CONDN_FIELD_ID", fieldRow.get("FIELD_ID"));
                    condnFieldsRow.set("FIELD_INPUTTYPE", 0);
                    if (fieldRow.get("CUSTOM_COMPARISON_ALLOWED") != null && (Boolean) fieldRow.get("CUSTOM_COMPARISON_ALLOWED")) {
                        condnFieldsRow.set("TABLECOLUMN_ALLOWED", true);
                        condnFieldsRow.set("SHAREDACTION_ALLOWED", true);
                        condnFieldsRow.set("UNIQUEACTION_ALLOWED", true);
                    }
                    if (fieldRow.get("DATA_HANDLER_METHOD") != null) {
                        condnFieldsRow.set("DATA_HANDLER_METHOD", fieldRow.get("DATA_HANDLER_METHOD"));
                    }
                    if (fieldRow.get("IS_NUMERIC") != null) {
                        condnFieldsRow.set("IS_NUMERIC", fieldRow.get("IS_NUMERIC"));
                    }
                    condnFieldsRow.set("DISPLAY_NAME", fieldRow.get("FIELD_DISPLAY_NAME"));
                    dataObject.addRow(condnFieldsRow);
                    // fieldConfigID is a Long, so List.remove(Object) removes it by value, not by
                    // index; the new view row keeps the new condition-field ID instead.
                    fields.remove(fieldConfigID);
                    actionCriteria = actionCriteria.and(Column.getColumn("CorrActionCondnFields", "FIELD_CONFIG_ID"), condnFieldsRow.get("FIELD_CONFIG_ID"), QueryConstants.NOT_EQUAL);
                }

                if (row == null) {
                    row = new Row(tableName1);
                    row.set("RULE_ID", ruleID);
                    row.set("ACTION_CONFIG_ID", actionConfigID);
                    row.set("DISPLAY_NAME", displayName);
                    row.set("DISPLAY_TYPE", field.getInt("DISPLAY_TYPE"));
                    row.set("DISPLAY_ORDER", field.getInt("DISPLAY_ORDER"));
                    row.set("IS_RESOLVED", isResolutionRequired);
                    if (isNosqlField) {
                        row.set("FIELD_CONFIG_ID", condnFieldsRow.get("FIELD_CONFIG_ID"));
                    } else {
                        row.set("FIELD_CONFIG_ID", fieldConfigID);
                    }
                    if (isActivityRule) {
                        row.set("PROVIDER_ID", providerID);
                        row.set("VISIBILITY", true);
                    }
                    dataObject.addRow(row);
                    // Each new row's FIELD_CONFIG_ID is kept out of the deletion criteria.
                    subCrit = subCrit.and(new Criteria(Column.getColumn(tableName1, "FIELD_CONFIG_ID"), row.get("FIELD_CONFIG_ID"), QueryConstants.NOT_EQUAL));
                } else {
                    row.set("DISPLAY_NAME", displayName);
                    row.set("DISPLAY_TYPE", field.getInt("DISPLAY_TYPE"));
                    row.set("DISPLAY_ORDER", field.getInt("DISPLAY_ORDER"));
                    row.set("IS_RESOLVED", isResolutionRequired);
                    dataObject.updateRow(row);
                }
            }
            // Rows for this action whose FIELD_CONFIG_ID was neither listed nor newly added are
            // deleted from the DataObject.
            subCrit = subCrit.and(new Criteria(Column.getColumn(tableName1, "FIELD_CONFIG_ID"), fields.toArray(), QueryConstants.NOT_IN));
            dataObject.deleteRows(tableName1, subCrit);
        }
        return dataObject;
    }

    /**
     * Deletes custom-action CorrActionCondnFields rows used by exactly one row of tableName1 and
     * by no row of the other config table, looking only at this rule's rows, then saves. Example:
     * a field config used only by this rule's correlation view is removed; one also used by
     * another view row is kept.
     */
    public static void removeUnwantedActionsCondns(long ruleID, boolean isActivityRule) throws DataAccessException {
        String tableName1 = "CorrTableViewConfig";
        String tableName2 = "ActivityTableViewConfig";
        if (isActivityRule) {
            tableName1 = "ActivityTableViewConfig";
            tableName2 = "CorrTableViewConfig";
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName1));
        query.addJoin(new Join(tableName1, "CorrActionCondnFields", new String[]{"FIELD_CONFIG_ID"}, new String[]{"FIELD_CONFIG_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("CorrActionCondnFields", tableName2, new String[]{"FIELD_CONFIG_ID"}, new String[]{"FIELD_CONFIG_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("CorrActionCondnFields", "CorrActionInfo", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        Criteria criteria = new Criteria(Column.getColumn("CorrActionInfo", "IS_SYSTEMGENERATED"), false, QueryConstants.EQUAL);
        query.setCriteria(criteria);
        DataObject dataObject = PersistenceDBUtil.getPersistence().get(query);
        List checkedList = new ArrayList();
        Iterator iter = dataObject.getRows(tableName1, new Criteria(Column.getColumn(tableName1, "RULE_ID"), ruleID, QueryConstants.EQUAL));
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            Long fieldConfigID = (Long) row.get("FIELD_CONFIG_ID");
            Row tablerow = dataObject.getRow(tableName2, new Criteria(Column.getColumn(tableName2, "FIELD_CONFIG_ID"), fieldConfigID, QueryConstants.EQUAL));
            if(tablerow != null){
                continue;
            }
            Iterator tableIter = dataObject.getRows(tableName1, new Criteria(Column.getColumn(tableName1, "FIELD_CONFIG_ID"), fieldConfigID, QueryConstants.EQUAL));
            // The count includes the current row, so 1 means no other view row shares it; counting
            // stops at 2.
            int count = 0;
            while (tableIter.hasNext()) {
                tableIter.next();
                count++;
                if (count > 1) {
                    break;
                }
            }
            if (count == 1) {
                dataObject.deleteRows("CorrActionCondnFields", new Criteria(Column.getColumn("CorrActionCondnFields", "FIELD_CONFIG_ID"), fieldConfigID, QueryConstants.EQUAL));
            }

        }
        PersistenceDBUtil.getPersistence().update(dataObject);
    }

	/**
	 * Adds a NoSqlIndexFields row for each new custom field, marked custom-comparable and not
	 * system-generated, plus a NoSqlIndexCriteriaFields link for each of the eleven default
	 * operations: TYPE 2 for 101, TYPE 3 for 102 and 103, TYPE 1 otherwise. Everything goes in one
	 * add; failures are printed and nothing is returned.
	 */
	public static void addCustomPatternToNoSqlFields(Collection<Field> newFields) {
		try {
			DataObject dobj = PersistenceDBUtil.getPersistence().constructDataObject();
			DataObject nosqlCriteria = PersistenceDBUtil.getPersistence().get("NoSqlIndexCriteria", (Criteria) null);
			int[] defaultOperations = {0, 1, 2, 3, 51, 52, 53, 54, 101, 102, 103};
			for (Field field : newFields) {
				String displayName = field.getDisplayName();
				Row row = new Row("NoSqlIndexFields");
				row.set("FIELD_INDEX_NAME", field.getName());
				row.set("FIELD_DISPLAY_NAME", displayName);
				row.set("ACTUAL_DISPLAY_NAME", displayName);
				row.set("CUSTOM_COMPARISON_ALLOWED", true);
				row.set("IS_SYSTEMGENERATED", false);
				dobj.addRow(row);
				for (int i = 0; i < defaultOperations.length; i++) {
					int operation = defaultOperations[i];
					Row criteriaRow = new Row("NoSqlIndexCriteriaFields");
					criteriaRow.set("CRITERIA_ID", nosqlCriteria.getRow("NoSqlIndexCriteria", new Criteria(Column.getColumn("NoSqlIndexCriteria", "OPERATION"), operation, 0)).get("CRITERIA_ID"));
					criteriaRow.set("FIELD_ID", row.get("FIELD_ID"));
					if (operation == 101) {
						criteriaRow.set("TYPE", 2);
					}
					else if (operation == 102 || operation == 103) {
						criteriaRow.set("TYPE", 3);
					}
					else {
						criteriaRow.set("TYPE", 1);
					}
					dobj.addRow(criteriaRow);
				}
			}
			PersistenceDBUtil.getPersistence().add(dobj);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the custom NoSqlIndexFields rows for the given index names with their
	 * condition-field and view-config rows, or null when any of them appears in
	 * CorrActionConditions or CorrActionToFieldsMap.
	 */
	public static DataObject getNoSqlDataUsingCustomField(Object[] fieldName) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("NoSqlIndexFields"));
		selectQuery.addJoin(new Join("NoSqlIndexFields", "CorrActionToFieldsMap", new String[] { "FIELD_INDEX_NAME" }, new String[] { "FIELD_INDEX_NAME" }, 1));
		selectQuery.addJoin(new Join("NoSqlIndexFields", "CorrActionConditions", new String[] { "FIELD_ID" }, new String[] { "FIELD_ID" }, 1));
		selectQuery.addJoin(new Join("NoSqlIndexFields", "CorrActionCondnFields", new String[] { "FIELD_ID" }, new String[] { "CONDN_FIELD_ID" }, 1));
		selectQuery.addJoin(new Join("CorrActionCondnFields", "CorrTableViewConfig", new String[] { "FIELD_CONFIG_ID" }, new String[] { "FIELD_CONFIG_ID" }, 1));
		selectQuery.addJoin(new Join("CorrActionCondnFields", "ActivityTableViewConfig", new String[] { "FIELD_CONFIG_ID" }, new String[] { "FIELD_CONFIG_ID" }, 1));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		Criteria criteria = new Criteria(Column.getColumn("NoSqlIndexFields", "IS_SYSTEMGENERATED"), false, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_INDEX_NAME"), fieldName, 8));
		selectQuery.setCriteria(criteria);

		DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
		if (dataObject.containsTable("CorrActionConditions") || dataObject.containsTable("CorrActionToFieldsMap")) {
			return null;
		}
		else {
			return dataObject;
		}
	}

	/**
	 * Collects keys of all leaf nodes in nested alert-criteria JSON: a node with crit is a group
	 * whose children are visited, any other node adds its key, null if absent. Example:
	 * {crit:[{key:a},{crit:[{key:b}]}]} gives {a, b}.
	 */
	public static HashSet getKeysFromAlertCriteria(String actionCriteria) throws JSONException {
		JSONObject alertJson = new JSONObject(actionCriteria);
		HashSet hashSet = new HashSet();
		getKeysFromAlertCriteria(hashSet, alertJson);
		return hashSet;
	}

	private static void getKeysFromAlertCriteria(HashSet hashSet, JSONObject alertJson) throws JSONException {
		if (alertJson.has("crit")) {
			JSONArray jArr = alertJson.getJSONArray("crit");
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject jObj = jArr.getJSONObject(i);
				getKeysFromAlertCriteria(hashSet, jObj);
			}
			return;
		}
		hashSet.add(alertJson.optString("key", null));
	}

	/**
	 * Renames a custom field: loads affected custom actions, renames the NoSqlIndexFields row,
	 * renames view and condition-field rows whose condition field was named oldFieldName while
	 * clearing cached table structures and JRXML, then rewrites each action's alert criteria and
	 * reconfigures its rules. Action data must be read first because the lookup matches the old
	 * name.
	 */
	public static void checkAndChangeTheCorrelationFields(String oldFieldName, String newFieldName) {
		try {
			//Get All corr action detail in DataObject
			DataObject dataObject = getCustomActionDataUsingField(oldFieldName, true);
			Iterator iterator = dataObject.getRows("CorrActionInfo");

			//Change nosql field name
			UpdateQuery query = new UpdateQueryImpl("NoSqlIndexFields");
			query.setUpdateColumn("FIELD_INDEX_NAME", newFieldName);
			query.setUpdateColumn("FIELD_DISPLAY_NAME", newFieldName);
			query.setUpdateColumn("ACTUAL_DISPLAY_NAME", newFieldName);
			query.setCriteria(new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_INDEX_NAME"), oldFieldName, 0));
			PersistenceDBUtil.getPersistence().update(query);

			//Rename the display name in the table view configurations and condition fields
			SelectQuery selectQuery = new SelectQueryImpl(new Table("CorrTableViewConfig"));
			selectQuery.addJoin(new Join("CorrTableViewConfig", "ActivityTableViewConfig", new String[] { "FIELD_CONFIG_ID" }, new String[] { "FIELD_CONFIG_ID" }, 1));
			selectQuery.addJoin(new Join("CorrTableViewConfig", "CorrActionCondnFields", new String[] { "FIELD_CONFIG_ID" }, new String[] { "FIELD_CONFIG_ID" }, 1));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("CorrActionCondnFields", "DISPLAY_NAME"), oldFieldName, 0));
			DataObject tableViewDobj = PersistenceDBUtil.getPersistence().get(selectQuery);

			//Correlation table view
			Iterator iter = tableViewDobj.getRows("CorrTableViewConfig");
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				row.set("DISPLAY_NAME", newFieldName);
				tableViewDobj.updateRow(row);
				removeCacheFromTableAndJRXML((Long) row.get("RULE_ID"), false);
			}

			//Activity table view
			iter = tableViewDobj.getRows("ActivityTableViewConfig");
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				row.set("DISPLAY_NAME", newFieldName);
				tableViewDobj.updateRow(row);
				removeCacheFromTableAndJRXML((Long) row.get("PROVIDER_ID"), true);
			}

			//Condition fields
			iter = tableViewDobj.getRows("CorrActionCondnFields");
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				row.set("DISPLAY_NAME", newFieldName);
				tableViewDobj.updateRow(row);
			}
			PersistenceDBUtil.getPersistence().update(tableViewDobj);

			// Actions are processed after the view rows are saved; an exception in one skips the
			// rest through the outer catch.
			while (iterator.hasNext()) {
				Row actionInfoRow = (Row) iterator.next();
				Row expressionRow = dataObject.getRow("LAExpression", actionInfoRow);
				changeFieldAndReloadTheRule(dataObject, actionInfoRow, expressionRow, oldFieldName, newFieldName);
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads custom actions that map the field in CorrActionToFieldsMap or have a condition on it,
	 * with profile and expression chain and owning rules; isActivityNeeded adds the provider joins
	 * under the aliases changeFieldAndReloadTheRule reads.
	 */
	private static DataObject getCustomActionDataUsingField(String fieldName, boolean isActivityNeeded) throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("CorrActionInfo"));
		selectQuery.addJoin(new Join(new Table("CorrActionInfo"), new Table("CorrActionProfileMapping"), new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, 1));
		selectQuery.addJoin(new Join(new Table("CorrActionInfo"), new Table("CorrConfiguredActions"), new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, 1));
		selectQuery.addJoin(new Join(new Table("CorrConfiguredActions"), new Table("CorrActionGroups"), new String[] { "CONFIG_ID" }, new String[] { "ACTION_CONFIG_ID" }, 1));
		selectQuery.addJoin(new Join(new Table("CorrActionGroups"), new Table("CorrActionConditions"), new String[] { "GROUP_ID" }, new String[] { "GROUP_ID" }, 1));
		selectQuery.addJoin(new Join(new Table("CorrActionConditions"), new Table("NoSqlIndexFields"), new String[] { "FIELD_ID" }, new String[] { "FIELD_ID" }, 1));
		selectQuery.addJoin(new Join(new Table("CorrActionInfo"), new Table("CorrActionToFieldsMap"), new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, 1));
		selectQuery.addJoin(new Join(new Table("CorrActionProfileMapping"), new Table("NotificationType"), new String[] { "NOTIFID" }, new String[] { "NOTIFID" }, 1));
		selectQuery.addJoin(new Join(new Table("NotificationType"), new Table("LACriteria"), new String[] { "NOTIFID" }, new String[] { "CRIT_ID" }, 1));
		selectQuery.addJoin(new Join(new Table("LACriteria"), new Table("LACriteria2Expressions"), new String[] { "CRIT_ID" }, new String[] { "CRIT_ID" }, 1));
		selectQuery.addJoin(new Join(new Table("LACriteria2Expressions"), new Table("LAExpression"), new String[] { "EXP_ID" }, new String[] { "EXP_ID" }, 1));

		selectQuery.addJoin(new Join(new Table("CorrConfiguredActions"), new Table("CorrRuleInfo"), new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, 1));
		if (isActivityNeeded) {
			selectQuery.addJoin(new Join(new Table("CorrRuleInfo"), new Table("ActivityInitiatorInfo"), new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, 1));
			selectQuery.addJoin(new Join(new Table("CorrRuleInfo"), new Table("ActivityTerminatorInfo"), new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, 1));
			selectQuery.addJoin(new Join(new Table("ActivityInitiatorInfo"), new Table("ActivityRuleProviders", "ACTIVITY_INITIATOR_PROVIDER"), new String[] { "PROVIDER_ID" }, new String[] { "PROVIDER_ID" }, 1));
			selectQuery.addJoin(new Join(new Table("ActivityTerminatorInfo"), new Table("ActivityRuleProviders", "ACTIVITY_TERMINATOR_PROVIDER"), new String[] { "PROVIDER_ID" }, new String[] { "PROVIDER_ID" }, 1));
		}
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		Criteria criteria = new Criteria(new Column("CorrActionToFieldsMap", "FIELD_INDEX_NAME"), fieldName, 0);
		criteria = criteria.or(new Criteria(new Column("NoSqlIndexFields", "FIELD_INDEX_NAME"), fieldName, 0));
		selectQuery.setCriteria(criteria);
		return PersistenceDBUtil.getPersistence().get(selectQuery);
	}

	/**
	 * Rewrites the field key in the action's LAExpression, updates its CorrActionToFieldsMap row
	 * and saves, then reconfigures each rule using the action and rebuilds the alert profile.
	 * Plain rules get CorrelationRuleHandler.postRuleModificationCall with their current status;
	 * rules with a provider go through ActivityConfigHandler with provider and config IDs.
	 */
	private static void changeFieldAndReloadTheRule(DataObject dataObject, Row actionInfoRow, Row expressionRow, String oldFieldName, String newFieldName) throws Exception {
		Long actionID = (Long) actionInfoRow.get("ACTION_ID");

		//1.Change the alert table
		boolean isNeedAlertRefresh = false;
		if (expressionRow != null) {
			String actionCriteria = (String) expressionRow.get("VALUE");
			String newActionCriteria = replaceKeysFromAlertCriteria(actionCriteria, oldFieldName, newFieldName);
			expressionRow.set("VALUE", newActionCriteria);
			dataObject.updateRow(expressionRow);
			isNeedAlertRefresh = true;
		}

		//2.Change map table
		if (dataObject.containsTable("CorrActionToFieldsMap")) {
			Row actionToFieldRow = dataObject.getRow("CorrActionToFieldsMap", actionInfoRow);
			actionToFieldRow.set("FIELD_INDEX_NAME", newFieldName);
			dataObject.updateRow(actionToFieldRow);
		}

		//3.Update the table
		dataObject = PersistenceDBUtil.getPersistence().update(dataObject);

		//4.Reconfigure the rule
		Iterator itr = dataObject.getRows("CorrConfiguredActions", new Criteria(Column.getColumn("CorrActionInfo", "ACTION_ID"), actionID, 0));
		Set processedRules = new HashSet();
		while (itr.hasNext()) {
			Row row = (Row) itr.next();
			// The provider is looked for as initiator first, then terminator; a rule with neither
			// is handled as a plain correlation rule.
			Criteria providerCriteria = new Criteria(new Column("ActivityInitiatorInfo", "RULE_ID"), row.get("RULE_ID"), 0);
			Row providerRow = dataObject.getRow("ACTIVITY_INITIATOR_PROVIDER", providerCriteria);
			Criteria ruleInfoCriteria = new Criteria(new Column("CorrRuleInfo", "RULE_ID"), row.get("RULE_ID"), 0);
			Row ruleInfoRow = dataObject.getRow("CorrRuleInfo", ruleInfoCriteria);
			if (providerRow == null) {
				providerCriteria = new Criteria(new Column("ActivityTerminatorInfo", "RULE_ID"), row.get("RULE_ID"), 0);
				providerRow = dataObject.getRow("ACTIVITY_TERMINATOR_PROVIDER", providerCriteria);
			}
			if (providerRow == null) {
				CorrelationRuleHandler.postRuleModificationCall((Long) row.get("RULE_ID"), new Long[] { actionID }, CorrelationStatus.getStatus((Long) ruleInfoRow.get("STATUS")));
				continue;
			}
			if (!processedRules.contains(providerRow.get("RULE_ID"))) {
				ActivityConfigHandler.handleActionChangesRuleReconfiguration((Long) providerRow.get("PROVIDER_ID"), (Long) row.get("CONFIG_ID"));
				processedRules.add(providerRow.get("PROVIDER_ID"));
			}
		}

		//5.Reload the alert profile
		if (isNeedAlertRefresh) {
			// The expression row read back is the first LAExpression row; its VALUE is converted
			// by AlertCriteriaAdapterUtil before NotificationManager reloads the profile with the
			// action's NotificationType row.
			Row expRow = dataObject.getRow("LAExpression");
			String modifiedCriteria = AlertCriteriaAdapterUtil.convertToAlertCriteria((String) expRow.get("VALUE"));
			expRow.set("VALUE", modifiedCriteria);
			dataObject.updateRow(expRow);
			NotificationManager.getInstance().addCustomActionProfile(dataObject, dataObject.getRow("NotificationType", actionInfoRow));
		}
	}

	/**
	 * Replaces every key equal to oldValue at any depth and returns the re-serialised JSON.
	 * Example: {crit:[{key:"A"}]} with A → B gives {crit:[{key:"B"}]}.
	 */
	public static String replaceKeysFromAlertCriteria(String actionCriteria, String oldValue, String newValue) throws JSONException {
		JSONObject alertJson = new JSONObject(actionCriteria);
		replaceKeysFromAlertCriteria(alertJson, oldValue, newValue);
		return alertJson.toString();
	}

	private static void replaceKeysFromAlertCriteria(JSONObject alertJson, String oldValue, String newValue) throws JSONException {
		if (alertJson.has("crit")) {
			JSONArray jArr = alertJson.getJSONArray("crit");
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject jObj = jArr.getJSONObject(i);
				replaceKeysFromAlertCriteria(jObj, oldValue, newValue);
			}
		}
		// A group node is checked for its own key as well, after its children.
		if (alertJson.has("key") && alertJson.optString("key", null).equals(oldValue)) {
			alertJson.put("key", newValue);
		}
	}

	/**
	 * For each view row in the DataObject, drops cached structures keyed by RULE_ID for
	 * correlation views and PROVIDER_ID for activity views; failures are logged at FINER and
	 * printed.
	 */
	public static void removeTableViewCache(DataObject dataObject) {
		try {
			if (dataObject.containsTable("CorrTableViewConfig")) {
				Iterator iterator = dataObject.getRows("CorrTableViewConfig");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					removeCacheFromTableAndJRXML((Long) row.get("RULE_ID"), false);
				}
			}
			if (dataObject.containsTable("ActivityTableViewConfig")) {
				Iterator iterator = dataObject.getRows("ActivityTableViewConfig");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					removeCacheFromTableAndJRXML((Long) row.get("PROVIDER_ID"), true);
				}
			}
		}
		catch (Exception exp) {
			LOGGER.log(Level.FINER, "Problem in clear the table cache");
			exp.printStackTrace();
		}
	}

	/**
	 * Builds the table's unique ID from a fixed prefix and the ID, e.g. rule 42 gives
	 * Table:201_Rule:42 and activity provider 42 Table:204_Rule:42, and drops it from the
	 * table-structure and JRXML caches.
	 */
	private static void removeCacheFromTableAndJRXML(Long ruleID, boolean isActivity) throws BaseStatusCode {
		String tableUniqueID = "Table:201_Rule:";
		if (isActivity) {
			tableUniqueID = "Table:204_Rule:";
		}
		tableUniqueID = tableUniqueID + ruleID;
		ClientTableStructureHandler.removeTableStructureFromCache(tableUniqueID);
		MultiColumnJRXMLGenerator.removeJRXMLCache(tableUniqueID);
	}

	/**
	 * Walks the criteria tree and tries Pattern.compile on the value of nodes with condi 13 or 14.
	 * The first bad pattern sets key to the node's title and isValid false; later ones append ",
	 * title" unless the title is a substring of the stored text. A null value also counts as bad.
	 * Nothing is thrown.
	 */
	public static void isValidPatternToCompile(JSONObject actionCriteria, JSONObject patternField) throws JSONException {
		if (actionCriteria.has("crit")) {
			JSONArray jArr = actionCriteria.getJSONArray("crit");
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject jObj = jArr.getJSONObject(i);
				isValidPatternToCompile(jObj, patternField);
			}
		}
		if (actionCriteria.has("condi") && (actionCriteria.getInt("condi") == 13 || actionCriteria.getInt("condi") == 14)) {
			String patternString = actionCriteria.optString("value", null);
			try {
				Pattern.compile(patternString);
			}
			catch (Exception e) {
				if (patternField.length() == 0) {
					patternField.put("key", actionCriteria.optString("title", null));
					patternField.put("isValid", false);
				}
				else {
					String fields = patternField.optString("key", null);
					if (!fields.contains(actionCriteria.optString("title", null))) {
						patternField.put("key", fields + ", " + actionCriteria.optString("title", null));
					}
				}
				LOGGER.log(Level.INFO, "Invalid pattern " + patternString + " found");
			}
		}
	}

	/**
	 * Copies each hit's source map into a new HashMap, one per hit in hit order; a null response
	 * gives an empty list.
	 */
	public static List<Map<String, Object>> getListFromSearchResponse(SearchResponse response) {
		List<Map<String, Object>> searchList = new ArrayList<>();
		if (response != null) {
			Iterator hitIteratoritsIterator = response.getHits().iterator();
			while (hitIteratoritsIterator.hasNext()) {
				SearchHit searchHit = (SearchHit) hitIteratoritsIterator.next();
				Map<String, Object> doc = searchHit.getSource();
				Map<String, Object> resultDoc = new HashMap<>();
				Iterator entryIterator = doc.entrySet().iterator();
				while (entryIterator.hasNext()) {
					Map.Entry<String, Object> entry = (Map.Entry<String, Object>) entryIterator.next();
					String key = entry.getKey();
					Object val = entry.getValue();
					resultDoc.put(key, val);
				}
				searchList.add(resultDoc);
			}
		}
		return searchList;
	}

	/**
	 * Lists corr_ indices and keeps those LogSearchUtils places in the window, after converting
	 * millisecond bounds to seconds.
	 */
	public static String[] getCorrIndicesInTimeRange(Client client, TimePack timePack) {
		HashSet<String> corrIndicesSet = ElasticUtils.getIndicesSet(client, "corr_");
		HashSet<String> corrIndicesInTimeRange = LogSearchUtils.getIndicesInRange(corrIndicesSet, timePack.getStartTimeInLong() / 1000L, timePack.getEndTimeInLong() / 1000L);
		return corrIndicesInTimeRange.toArray(new String[corrIndicesInTimeRange.size()]);
	}

	/**
	 * Same as the TimePack form with explicit bounds; a null bound fails on unboxing.
	 */
	public static String[] getCorrIndicesInTimeRange(Client client, Long startTime, Long endTime) {
		HashSet<String> corrIndicesSet = ElasticUtils.getIndicesSet(client, "corr_");
		HashSet<String> corrIndicesInTimeRange = LogSearchUtils.getIndicesInRange(corrIndicesSet, startTime / 1000L, endTime / 1000L);
		return corrIndicesInTimeRange.toArray(new String[corrIndicesInTimeRange.size()]);
	}

	/**
	 * Deletes by query, across all corr_ indices, documents with this RULE_ID and DOC_TYPE
	 * CorrRuleSuccessHistory; the response is not inspected and failures are only logged at INFO.
	 */
	public static void removeCorrelationSuccessHistories(Long ruleID) {
		try {
			Client client = Node.getClient();
			DeleteByQueryRequestBuilder deleteByQueryRequestBuilder = new DeleteByQueryRequestBuilder(client, DeleteByQueryAction.INSTANCE);
			HashSet<String> corrIndicesSet = ElasticUtils.getIndicesSet(client, "corr_");
			deleteByQueryRequestBuilder.source(corrIndicesSet.toArray(new String[corrIndicesSet.size()])).filter(new BoolQueryBuilder().must(QueryBuilders.matchQuery("RULE_ID", ruleID)).must(QueryBuilders.matchQuery("DOC_TYPE", "CorrRuleSuccessHistory")));
			BulkByScrollResponse response = deleteByQueryRequestBuilder.get();
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "Error occurred during removal of activity success histories from ES");
		}
	}

    /**
     * All NoSqlIndexFields rows, used as the lookup table for custom-field checks.
     */
    public static DataObject getNoSqlIndexFieldsDobj() throws DataAccessException {
    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("NoSqlIndexFields"));
        selectQuery.addSelectColumn(Column.getColumn("NoSqlIndexFields", "*"));
        return PersistenceDBUtil.getPersistence().get(selectQuery);
    }

    /**
     * Reports isDefault true and stops at the first system-generated rule. Otherwise collects the
     * rules' notification IDs and returns hasCustomFields and an exportUrl whose selIds lists
     * them, e.g. 11 and 12 give selIds=11,12. Every listed ruleID must exist in CorrRuleInfo.
     */
    public static JSONObject validateCorrRules(JSONArray ruleIDs) throws Exception {
		JSONObject resultObject = new JSONObject();
		boolean isDefaultRule = false;
		int totalIds = ruleIDs.length();
		StringBuilder notifIDs = new StringBuilder();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
		selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "*"));
        DataObject dobj = PersistenceDBUtil.getPersistence().get(selectQuery);
		for (int index = 0; index < totalIds; index++) {
			Row corrRuleRow = dobj.getRow("CorrRuleInfo", new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleIDs.getLong(index), 0));
			if ((boolean) corrRuleRow.get("IS_SYSTEMGENERATED")) {
				isDefaultRule = true;
				break;
			}
			CorrNFProfile profile = null;
			profile = CorrNFProfileHandler.getNotificationProfile(ruleIDs.getLong(index));
			if(profile != null) {
				notifIDs.append(profile.getNfID()).append(",");
			}
		}
		resultObject.put("isDefault", isDefaultRule);
		if(!isDefaultRule) {
			resultObject.put("hasCustomFields", checkCorrRuleHasCustomFields(JSONUtil.toLongArray(ruleIDs)));
			// deleteCharAt removes the trailing comma left by the append loop.
			resultObject.put("exportUrl", "/event/servlet/ExportDownload?selIds="+notifIDs.deleteCharAt(notifIDs.length()-1).toString()+"&exportData=CorrelationRule");
		}
		return resultObject;
	}

    /**
     * True when any of three checks finds a non-system field: a condition on a custom index field;
     * a key in a custom action's alert criteria naming a custom field; or a table-view column
     * whose condition field is custom. Each check returns on its first hit.
     */
    public static boolean checkCorrRuleHasCustomFields(Long[] ruleIDs) throws Exception{
        Criteria ruleCriteria = new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleIDs, 8);
        
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.addJoin(new Join("CorrRuleInfo","CorrConfiguredActions",new String[]{"RULE_ID"},new String[]{"RULE_ID"},1));
		selectQuery.addJoin(new Join("CorrConfiguredActions","CorrActionInfo",new String[]{"ACTION_ID"},new String[]{"ACTION_ID"},1));
		selectQuery.addJoin(new Join("CorrConfiguredActions","CorrActionGroups",new String[]{"CONFIG_ID"},new String[]{"ACTION_CONFIG_ID"},1));
		selectQuery.addJoin(new Join("CorrActionGroups","CorrActionConditions",new String[]{"GROUP_ID"},new String[]{"GROUP_ID"},1));
		selectQuery.addJoin(new Join("CorrActionConditions","NoSqlIndexFields",new String[]{"FIELD_ID"},new String[]{"FIELD_ID"},1));
		selectQuery.addJoin(new Join("CorrRuleInfo","CorrTableViewConfig",new String[]{"RULE_ID"},new String[]{"RULE_ID"},1));
		selectQuery.addJoin(new Join("CorrTableViewConfig","CorrActionCondnFields",new String[]{"FIELD_CONFIG_ID"},new String[]{"FIELD_CONFIG_ID"},1));
		selectQuery.setCriteria(ruleCriteria);
        DataObject dobj = PersistenceDBUtil.getPersistence().get(selectQuery);
        
        Iterator fieldItr = dobj.getRows("NoSqlIndexFields", new Criteria(Column.getColumn("NoSqlIndexFields", "IS_SYSTEMGENERATED"), false, 0));
        if(fieldItr.hasNext()){
        	return true;
        }
        
        DataObject fieldsDobj = getNoSqlIndexFieldsDobj();
        Iterator actionItr = dobj.getRows("CorrActionInfo", new Criteria(Column.getColumn("CorrActionInfo", "IS_SYSTEMGENERATED"), false, 0));
        while(actionItr.hasNext()){
            Row customActionRow = (Row) actionItr.next();
            JSONObject customActionData = getCustomActionInfo((Long) customActionRow.get("ACTION_ID"));
            // getCustomActionInfo stores ACTION_CRITERIA as a JSONObject; optString gives back its
            // JSON text for key extraction.
            HashSet keys = getKeysFromAlertCriteria(customActionData.optString("ACTION_CRITERIA", null));
            Iterator actionFieldIter = keys.iterator();
            while (actionFieldIter.hasNext()){
                String fieldKey = (String) actionFieldIter.next();
                Criteria fieldCriteria = new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_INDEX_NAME"), fieldKey, 0);
                Row fieldRow = fieldsDobj.getRow("NoSqlIndexFields", fieldCriteria);
                if(fieldRow != null && !(Boolean) fieldRow.get("IS_SYSTEMGENERATED")){
                    return true;
                }
            }
        }
        Iterator condFieldItr = dobj.getRows("CorrActionCondnFields");
        while(condFieldItr.hasNext()){
            Row condFieldRow = (Row) condFieldItr.next();
            Criteria fieldCri = new Criteria(Column.getColumn("NoSqlIndexFields","FIELD_ID"), (Long) condFieldRow.get("CONDN_FIELD_ID"), 0);
            Row fieldRow = fieldsDobj.getRow("NoSqlIndexFields", fieldCri);
            if(!(Boolean)fieldRow.get("IS_SYSTEMGENERATED")){
            	return true;
            }
        }
        return false;
    }

    /**
     * Tells whether a NotificationType row has colName equal to value with a TYPE filtered against
     * -1001, -1002 and -1003, the values of the three type constants above. Any exception also
     * yields true.
     */
    public static boolean checkIsAlertProfile(String colName, String value){
    	try {
    		long[] typesToExclude = {-1001L, -1002L, -1003L};
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("NotificationType"));
			selectQuery.addSelectColumn(Column.getColumn("NotificationType", "*"));
			Criteria cri = new Criteria(Column.getColumn("NotificationType", colName), value, 0); 
			cri = cri.and(new Criteria(Column.getColumn("NotificationType", "TYPE"),typesToExclude,9));
			selectQuery.setCriteria(cri);
			DataObject dobj = PersistenceDBUtil.getPersistence().get(selectQuery);
			if(dobj.isEmpty()) {
				return false;
			}
			return true;
		} catch (Exception ee) {
			return true;
		}
    }

    /**
     * Passes category, report name and operation as the key of METrackerUtil's updateCount on the
     * COUNT column of METrackerCorrelationExportScheduleReports.
     */
    public static void updateCorrelationExportScheduleMETrackerCount(String category, String report, String operation) {
        HashMap<String, String> data = new HashMap<>();
        data.put("REPORT_CATEGORY", category);
        data.put("REPORT_NAME", report);
        data.put("OPERATION_TYPE", operation);
        METrackerUtil.getInstance().updateCount(data, "METrackerCorrelationExportScheduleReports", "COUNT");
    }

	/**
	 * Produces "<localized rule-name label>: <exportName>" and a newline, using the default
	 * locale.
	 */
	public static String getCorrelationMailBody(String exportName) {
		ProductBundle instance = ProductBundle.getInstance();
		StringBuilder mailBody = new StringBuilder(instance.getString("ela.exportmail.body.rule_name"));
		mailBody.append(": ").append(exportName).append("\n");
		return mailBody.toString();
	}

    /**
     * Checks the VIEW_CORRELATION_REPORTS action; any exception is logged and treated as no
     * access.
     */
    public static boolean hasCorrReportViewAccess(UserAccessResource accessResource) {
		try {
			return accessResource.isValidAction("VIEW_CORRELATION_REPORTS");
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Unable to check corr report access for user {0}", accessResource.getUserID());
			return false;
		}
    }

    /**
     * A user whose access resource cannot be built is treated as lacking access.
     */
    public static boolean hasCorrReportViewAccess(Long userId) {
		try {
			return hasCorrReportViewAccess(UserAccessResource.getUserAccessResource(userId));
		} catch (BaseStatusCode baseStatusCode) {
			LOGGER.log(Level.WARNING, "Unable to check corr report access for user {0}", userId);
			return false;
		}
    }

    /**
     * Returns FIELD_INDEX_NAMEs of index fields reached through rules' configured actions'
     * condition fields, narrowed by the caller's criteria, none when null. Read failures are
     * logged and give an empty list.
     */
    public static List<String> getFieldListForRule (Criteria criteria) {
    	List<String> fieldList = new ArrayList<String>();
    	try {
    		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
    		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
    		selectQuery.addJoin(new Join("CorrRuleInfo", "CorrConfiguredActions", new String[] {"RULE_ID"}, new String[] {"RULE_ID"}, 2));
    		selectQuery.addJoin(new Join("CorrConfiguredActions", "CorrActionCondnFields", new String[] {"ACTION_ID"}, new String[] {"ACTION_ID"}, 2));
    		selectQuery.addJoin(new Join("CorrActionCondnFields", "NoSqlIndexFields", new String[] {"CONDN_FIELD_ID"}, new String[] {"FIELD_ID"}, 2));
    		if(criteria != null) {
    			selectQuery.setCriteria(criteria);
    		}
    		DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
    		if(!dataObject.isEmpty()) {
    			Iterator it = dataObject.getRows("NoSqlIndexFields");
    			while(it.hasNext()) {
    				Row row = (Row) it.next();
    				fieldList.add(row.get("FIELD_INDEX_NAME").toString());
    			}
    		}
    	} catch (DataAccessException e) {
    		LOGGER.log(Level.INFO, "Unable to get field list. "+e.getMessage());
    	}
    	return fieldList;
    }

	/**
	 * Administrators pass without the ownership query.
	 */
	public static boolean isAdminOrOwner(Long userId, Long ruleId) {
		return TechnicianUtil.isAdministrator(userId) || isOwner(userId, ruleId);
	}

	/**
	 * True when a CorrRuleInfo row has this RULE_ID with AUTHOR equal to userId; read failures are
	 * logged and count as not owner.
	 */
	public static boolean isOwner(Long userId, Long ruleId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("CorrRuleInfo", "AUTHOR"), userId, 0)
					.and(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleId, 0));
			DataObject dataObject = PersistenceDBUtil.getPersistence().get("CorrRuleInfo", criteria);
			return !dataObject.isEmpty();
		} catch (DataAccessException baseStatusCode) {
			LOGGER.log(Level.WARNING, "Unable to check ownership of {0} for ruleId {1}", new Object[]{userId, ruleId});
			return false;
		}
	}

	/**
	 * RULE_IDs of rules with an action whose condition fields include fieldName; read failures are
	 * logged and return what was gathered.
	 */
	public static List<Long> getRuleListForField (String fieldName) {
		List<Long> correlationRuleList = new ArrayList<Long>();
    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		selectQuery.addJoin(new Join("CorrRuleInfo", "CorrConfiguredActions", new String[] {"RULE_ID"}, new String[] {"RULE_ID"}, 2));
		selectQuery.addJoin(new Join("CorrConfiguredActions", "CorrActionCondnFields", new String[] {"ACTION_ID"}, new String[] {"ACTION_ID"}, 2));
		selectQuery.addJoin(new Join("CorrActionCondnFields", "NoSqlIndexFields", new String[] {"CONDN_FIELD_ID"}, new String[] {"FIELD_ID"}, 2));
		selectQuery.setCriteria(new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_INDEX_NAME"), fieldName, 0));
		try {
			DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty()) {
				Iterator it = dataObject.getRows("CorrRuleInfo");
				while(it.hasNext()) {
					Row row = (Row) it.next();
					correlationRuleList.add(Long.parseLong(row.get("RULE_ID").toString()));
				}

			}
		}catch(DataAccessException dae) {
			LOGGER.log(Level.INFO, "Error occurred while getting rule list for field");
			dae.printStackTrace();
		}
    	return correlationRuleList;
    }

	/**
	 * Builds one "all fields" group of {id, title} options from FieldRepository's indexed fields,
	 * skipping LDIST_ fields, MESSAGE and RAWLOG for summary reports, and TIME, HOSTID and
	 * DEVICENAME otherwise. Titles use a custom field's display name when one exists, else the
	 * field name as a resource key.
	 */
	public static JSONObject getAllFields(JSONObject reqJsonObject, ResponseBuilder responseBuilder, Boolean forSummaryReport) throws Exception {
		ProductBundle i18n = ProductBundle.getInstance();
		FieldRepository fr = FieldRepository.get_instance();
		JSONArray groups = new JSONArray(), options = null;
		JSONObject eachgroup = null;
		eachgroup = new JSONObject();
		eachgroup.put("value", i18n.getString("reports.addreport.allfields"));
		eachgroup.put("title", i18n.getString("reports.addreport.allfields"));
		options = new JSONArray();
		List <String> allFields = new ArrayList<String>();
		JSONObject eachoption = null;
		List<?> fieldsList = fr.getAllIndexedFields();
		Map<String,String> nameToDisplayNameMap = LogtypeFieldUtil.getCustomFieldNameToDisplayNameMap();
		for(int j = 0; j < fieldsList.size(); j++) {
			String field = (String) fieldsList.get(j);
			if((forSummaryReport && (field.equals("MESSAGE") || field.equals("RAWLOG"))) || (!forSummaryReport && (field.equals("TIME") || field.equals("HOSTID") || field.equals("DEVICENAME"))) || field.startsWith("LDIST_")) {
				continue;
			}
			// Duplicates are dropped in order of first appearance; the list check scans all names
			// kept so far.
			if(allFields.contains(field)) {
				continue;
			} else {
				allFields.add(field);
			}
			eachoption = new JSONObject();
			eachoption.put("id", field);
			eachoption.put("title", nameToDisplayNameMap.getOrDefault(field, i18n.getString(field)));
			options.put(eachoption);
		}
		eachgroup.put("options", options);
		groups.put(eachgroup);
		JSONObject criteriaFields = new JSONObject();
		criteriaFields.put("groups", groups);
		return criteriaFields;
	}

	/**
	 * Turns each history entry into an event {time, title, message, alertId = its index,
	 * alertData.ALERT_DETAILS} pairing localized NAME keys with VALUEs from COMPLETE_DATA.
	 * START_TIME and END_TIME come from the first and last entries as given, so historyDetails
	 * must be non-empty and every entry needs a COMPLETE_DATA array.
	 */
	public static JSONObject getThresholdView(JSONArray historyDetails, JSONObject alertDetails) {
		JSONObject correlationData = new JSONObject();
		JSONArray events = new JSONArray();
		ProductBundle productBundle = ProductBundle.getInstance();
		for(int i =0;i < historyDetails.length();i++)
		{
			JSONObject processedData = new JSONObject();
			processedData.put("time", historyDetails.getJSONObject(i).optString("TIME"));
			processedData.put("title", historyDetails.getJSONObject(i).optString("ACTION_NAME"));
			processedData.put("message", historyDetails.getJSONObject(i).optString("DISPLAY_TEXT"));
			processedData.put("alertId", i);
			JSONArray completeData = historyDetails.getJSONObject(i).optJSONArray("COMPLETE_DATA");
			JSONArray alertData = new JSONArray();
			for(int j=0;j < completeData.length();j++)
			{
				alertData.put(new JSONObject().put("key", productBundle.getString(completeData.getJSONObject(j).optString("NAME"))).put("value",completeData.getJSONObject(j).optString("VALUE")));
			}
			processedData.put("alertData", new JSONObject().put("ALERT_DETAILS", alertData ));
			events.put(processedData);
		}
		correlationData.put("START_TIME", events.getJSONObject(0).getString("time"));
		correlationData.put("END_TIME", events.getJSONObject(events.length()-1).getString("time"));
		correlationData.put("ALERT_SEVERITY", alertDetails.optString("ALERT_SEVERITY"));
		correlationData.put("ALERT_SEVERITY_ICON", alertDetails.optString("ALERT_SEVERITY_ICON"));
		correlationData.put("ALERT_STATUS", alertDetails.optString("ALERT_STATUS"));
		correlationData.put("THRESHOLD_DATA", events);
		return correlationData;
	}

	/**
	 * Looks up the activity provider by DISPLAY_NAME and, for the first match, puts PROVIDER_ID
	 * into the request and builds CUSTOM_STRUCTURE with REQUEST_PARAMS and UNIQUE_ID, e.g.
	 * provider 7 gives Table:204_Rule:7_FIELD_1. With no match CUSTOM_STRUCTURE is an empty
	 * object.
	 */
	public static void getcustomStructure(String displayname, JSONObject request) {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ActivityRuleProviders"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("ActivityRuleProviders", "DISPLAY_NAME"), displayname, 0));
	 	selectQuery.addSelectColumn(Column.getColumn(null, "*"));
	 	DataObject tableDoj;
	 	JSONObject custom_structure=new JSONObject();
	 	try {
	 		tableDoj = PersistenceDBUtil.getPersistence().get(selectQuery);
	 		if (!tableDoj.isEmpty()) {
			 	Iterator itr=tableDoj.getRows("ActivityRuleProviders");
		 		if(itr.hasNext())
		 		{
			        Row row = (Row) itr.next();
			        request.put("PROVIDER_ID",row.get("PROVIDER_ID"));
			        custom_structure.put("REQUEST_PARAMS",new JSONObject().put("PROVIDER_ID",row.get("PROVIDER_ID")));
			        custom_structure.put("UNIQUE_ID","Table"+":"+"204_Rule:"+row.get("PROVIDER_ID")+"_"+"FIELD_1");
		 		}
	 			}
	 		request.put("CUSTOM_STRUCTURE",custom_structure);
	 		
	 	}catch(DataAccessException e ){
	 		LOGGER.log(Level.INFO, "Error occurred while getting provider id for tableuniqueidentifier");
	 	}	 	
	}

	/**
	 * Returns IDs of enabled rules with a condition whose OPERATION is matched against the given
	 * list, or null, not an empty array, when none match.
	 */
	public static JSONArray getCorrelationRulesContainsOperation(Object[] operations) throws DataAccessException {
		JSONArray correlationRules = null;
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
		selectQuery.addJoin(new Join("CorrRuleInfo", "CorrConfiguredActions", new String[] {"RULE_ID"}, new String[] {"RULE_ID"}, 2));
		selectQuery.addJoin(new Join("CorrConfiguredActions", "CorrActionGroups", new String[] {"CONFIG_ID"}, new String[] {"ACTION_CONFIG_ID"}, 2));
		selectQuery.addJoin(new Join("CorrActionGroups", "CorrActionConditions", new String[] {"GROUP_ID"}, new String[] {"GROUP_ID"}, 2));
		selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID"));

		Criteria criteria = new Criteria(Column.getColumn("CorrActionConditions", "OPERATION"), operations, 8);
		criteria = criteria.and(new Criteria(Column.getColumn("CorrRuleInfo", "STATUS"), CorrelationStatus.ENABLE.getValue(), 0));
		selectQuery.setCriteria(criteria);

		DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
		if(!dataObject.isEmpty()) {
			correlationRules = new JSONArray();
			Iterator ruleInfos = dataObject.getRows("CorrRuleInfo");
			while(ruleInfos.hasNext()) {
				Row ruleInfo = (Row) ruleInfos.next();
				correlationRules.put(ruleInfo.get("RULE_ID"));
			}
		}
		return correlationRules;
	}
}
