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

public class CorrelationUtil
{
	public static final long				DEFAULT_CORR_TYPE				= -1001;

	public static final long				DEFAULT_CORR_RULE_NOTIF_TYPE	= -1002;

	public static final long				ACTIVITY_CORR_RULE_NOTIF_TYPE	= -1003;

	public static final String				CORR_ACCESS_STATUS				= "CORR_ACCESS";

	@SuppressWarnings("unused")
	private static final Logger				LOGGER							= Logger
																			.getLogger(CorrelationUtil.class.getName());

	public static final String				ME_APP_OPM_SYSCONFIG			= "MEApp_OPM";

	public static final String				ME_APP_PMP_SYSCONFIG			= "MEApp_PMP";

	public static final String				ME_APP_OPM						= "OPM";

	public static final String				ME_APP_PMP						= "PMP";

	public static final int					IN_RANGE						= 6;

	public static final int					NOT_IN_RANGE					= 55;

	public static final String				CORRELATION_HISTORY_CLIENT_TABLE = "CORRELATION_HISTORY";

	public static final String				IP_RESOLVE_CORR_RULES			= "ip_resolve_needed_corr_rules";

	/**
	 * Bucket limit for the RULE_ID terms aggregation, which caps the success-rule count.
	 */
	public static final int					CORR_RULE_MAX_RANGE				= 2000;

	/**
	 * Returns enabled categories as {ID, NAME}. System-generated names are resource keys
	 * translated for the locale; user-created names are returned as stored. On failure the trace
	 * is printed and whatever was collected so far is returned, possibly empty.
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

				categoryName = (Boolean) row.get("IS_SYSTEMGENERATED")
						? ProductBundle.getInstance().getString(locale, (String) row.get("DISPLAY_NAME"))
						: (String) row.get("DISPLAY_NAME");

				JSONObject category = new JSONObject();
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

	public static Criteria getTimeBasedCustomTableSuccessCriteria(String tableName, com.adventnet.la.TimePack pack)
	{
		return getTimeBasedCustomTableSuccessCriteria(tableName, pack.getStartTimeInLong(), pack.getEndTimeInLong());
	}

	/**
	 * Either bound may be null and is then left out. With both null the result is null, so callers
	 * must handle a null criteria.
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
	 * A case-insensitive match in any of several locales counts as taken. The locales are the
	 * caller's, US, simplified Chinese, traditional Chinese, Japan, and finally the JVM default.
	 * So a name equal to a system rule's translation in another language is still reported. Each
	 * fixed locale is tried only when its language differs from the caller's.
	 */
	public static boolean checkIfRuleAvailable(String ruleName, Locale locale) throws Exception
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
		Column ruleNameColumn = Column.getColumn("CorrRuleInfo", "RULE_DISPLAY_NAME");
		Column conditionColumn = Column.getColumn("CorrRuleInfo", "IS_SYSTEMGENERATED", "RULE_SYS_GEN");
		selectQuery.addSelectColumn(ruleNameColumn);
		selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID"));

		if (!DefaultDataSource.getKeyBasedSearchResult(ruleNameColumn, ruleName, selectQuery, conditionColumn, locale, 1, 1,
				SearchType.EQUALS_IGNORE_CASE).isEmpty())
		{
			return true;
		}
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
		if (!DefaultDataSource.getKeyBasedSearchResult(ruleNameColumn, ruleName, selectQuery, conditionColumn,
				Locale.getDefault(), 1, 1, SearchType.EQUALS_IGNORE_CASE).isEmpty())
		{
			return true;
		}

		return false;
	}

	/**
	 * Reads only one mapping row. Returns null when no mapping exists or the lookup fails.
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
	 * Reads only one mapping row. Returns null when no mapping exists or the lookup fails.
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
	 * Searches only the given locale, unlike checkIfRuleAvailable. Returns the CATEGORY_ID of the
	 * first match, or -1 when nothing matches.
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

		return result.isEmpty() ? -1 : (long) result.get(0).get(categoryIDColumn);
	}

	/**
	 * Adds the distinct rules with success history in the window, when IS_CORRELATION is set, to
	 * the activity count, when IS_ACTIVITY is set. With neither flag the result is 0.
	 */
	@Deprecated
	public static long getCorrelationOverviewTotalCount(TimePack time, Long userID, JSONObject request) throws Exception
	{
		long totalCount = 0;
		// fetching the success history
		if (request.optBoolean("IS_CORRELATION"))
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
			// Rules the user excluded are left out of the terms filter. A null array (no user)
			// keeps every rule.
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

			QueryBuilder queryBuilder = new BoolQueryBuilder().must(QueryBuilders.termsQuery("RULE_ID", rulesList)).should(
					QueryBuilders.matchQuery("DOC_TYPE", "CorrRuleSuccessHistory"));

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

			// Archived "corr_" indices covering the window are restored before the search.
			// TimePack holds milliseconds and the archive call takes seconds, so 90,000 ms becomes
			// 90.
			ArchiveManager.unArchiveIndices(client, time.getStartTimeInLong()/1000, time.getEndTimeInLong()/1000, true, "corr_");
			
			// setSize(0) returns no hits, only the aggregation. The total is the number of RULE_ID
			// buckets, so it can never exceed CORR_RULE_MAX_RANGE, even when more distinct rules
			// matched.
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
			totalCount += ActivityUtil.getActivityOverviewTotalCount(time, userID);
		}

		return totalCount;
	}

	/**
	 * Builds a category list, each entry holding its type-1 rules with localized names and enabled
	 * state. Categories come in CATEGORY_ORDER. Any failure prints the trace and returns the
	 * categories built so far.
	 */
	public static JSONArray getCorrelationRuleInfo(Long ruleID, Locale locale, Long userID)
	{
		JSONArray rulesInfo = new JSONArray();
		try
		{
			List<String> tableList = Arrays.asList(new String[]
			{ "CorrRuleCategory", "CorrRuleInfo" });

			Criteria ruleCriteria = new Criteria(Column.getColumn("CorrRuleInfo", "TYPE"), 1, 0);

			String[] userSpecificOmittedRules = getUserSpecificOmittedRules(userID);

			// User exclusions enter the database query only when a single rule is requested. When
			// listing all rules, they are applied per category inside the loop below.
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

			dobj.sortRows("CorrRuleCategory", new SortColumn[]
			{ new SortColumn("CorrRuleCategory", "CATEGORY_ORDER", true) });

			dobj.sortRows("CorrRuleInfo", new SortColumn[]
			{ new SortColumn("CorrRuleInfo", "DISPLAY_ORDER", true) });

			Iterator<?> categoryItr = dobj.getRows("CorrRuleCategory");

			String[] omittedRules = getOmitedRules();

			Long customCatId = getDefaultCategory("CorrRuleCategory", "ela.correlation.categories.rule.0", "CATEGORY_ID");

			while (categoryItr.hasNext())
			{
				Row row = (Row) categoryItr.next();
				Criteria criteria = new Criteria(Column.getColumn("CorrRuleInfo", "CATEGORY_ID"), row.get("CATEGORY_ID"),
						0);

				if (customCatId.equals(row.get("CATEGORY_ID")))
				{
					// Rows are re-sorted before each category is read, so this order, not the
					// DISPLAY_ORDER sort above, decides rule order. The category keyed
					// "ela.correlation.categories.rule.0" lists rules by name; all others list
					// them by RULE_ID.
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
				// Rules tied to a disabled action category are always hidden, whatever the user
				// exclusions say.
				criteria = criteria.and(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), omittedRules, 9));

				Iterator<?> ruleItr = dobj.getRows("CorrRuleInfo", criteria);

				String ruleCategory = ((Boolean) row.get("IS_SYSTEMGENERATED"))
						? ProductBundle.getInstance().getString(locale, (String) row.get("DISPLAY_NAME"))
						: (String) row.get("DISPLAY_NAME");

				// A category with no visible rules is left out of the result entirely.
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
						// Only a positive STATUS is reported as enabled; zero or negative reads as
						// disabled.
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
	 * A null userID returns null, meaning no per-user filter, and callers test for null before
	 * adding the NOT-IN criterion. A user with no exclusions, or a failed lookup, returns an empty
	 * array instead. The set drops duplicate rule IDs and does not keep row order.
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
	 * Returns IDs of rules having at least one configured action in a disabled action category. On
	 * failure it returns an empty array, so no rule is omitted.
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
			return JSONUtil.listToStringArray(ruleList);
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
		return new String[0];
	}
	
	/**
	 * An app counts as disabled unless its SystemConfigurations value parses as "true"
	 * (case-insensitive). A missing or null value therefore disables it. When both apps are
	 * enabled, no query runs and an empty array is returned.
	 */
	public static String[] getDisabledActionCategories()
	{
		try
		{
			ArrayList<String> excludingApps = new ArrayList<>();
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
	 * Notification IDs mapped to omitted rules. On failure it returns an empty array.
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
}
