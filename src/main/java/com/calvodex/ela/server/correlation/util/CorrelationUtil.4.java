package com.calvodex.ela.server.correlation.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.TimePack;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ela.server.common.database.constants.SearchType;
import com.calvodex.ela.server.common.ember.datasource.DefaultDataSource;
import com.calvodex.ela.server.correlation.core.constants.CorrelationStatus;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.json.JSONException;
import org.json.JSONObject;

public class CorrelationUtil {

	/**
	 * Returns the rule row as JSON under RULE_INFO. DISPLAY_NAME is added from the bundle lookup
	 * of RULE_DISPLAY_NAME. DESCRIPTION is replaced in place by its bundle text, whether or not
	 * the rule is system-generated.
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
		
		SelectQuery query = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
		String[] userSpecificOmittedRules = getUserSpecificOmittedRules(userID);
		// With no omitted rules, no criteria is set and every rule is counted.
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
			QueryBuilder queryBuilder = new BoolQueryBuilder().must(QueryBuilders.termsQuery("RULE_ID", rulesList))
					.must(QueryBuilders.matchQuery("DOC_TYPE", "CorrRuleSuccessHistory"));
			// Both range clauses use the same start and end. A history entry counts only when both
			// its start time and its end time fall inside the window.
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
			// The search bounds are divided by 1000 with integer division, so 1700000000999
			// becomes 1700000000. The indices must be restored before the search below, or hits in
			// archived corr_ indices are not counted.
			ArchiveManager.unArchiveIndices(client, time.getStartTimeInLong()/1000, time.getEndTimeInLong()/1000, true, "corr_");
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
			 
			 Map<Long, JSONObject> overviewData = new LinkedHashMap<>();
			 
			 // Buckets arrive ordered by hit count, ascending only when sortAscending is set. The
			 // LinkedHashMap keeps that order for the caller, and the name lookup below does not
			 // change it.
			 for(Terms.Bucket uniqueSuccessRuleID: uniqueSuccessRuleIDs.getBuckets()) {
				 try {
					JSONObject obj = new JSONObject().put("HITS", uniqueSuccessRuleID.getDocCount());
					 // Bucket keys are parsed back to Long. A key that fails to parse throws, and
					 // that bucket is left out of the map without stopping the others.
					 overviewData.put(Long.valueOf(uniqueSuccessRuleID.getKeyAsString()), obj);
				 }
				 catch(Exception e) {
					 e.printStackTrace();
				 }
			 }
			 try {
				 query = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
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
				 // Only rules that got at least one bucket are enriched. A rule whose row is not
				 // found keeps only HITS, with no RULE_NAME or CATEGORY_NAME.
				 overviewData.forEach((ruleID, obj) -> {
					 try {
					 Row row = dobj.getRow("CorrRuleInfo", new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, 0));
					 if(row!=null) {
						 // Only system-generated names are looked up in the product bundle.
						 // User-made names are shown as stored.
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
	 * True only when a rule with this id exists and is marked editable. An unknown id gives false.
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
	                    // Rules with no hits in the window are absent from the map and report 0.
	                    // getDocCount stores a long, so the cast to Long holds.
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
	                    // A rule missing from criteriaInfo gives a null map here. The outer catch
	                    // then ends the loop, and the rules collected so far are returned. When
	                    // the key is absent, the fallback is the String "0" rather than an
	                    // Integer.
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
                     // Follows the first matching row at each step, from the mapping through the
                     // notification and criteria to one expression. Only that expression's VALUE
                     // is reported, even when several exist.
                     Row expressionRow = dobj.getRow("LAExpression", dobj.getRow("LACriteria2Expressions", dobj.getRow("LACriteria", dobj.getRow("NotificationType",  dobj.getRow("CorrActionProfileMapping",new Criteria(new Column("CorrActionProfileMapping","ACTION_ID"),actionID,0))))));
                     
                     
                     Properties pro = new Properties();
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
                     // If any row in the chain is missing, this throws and the outer catch drops
                     // the remaining actions.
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
     * True when at least one action display name equals actionName, ignoring case.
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
			// The increment is done by the database as ACCESSCOUNT + 1 in one update, so
			// concurrent calls do not lose counts through a read-then-write in Java. BIGINT keeps
			// the expression typed as a long.
			Column incrHits = Column.createOperation(Operation.operationType.ADD, Column.getColumn("CorrRuleInfo", "ACCESSCOUNT"), 1L);
			incrHits.setType(Types.BIGINT);
			uq.setUpdateColumn("ACCESSCOUNT", incrHits);
			PersistenceDBUtil.getPersistence().update(uq);
			
		} catch (Exception e) {
			// Failures are printed and swallowed, and the caller is not told that the count was
			// not updated.
			e.printStackTrace();
		}
	}
    
    public static Long[] getAllConfiguredRuleIds() {
		Long[] array=null;
		try {
			Iterator<?> iter;
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
			selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID"));
			DataObject dobj = PersistenceDBUtil.getPersistence().get(selectQuery);
			iter = dobj.getRows("CorrRuleInfo");
			int i=0;
			// The array is sized from the row count, so it has no empty slots. It stays null if
			// the query fails before this line.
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
     * Maps each rule id to 0/1 flags telling whether any action condition uses linked (shared)
     * fields or a unique constraint. Every fetched rule gets both keys.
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
            // On a query failure the catch returns whatever map was filled so far, possibly empty.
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
                        
                        // Stops scanning further groups of this action once both flags are set.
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
                                    // The first condition with neither linked fields nor a unique
                                    // constraint ends the scan of this group. Conditions after it
                                    // in the same group are not checked.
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
}
