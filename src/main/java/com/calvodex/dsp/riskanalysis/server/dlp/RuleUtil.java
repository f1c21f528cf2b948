/*
 * Loads a DLP rule and its enabled patterns from the persistence layer and turns them into a list
 * of RuleCheckObject instances, one per primary finder. getRuleDetails queries the rule with its
 * patterns. For each pattern it builds one SecondaryFinder from the pattern's secondary keyword
 * groups, then attaches it, with the pattern's confidence level, to check objects wrapping each
 * regex and keyword finder. The private helpers first read rows into JSONArrays of ID/CLASS_NAME
 * entries. Reflection then creates the finder and check classes named in each row, falling back to
 * default classes when the name is null.
 */
package com.calvodex.dsp.riskanalysis.server.dlp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.riskanalysis.RaParams;
import com.calvodex.dsp.riskanalysis.pattern.Finder;
import com.calvodex.dsp.riskanalysis.pattern.KeywordFinder;
import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.SecondaryFinder;
import com.calvodex.dsp.riskanalysis.pattern.secondaryfinder.KeywordSecondarySearch;
import com.calvodex.dsp.riskanalysis.pattern.secondaryfinder.SecondarySearch;
import com.calvodex.dsp.riskanalysis.pattern.secondaryfinder.SecondarySearchBuilder;
import com.calvodex.dsp.riskanalysis.pattern.secondaryfinder.SecondarySearchGroup;
import com.calvodex.fap.common.server.ServerUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RuleUtil {

	private static Logger logger = Logger.getLogger("ReportLogger");
	
	/**
	 * Fallback class names loaded by reflection when a row's CLASS_NAME column is null; each
	 * loaded class must be a subtype of RegexFinder, KeywordFinder or RuleCheckObject
	 * respectively, or the cast after newInstance fails.
	 */
	private static final String REGEX_FINDER_DEFAULT_CLASS = "com.calvodex.dsp.riskanalysis.pattern.RegexFinder";
	private static final String KEYWORD_FINDER_DEFAULT_CLASS = "com.calvodex.dsp.riskanalysis.pattern.KeywordFinder";

	private static final String RULE_VIOALTION_DEFAULT_CLASS = "com.calvodex.dsp.riskanalysis.server.dlp.RuleCheckObject";
	
	/**
	 * Keys of the intermediate JSON entries; CLASS_NAME is also the column read from each pattern,
	 * keyword and group row.
	 */
	private static final String ID = "ID";
	private static final String CLASS_NAME = "CLASS_NAME";
	
	/**
	 * Same as the two-argument form, with 0 as the minimum confidence level value.
	 */
	public static HashMap<Object, Object> getRuleDetails(Long ruleId) throws Exception {
		return getRuleDetails(ruleId, 0);
	}

	/**
	 * Returns an empty map when the query finds no rows or no RARules row. Otherwise the map holds
	 * ruleId, ruleName, occurenceFrom, occurenceTo and rulePatternsList, a list of
	 * RuleCheckObject. Any persistence, reflection or JSON failure propagates to the caller.
	 */
	public static HashMap<Object, Object> getRuleDetails(Long ruleId, int minConfidenceLevel) throws Exception {

		if (ruleId == null) {
			throw new IllegalArgumentException("Rule Id is empty");
		}
		
		HashMap<Object, Object> ruleDetails = new HashMap<Object, Object>();

		// Pattern rows are joined only when they are enabled, belong to this rule and pass the
		// confidence-level condition built from minConfidenceLevel.
		Join	rulePatternJoin = new Join("RARules", "RARulePattern", new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, 2);
		Criteria rulePatternCriteria = new Criteria(Column.getColumn("RARules", "RULE_ID"), ruleId, 0);
		rulePatternCriteria = rulePatternCriteria.and(Column.getColumn("RARulePattern", "IS_ENABLED"), Boolean.TRUE, 0);
		rulePatternCriteria = rulePatternCriteria.and(Column.getColumn("RARulePattern", "RULE_ID"), ruleId, 0);
		rulePatternCriteria = rulePatternCriteria.and(Column.getColumn("RARulePattern", "CONFIDENCE_LEVEL"), Integer.valueOf(minConfidenceLevel), 4);
		rulePatternJoin.setCriteria(rulePatternCriteria);
			
		Join	patternSecondaryfinder = new Join("RARulePattern", "RaPatternSecondaryGroups", new String[] { "RULE_PATTERN_ID" }, new String[] { "RULE_PATTERN_ID" }, 1);
		
		SortColumn sortColumn = new SortColumn(Column.getColumn("RARulePattern", "CONFIDENCE_LEVEL"),false);
		
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RARules"));
		selectQuery.addJoin(rulePatternJoin);
		selectQuery.addJoin(patternSecondaryfinder);
		selectQuery.addSortColumn(sortColumn);
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));

		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
				
		if(!dataObject.isEmpty()){
			
			// The rule row supplies the scalar entries of the result map; pattern rows are read
			// from the same DataObject below.
			Row ruleRow = dataObject.getRow("RARules");
			if (ruleRow != null) {
				ruleDetails.put("ruleId", ruleRow.get("RULE_ID"));
				ruleDetails.put("ruleName", ruleRow.get("RULE_NAME"));
				ruleDetails.put("occurenceFrom", ruleRow.get("OCCURRENCE_FROM"));
				ruleDetails.put("occurenceTo", ruleRow.get("OCCURRENCE_TO"));
								
				Iterator<Row> rulePatternRowsIter = dataObject.getRows("RARulePattern");
				
				ArrayList<RuleCheckObject> rulePatternObjectList = new ArrayList<RuleCheckObject>();
				// maps "className_pattern" to its index in rulePatternObjectList so identical regex finders are shared
				HashMap<String, Integer> uniquePatternMap = new HashMap<String, Integer>();
				while(rulePatternRowsIter.hasNext()) {
					Row rulePatternRow = rulePatternRowsIter.next();
					Long rulePatternId = (Long) rulePatternRow.get("RULE_PATTERN_ID");
					Integer confidenceLevel = (Integer) rulePatternRow.get("CONFIDENCE_LEVEL");
					String ruleCheckClassName = (String) rulePatternRow.get(CLASS_NAME);
					// One secondary finder is built per pattern, and that same instance is
					// attached to every regex and keyword check object created for the pattern.
					SecondarySearchBuilder secondaryBbuilder = getSecondaryFinder(rulePatternId);
					SecondaryFinder secondaryFinder = secondaryBbuilder.build();
					
					JSONArray regexIds = getRegexFinder(rulePatternId);
					for(int index = 0 ; index < regexIds.length() ; index++) {
						JSONObject regexObj = regexIds.getJSONObject(index);
						String pattern = regexObj.getString(ID);
						// org.json drops a key whose value is put as null, so a null CLASS_NAME
						// column shows up here as a missing key and yields null, which selects the
						// default class.
						String className = regexObj.has(CLASS_NAME) ? regexObj.getString(CLASS_NAME) : null;
						
						// A null class name becomes the text null in the key. Example: two enabled
						// patterns of this rule both hold regex ABC with no class name. Both give
						// the key null_ABC, so the second pattern adds its secondary finder and
						// confidence level to the object the first created, and no new finder is
						// made.
						String key = className+"_"+pattern;
						if (uniquePatternMap.containsKey(key)) {
							Integer patternIndex = uniquePatternMap.get(key);
							RuleCheckObject obj = rulePatternObjectList.get(patternIndex);
							obj.addSecondaryFinderAndConfidenceLevel(secondaryFinder, confidenceLevel);
						}
						else {
							RegexFinder finder = getRegexFinderObj(pattern, className);
							RuleCheckObject obj = getRuleCheckObj(ruleId, finder, ruleCheckClassName);
							obj.addSecondaryFinderAndConfidenceLevel(secondaryFinder, confidenceLevel);
							rulePatternObjectList.add(obj);
							uniquePatternMap.put(key, rulePatternObjectList.size()-1);
						}
					}
					
					// Keyword finders are not looked up in uniquePatternMap; each keyword row
					// creates its own finder and check object.
					JSONArray keywordIds = getKeywordFinder(rulePatternId);
					for(int index = 0 ; index < keywordIds.length() ; index++) {
						JSONObject keywordObj = keywordIds.getJSONObject(index);
						// The keyword list put under ID in getKeywordFinder is stored by org.json
						// as a JSONArray, which is why this cast holds.
						JSONArray idsInJsonArray = (JSONArray) keywordObj.get(ID);
						ArrayList<String> keywordList = ServerUtil.getInstance().jsonArrayToStringArrayList(idsInJsonArray);
						
						String className = keywordObj.has(CLASS_NAME) ? keywordObj.getString(CLASS_NAME) : null;
						
						KeywordFinder finder = getKeywordFinderObj(keywordList, Boolean.TRUE, Boolean.TRUE,className);
						
						RuleCheckObject obj = getRuleCheckObj(ruleId, finder, ruleCheckClassName);
						obj.addSecondaryFinderAndConfidenceLevel(secondaryFinder, confidenceLevel);
						rulePatternObjectList.add(obj);
					}
				}
				
				ruleDetails.put("rulePatternsList", rulePatternObjectList);
			}
			
		}
		
		return ruleDetails;
	}

	/**
	 * Loads the named class and calls its public constructor taking ArrayList, Boolean and
	 * Boolean, passing the keyword list with both flags set to TRUE.
	 */
	private static KeywordFinder getKeywordFinderObj(ArrayList<String> keywords, Boolean hasBoundaryAtStart, Boolean hasBoundaryAtEnd, String className) throws Exception {

		if (className == null) {
			className = KEYWORD_FINDER_DEFAULT_CLASS;
		}
	
		Class cl = Class.forName(className);
		Constructor c =  cl.getConstructor(ArrayList.class, Boolean.class, Boolean.class);
		KeywordFinder finder = (KeywordFinder) c.newInstance(keywords, Boolean.TRUE, Boolean.TRUE);
		return finder;
	}

	/**
	 * Loads the named class and invokes its constructor declared with a single String parameter,
	 * passing the regex pattern text.
	 */
	private static RegexFinder getRegexFinderObj(String pattern, String className) throws Exception {
		
		if (className == null) {
			className = REGEX_FINDER_DEFAULT_CLASS;
		}

		Class cl = Class.forName(className);
		Constructor c =  cl.getDeclaredConstructor(String.class);
		RegexFinder finder = (RegexFinder) c.newInstance(pattern);
		return finder;
	}
	
	/**
	 * Loads the named check class and invokes its Long, Finder, Integer constructor with the rule
	 * id, the primary finder and the proximity size read from RaParams at call time.
	 */
	private static RuleCheckObject getRuleCheckObj(Long ruleId, Finder primaryFinder, String className) throws Exception {
		if (className == null) {
			className = RULE_VIOALTION_DEFAULT_CLASS;
		}
		
		Class cl = Class.forName(className);
		Constructor c =  cl.getDeclaredConstructor(Long.class, Finder.class,Integer.class);
		RuleCheckObject finder = (RuleCheckObject) c.newInstance(ruleId, primaryFinder,RaParams.getProximitySize());
		return finder;
	}
	
	/**
	 * Returns one JSON entry per RaPrimaryKeywords row of the pattern. ID holds the keyword
	 * strings for that row's RA_KEYWORD_ID and CLASS_NAME holds the row's class name. The array is
	 * empty when the pattern has no keyword rows.
	 */
	private static JSONArray getKeywordFinder(Long rulePatternId) throws Exception{
		
		JSONArray finderArray = new JSONArray();
		Criteria criteria = new Criteria(Column.getColumn("RaPrimaryKeywords", "RULE_PATTERN_ID"), rulePatternId, 0);
		DataObject dObj = CommonUtil.getPersistence().get("RaPrimaryKeywords",criteria);
		
		if (! dObj.isEmpty()) {
			Iterator<Row> iter = dObj.getRows("RaPrimaryKeywords");
		
			while(iter.hasNext()) {
				
				JSONObject regexObj = new JSONObject();
				
				Row row = iter.next();
				regexObj.put(ID, getKeywordList((Long) row.get("RA_KEYWORD_ID")));
				regexObj.put(CLASS_NAME, (Object) row.get(CLASS_NAME));
				finderArray.put(regexObj);
			}
		}
		
		return finderArray;
	}

	/**
	 * Collects the KEYWORD values for one keyword id. An id with no rows yields an empty list, so
	 * the finder is created with no keywords.
	 */
	private static ArrayList<String> getKeywordList(Long raKeywordId) throws Exception {
		ArrayList<String> finderArray = new ArrayList<String>();
		Criteria criteria = new Criteria(Column.getColumn("RaPrimaryKeywordList", "RA_KEYWORD_ID"), raKeywordId, 0);
		DataObject dObj = CommonUtil.getPersistence().get("RaPrimaryKeywordList",criteria);
		
		if (! dObj.isEmpty()) {
			Iterator<Row> iter = dObj.getRows("RaPrimaryKeywordList");
			while(iter.hasNext()) {
				Row row = iter.next();
				finderArray.add((String) row.get("KEYWORD"));
			}
		}
		
		return finderArray;
	}
	
	/**
	 * Like getKeywordFinder, but ID holds the single PATTERN string of each RaPrimaryRegexPatterns
	 * row.
	 */
	private static JSONArray getRegexFinder(Long rulePatternId) throws Exception{
		JSONArray finderArray = new JSONArray();
		Criteria criteria = new Criteria(Column.getColumn("RaPrimaryRegexPatterns", "RULE_PATTERN_ID"), rulePatternId, 0);
		DataObject dObj = CommonUtil.getPersistence().get("RaPrimaryRegexPatterns",criteria);
		
		if (! dObj.isEmpty()) {
			Iterator<Row> iter = dObj.getRows("RaPrimaryRegexPatterns");
			
			while(iter.hasNext()) {
				JSONObject regexObj = new JSONObject();
				Row row = iter.next();
				regexObj.put(ID, (Object) row.get("PATTERN"));
				regexObj.put(CLASS_NAME, (Object) row.get(CLASS_NAME));
				finderArray.put(regexObj);
			}
			
		}
		
		return finderArray;
	}

	/**
	 * Builds the secondary search structure for one rule pattern. A pattern with no secondary
	 * groups returns an empty builder named after the pattern id.
	 */
	public static SecondarySearchBuilder getSecondaryFinder(Long rulePatternId ) throws Exception{
		
		SecondarySearchBuilder searchBuilder = new SecondarySearchBuilder("secondarBuilder_"+rulePatternId);
		
		Criteria criteria = new Criteria(Column.getColumn("RaPatternSecondaryGroups", "RULE_PATTERN_ID"), rulePatternId, 0);
		DataObject dObj = CommonUtil.getPersistence().get("RaPatternSecondaryGroups", criteria);
		
		if(!dObj.isEmpty()) {

			Iterator<Row> iter = dObj.getRows("RaPatternSecondaryGroups");

			while(iter.hasNext()) {
				
				Row row = iter.next();
				
				Long searchGroupId = (Long) row.get("SECONDARY_GROUP_ID");
				Integer minMatch = (Integer) row.get("MIN_MATCHES");
				Integer maxMatch = (Integer) row.get("MAX_MATCHES");
				
				// a fixed positive match count goes straight to the builder; any range becomes a separate group
				Boolean isExactSearch = true;
				SecondarySearchGroup searchGroup = new SecondarySearchGroup("secondaryfinder_"+searchGroupId);
				searchGroup.setNoOfMinMatch(minMatch);
				searchGroup.setNoOfMaxMatch(maxMatch);
				// Example: MIN_MATCHES 2 and MAX_MATCHES 2 make an exact search, so each keyword
				// search goes straight into the builder and the group object is not registered.
				// MIN 1 and MAX 3, or MIN 0 and MAX 0, register the group with its bounds and put
				// the searches inside it.
				if(minMatch.equals(maxMatch) && minMatch>0) {
					isExactSearch = true;
				}
				else{
					isExactSearch = false;
					
					searchBuilder.addMultiSecondarySearch(searchGroup);
				}
				
				JSONArray keywordIdsList = getSecondaryKeywordFinder(searchGroupId);
				
				for(int index = 0 ; index < keywordIdsList.length() ; index++) {
					JSONObject keywordObj = keywordIdsList.getJSONObject(index);
					JSONArray idsInJsonArray = (JSONArray) keywordObj.get(ID);
					ArrayList<String> ids = ServerUtil.getInstance().jsonArrayToStringArrayList(idsInJsonArray);
					
					String className = keywordObj.has(CLASS_NAME) ? keywordObj.getString(CLASS_NAME) : null;
					// className is null when the keyword group row had no class name, by the same
					// missing-key rule as the primary finders.
					SecondarySearch finder = new KeywordSecondarySearch(ids, className);
					if (isExactSearch) {
						searchBuilder.addSecondarySearch(finder);
					}
					else {
						searchGroup.addSearch(finder);
					}
				}
				
			}
			
		}
		return searchBuilder;
	}
	
	/**
	 * Returns one entry per keyword group linked to the secondary group, with ID holding that
	 * keyword group's values and CLASS_NAME its row's class name.
	 */
	private static JSONArray getSecondaryKeywordFinder(Long secondaryGroupId) throws Exception{
		JSONArray finderArray = new JSONArray();
		Criteria criteria = new Criteria(Column.getColumn("RaSecondaryKeywordGroup", "SECONDARY_GROUP_ID"), secondaryGroupId, 0);
		DataObject dObj = CommonUtil.getPersistence().get("RaSecondaryKeywordGroup",criteria);
		
		if (! dObj.isEmpty()) {
			Iterator<Row> iter = dObj.getRows("RaSecondaryKeywordGroup");
		
			while(iter.hasNext()) {
				Row row = iter.next();
				
				JSONObject keywordObj = new JSONObject();
				Long keywordGroupId = (Long) row.get("KEYWORD_GROUP_ID");
				keywordObj.put(CLASS_NAME, (Object) row.get(CLASS_NAME));
				keywordObj.put(ID, getKeyWordsForGroup(keywordGroupId));
				finderArray.put(keywordObj);
			}
		}
		
		return finderArray;
	}

	/**
	 * Unlike getKeywordList, a keyword group with no RaKeywordList rows is an error, and the
	 * exception stops the whole rule from being built.
	 */
	private static ArrayList<String> getKeyWordsForGroup(Long keywordGroupId) throws Exception {

		Criteria criteria = new Criteria(Column.getColumn("RaKeywordList", "KEYWORD_GROUP_ID"), keywordGroupId, 0);
		DataObject dObj = CommonUtil.getPersistence().get("RaKeywordList",criteria);

		if (! dObj.isEmpty()) {
			ArrayList<String> finderArray = new ArrayList<String>();
			Iterator<Row> iter = dObj.getRows("RaKeywordList");

			while(iter.hasNext()) {
				Row row = iter.next();
				finderArray.add((String) row.get("VALUE"));
			}

			return finderArray;
		}

		throw new Exception("Invalid keyword group ID -"+keywordGroupId);
	}
}
