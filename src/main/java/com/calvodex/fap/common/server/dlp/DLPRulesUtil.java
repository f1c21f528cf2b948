package com.calvodex.fap.common.server.dlp;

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
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.tags.DspTagManager;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.dsp.riskanalysis.RAConstants;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers to validate, save, read, list and delete risk-analysis rules. Most thrown
 * exceptions carry an i18n key as their message.
 */
public class DLPRulesUtil {
	private static Logger logger = Logger.getLogger("RAScanLogger");
	/**
	 * Adds a new custom rule or updates an existing one.
	 * @param ruleData
	 * @return the i18n key of the result message.
	 * @throws Exception 
	 */
	public static String addRuleToDB( JSONObject ruleData) throws Exception
	{
		ResourceBundleMgr.getInstance().getBundle();
		boolean isUpdate = false;
		String resultMsg = null;
		if( ruleData.has("isUpdateRule") && ruleData.getBoolean("isUpdateRule") )		//It can be update rule.
		{
			isUpdate = true;
		}
		// Validation runs before any row is read or changed. It throws on the first problem found
		// and never returns false.
		checkForErrors( ruleData, isUpdate ) ;
		Long ruleId = null;
		DataObject dataObj = null;
		DataObject ruleTypeDO = null;
		Row mainRow = null;
		if( isUpdate )		//If it's a update rule request...
		{
			// RULE_ID must arrive as a JSON string; the cast fails otherwise.
			ruleId = Long.parseLong( (String) ruleData.get( "RULE_ID" ) );
			Criteria criteria = new Criteria(Column.getColumn("RARules", "RULE_ID"), ruleId, 0);
			criteria = criteria.and( Column.getColumn("RARules", "IS_DEFAULT"), Boolean.TRUE, 0);
			ruleTypeDO = CommonUtil.getPersistence().get("RARules", criteria);
			// Default rules are never edited here; only custom rules reach the delete steps below.
			if(!ruleTypeDO.isEmpty()) 
			{
				throw new Exception( "fap.risk_assessment.rule.default_rules_is_not_editable" );
			}
			//Remove RARulePattern 
			criteria = new Criteria(Column.getColumn("RARulePattern","RULE_ID"), ruleId, 0);
			ruleTypeDO = CommonUtil.getPersistence().get("RARulePattern", criteria);
			
			if(!ruleTypeDO.isEmpty()) 
			{
				ruleTypeDO.deleteRows("RARulePattern",criteria);
				CommonUtil.getPersistence().update(ruleTypeDO);
			}
			//Remove the custom tag mappings before getting the rule
			criteria = new Criteria(Column.getColumn("RaRuleTagMapping", "RULE_ID"), ruleId, 0);
			// Only custom mappings (IS_DEFAULT false) are removed, so default tag mappings survive
			// an update. Every mapping added from TAG_LIST below is also custom.
			criteria = criteria.and( Column.getColumn("RaRuleTagMapping", "IS_DEFAULT"), Boolean.FALSE, 0 );
			DataObject tagMapDO = CommonUtil.getPersistence().get( "RaRuleTagMapping", criteria );
			if( !tagMapDO.isEmpty()) 
			{
				tagMapDO.deleteRows( "RaRuleTagMapping", criteria );
				CommonUtil.getPersistence().update(tagMapDO);
			}
			// The rule is read again only after the deletions, so this DataObject carries none of
			// the removed rows.
			dataObj = CommonUtil.getPersistence().get("RARules", new Criteria( Column.getColumn("RARules", "RULE_ID"), ruleId, 0 ) );
			mainRow = dataObj.getFirstRow( "RARules" );
		}
		else	//Add new rule.
		{
			dataObj = CommonUtil.getPersistence().constructDataObject();
			mainRow  = new Row("RARules");
		}
		
		mainRow.set("RULE_NAME", ruleData.get("RULE_NAME").toString() );
		mainRow.set("RULE_DESCRIPTION", ruleData.get("DESCRIPTION").toString());
		mainRow.set("OCCURRENCE_FROM", ruleData.get("OCCURRENCE_FROM").toString() );
		
		//Now the table related to the rulePattern-table (STARTS)
		Row rulePatternRow = new Row("RARulePattern");
		// The pattern, regex, keyword and tag rows take their keys from rows held in this same
		// DataObject. All of them are written by the single add or update at the end.
		rulePatternRow.set("RULE_ID", mainRow.get("RULE_ID"));
		rulePatternRow.set("NAME", mainRow.get("RULE_NAME") );
		rulePatternRow.set("DESCRIPTION", mainRow.get("RULE_DESCRIPTION") );
		rulePatternRow.set("IS_CUSTOM", Boolean.TRUE);
		rulePatternRow.set("CONFIDENCE_LEVEL", RAConstants.ConfidenceLevel.HIGH_START);
		rulePatternRow.set("IS_ENABLED", Boolean.TRUE);
		dataObj.addRow(rulePatternRow);
		//Now the table related to the rulePattern-table(ENDS).
		
		/************************ Regular expression handle here (STARTS)*************************/
		if( ruleData.has("REG_EX_LIST") && (((JSONArray) ruleData.get("REG_EX_LIST")).length() > 0))//If regular expression is passed as match input. (There may be many regular expressions).
		{
			// RULE_TYPE is derived from which lists are present, not from the RULE_TYPE that
			// checkForErrors validated. If both lists are given, the keyword branch runs last and
			// its type wins.
			mainRow.set( "RULE_TYPE" , "RegularExpression" ) ;		//MATCH_TYPE
			JSONArray jsonArr = (JSONArray) ruleData.get("REG_EX_LIST");	//Get array of regular-expressions.
			
			for( int cnt =0; cnt<jsonArr.length() ; cnt++)
			{
				JSONObject jsonObj = (JSONObject) jsonArr.get( cnt ) ;	//Regular expression is "regExValue"
				Row regExRow = new Row("RaPrimaryRegexPatterns");
				regExRow.set("RULE_PATTERN_ID", rulePatternRow.get("RULE_PATTERN_ID"));
				regExRow.set("PATTERN", jsonObj.get( "regExValue" ) );
				// A row that fails to be added is skipped and the rest of the patterns are still
				// stored. Syntax was already checked in checkForErrors.
				try {
					dataObj.addRow(regExRow);
				}catch( Exception ex )		//Exception while adding regular expression.
				{
					//Simply ignore wrong regular expression.
					int i=1;
				}
			}
		}
		/************************ Regular expression handle here (ENDS)*************************/
		/*************************** Keywords hanle here (STARTS)******************************/
		if( ruleData.has("KEYWORDS_LIST") && (((JSONArray) ruleData.get("KEYWORDS_LIST")).length() > 0))		//If keywords-input is entered.
		{
			mainRow.set( "RULE_TYPE" , "KeywordsSet" ) ;		//MATCH_TYPE.
			Row keywordRow = new Row("RaPrimaryKeywords");
			keywordRow.set("RULE_PATTERN_ID", rulePatternRow.get("RULE_PATTERN_ID"));
			
			//Now add the keywordRow into persistence
			dataObj.addRow(keywordRow);
			JSONArray jsonArr = (JSONArray) ruleData.get("KEYWORDS_LIST");	//Get array of keywords
			for( int cnt = 0 ; cnt < jsonArr.length() ; cnt++ )
			{
				JSONObject jsonObj = (JSONObject) jsonArr.get( cnt );
				Row keywordListRow = new Row("RaPrimaryKeywordList");
				keywordListRow.set("RA_KEYWORD_ID", keywordRow.get("RA_KEYWORD_ID") );
				keywordListRow.set("KEYWORD", jsonObj.get( "keywordValue" ));
				try
				{
					dataObj.addRow( keywordListRow ) ; 
				}catch( Exception ex )		//Exception while adding Keyword.
				{
					//Simply ignore a keyword that can't be added.
					int i=1;
				}
			}
			
		}
		/*************************** Keywords handle here (ENDS)*******************************/
		/************************** Custom Tag Handle Here (STARTS)*******************************/
		if( ruleData.has("TAG_LIST") && (((JSONArray) ruleData.get("TAG_LIST")).length() > 0) ) 	//If there is any list of tags.
		{
			// One try covers the whole loop. A tag id that can't be read as a long stops the
			// remaining tags, but tags already added are still saved with the rule.
			try
			{
			
				JSONArray jsonArr = (JSONArray) ruleData.get("TAG_LIST");	//Get array of tags
				for( int cnt = 0 ; cnt < jsonArr.length() ; cnt++ )
				{
					Long tagId = jsonArr.getLong( cnt );	//Tag-id for each mapping.
					Row tagMapRow = new Row( "RaRuleTagMapping" );
					tagMapRow.set("RULE_ID", mainRow.get("RULE_ID") );
					tagMapRow.set("TAG_ID", tagId) ;
					tagMapRow.set("IS_DEFAULT", Boolean.FALSE);
					dataObj.addRow( tagMapRow ) ;
				}
			}catch( Exception ex ) 
			{
				ex.printStackTrace();
			}
		}	
		/************************** Custom Tag Handle Here (ENDS)*******************************/
		if( isUpdate )		//Then this is the case of rule update.
		{
			// The main row is updated only after every child row has been added, so one update
			// call writes them all.
			dataObj.updateRow(mainRow ) ;
			CommonUtil.getPersistence().update(dataObj);
			resultMsg = "dsp.risk_analysis.rule.saved_successfully";
		}
		else	//add custom rule..
		{
			// Adding the main row last puts the whole new rule into one add call.
			dataObj.addRow(mainRow);
			CommonUtil.getPersistence().add(dataObj);
			resultMsg = "dsp.risk_analysis.rule.added_successfully";
		}
		
		return resultMsg;//i18n key of the response message
	}
	/**
	 * Validate errors before adding it to DB.
	 * @param ruleData
	 * @param isUpdate
	 * @return true if no error is found
	 * @throws Exception
	 */
	private static boolean checkForErrors( JSONObject ruleData, boolean isUpdate ) throws Exception
	{
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		if( isUpdate )	//If it is a update operation, check whether it is a default rule
		{
			Long ruleId = Long.parseLong( (String) ruleData.get( "RULE_ID" ) );
			DataObject dataObj = CommonUtil.getPersistence().get("RARules", new Criteria( Column.getColumn("RARules", "RULE_ID"), ruleId, 0 ) );
			Row mainRow = dataObj.getFirstRow( "RARules" );
			Boolean isDefault = (Boolean) mainRow.get( "IS_DEFAULT" );
			if( isDefault == true )	//If default rule
			{
				throw new Exception( "fap.risk_assessment.rule.this_operation_not_allowed_for_default" );
			}
		}
		//For "Rule-name"
		String ruleName = (String) ruleData.get("RULE_NAME");
		// A name made only of whitespace counts as empty.
		if( ruleName.trim().equals("") )	//Empty rule-name
		{
			throw new Exception( "fap.risk_assessment.rule.empty_rule_name" );
		}
		if( !isUpdate )		//For creating an rule.
		{
			// The duplicate-name check runs only on create, and it compares the name exactly as
			// given.
			DataObject dataDO = CommonUtil.getPersistence().get("RARules", new Criteria( Column.getColumn("RARules", "RULE_NAME"), ruleName, 0 ) );
			if( !dataDO.isEmpty())					//There is already a row with this name. so can't save here.
			{
				throw new Exception( "fap.risk_assessment.rule.duplicate_rule_name" );
			}
		}
		
		//For "Rule-type"
		String ruleType = ruleData.get("RULE_TYPE").toString() ;	//Rule-type is regular expression or not.
		// Any RULE_TYPE other than "RegularExpression" is validated as a keyword rule.
		if( ruleType.equals("RegularExpression") )	//For RegularExpression type of search.
		{
			if( !ruleData.has( "REG_EX_LIST" ) )	//If no regular expression key
			{
				throw new Exception( "fap.risk_assessment.rule.empty_regular_expression" );
			}
			
			JSONArray jsonArr = (JSONArray) ruleData.get("REG_EX_LIST");	//Get array of regular-expressions.
			if( jsonArr.length() == 0 )	//There is no regular expressions given.
			{
				throw new Exception( "fap.risk_assessment.rule.empty_regular_expression" );
			}
			else
			{
				for( int cnt =0; cnt<jsonArr.length() ; cnt++)
				{
					JSONObject jsonObj = (JSONObject) jsonArr.get( cnt ) ;	//Regular expression is "regExValue".
					String regExValue = (String) jsonObj.get("regExValue") ;
					try
					{
						Pattern.compile(regExValue);		//Check if valid regular expression.
						 // A pattern that starts with '^' or ends with an unescaped '$' is
						 // rejected with a word-boundary suggestion. For example, "abc$" is
						 // rejected and "abc\\$" is accepted.
						 int length = regExValue.length();
	                     if(regExValue.charAt(0) == '^'
	                     ||(regExValue.charAt(length - 1) == '$' && regExValue.charAt(length - 2) != '\\'))
	                     {
	                         throw new Exception(rb.handleGetObject( "dsp.risk_analysis.rule.wordbound_suggestion", new String[] {regExValue}));
	                     }
					}catch( PatternSyntaxException ex )	//The exception is raised from the compile.
					{
						throw new Exception( rb.handleGetObject( "fap.risk_assessment.rule.invalid_regular_expression", new String[]{ regExValue } ) );
					}catch(Exception ex)
					{
						throw new Exception(ex.getMessage());
					}
				}
			}
		}
		else	//For Keywords input.
		{
			if( !ruleData.has( "KEYWORDS_LIST" ) )	//If no keywords key.
			{
				throw new Exception( "fap.risk_assessment.rule.empty_keywords_list" );
			}
			JSONArray jsonArr = (JSONArray) ruleData.get("KEYWORDS_LIST");	//Get array of Keywords.
			if( jsonArr.length() == 0 )	//There is no keywords input given.
			{
				throw new Exception( "fap.risk_assessment.rule.empty_keywords_list" );
			}
		}
		
		if( !ruleData.has( "OCCURRENCE_FROM" ) )
		{
			throw new Exception( "fap.risk_assessment.rule.threshold_value_cant_be_empty" );
		}
		String occurrenceFrom = ruleData.get( "OCCURRENCE_FROM" ).toString() ;
		if( occurrenceFrom.trim().equals("") )	//Threshold value is empty
		{
			throw new Exception( "fap.risk_assessment.rule.threshold_value_cant_be_empty" );
		}
		Integer num = null;
		try
		{
			// The trim is used only for the empty check, so padded input such as " 5" fails to
			// parse and gets the invalid-threshold key.
			num = Integer.parseInt( occurrenceFrom );
		}catch( Exception ex )
		{
			ex.printStackTrace();
			throw new Exception( "fap.risk_assessment.rule.invalid_threshold_value" );		//Not a valid integer.
		}
		// num is always set once parsing succeeds. Zero is tested before negatives so each case
		// has its own message key.
		if( (num == null) || (num.intValue() == 0) )
		{
			throw new Exception( "fap.risk_assessment.rule.threshold_value_cant_be_zero" );
		}
		if( (num == null) || (num.intValue() < 0) )
		{
			throw new Exception( "fap.risk_assessment.rule.threshold_value_cant_be_negative" );
		}				
		// A tag count equal to the custom tag limit is allowed. Only more than the limit is
		// rejected.
		if( ruleData.has("TAG_LIST") && ((JSONArray) ruleData.get("TAG_LIST")).length() > DspTagManager.getInstance().getCustomTagLimit() ) 	//If there is any tag-maps. Just limit the number of custom tag for the rule
		{
			throw new Exception( "dsp.risk_analysis.rule.tags.limit_exceed" );	
		}
		return true;
	}
	/**
	 * Get rule-row of a particular rule_id, and return the proper map format.
	 * @param ruleId
	 * @return 
	 */
	public static Map<Object, Object> getRuleDetails(Long ruleId)
	{
		Map< Object, Object > returnListMap = new HashMap< Object, Object >();
		Table baseTable = Table.getTable("RARules");
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		SelectQuery sq = new SelectQueryImpl(baseTable);
		sq.setCriteria( new Criteria( Column.getColumn("RARules", "RULE_ID"), ruleId, 0 ) );
		//Join RARulePattern.
		sq.addJoin(new Join("RARules","RARulePattern",new String[] {"RULE_ID"},new String[] {"RULE_ID"},2));

		sq.addJoin(new Join("RARulePattern", "RaPrimaryRegexPatterns", new String[]{"RULE_PATTERN_ID"},
		        new String[]{"RULE_PATTERN_ID"}, 1));
		sq.addJoin(new Join("RARulePattern", "RaPrimaryKeywords", new String[]{"RULE_PATTERN_ID"},
		        new String[]{"RULE_PATTERN_ID"}, 1));

		sq.addJoin(new Join("RaPrimaryKeywords", "RaPrimaryKeywordList", new String[]{"RA_KEYWORD_ID"}, 
		        new String[]{"RA_KEYWORD_ID"},1));
		sq.addJoin(new Join("RARules", "RaRuleTagMapping", new String[]{"RULE_ID"},new String[] {"RULE_ID"}, 1) );
		sq.addSelectColumn(Column.getColumn(null, "*"));
		try
		{
			DataObject dataObj = CommonUtil.getPersistence().get( sq );
			Row mainRow = dataObj.getFirstRow( "RARules" ) ;
			//Get RULE_DESCRIPTION and RULE_NAME as key, value map.
			returnListMap.put( "RULE_NAME", rb.getString(((String)mainRow.get("RULE_NAME")) ) );
			returnListMap.put( "RULE_ID", ruleId ) ;
			returnListMap.put( "DESCRIPTION",  rb.getString(((String)mainRow.get("RULE_DESCRIPTION")) ) );
			// MATCH_TYPE holds the bundle lookup of RULE_TYPE, not the raw stored type.
			String ruleType = rb.getString(((String)mainRow.get("RULE_TYPE")) );
			returnListMap.put( "MATCH_TYPE" , ruleType ) ;	
			returnListMap.put( "OCCURRENCE_FROM", mainRow.get("OCCURRENCE_FROM") );
			returnListMap.put("OCCURRENCE_TO" , mainRow.get("OCCURRENCE_TO"));
			returnListMap.put("IS_DEFAULT", mainRow.get("IS_DEFAULT"));
			ArrayList< Long > rulePatternIds = new ArrayList< Long >() ;
			for( Iterator rows= dataObj.getRows("RARulePattern");rows.hasNext();) 
			{
				Row row = (Row) rows.next();
				rulePatternIds.add(( Long)row.get("RULE_PATTERN_ID"));
			}
			if( dataObj.containsTable("RaPrimaryRegexPatterns"))	//The RaPrimaryRegexPatterns contains regular-expression.
			{
				ArrayList< Map > regExList = new ArrayList< Map >() ;
				Map< String , Object > currentMap=null;
				String regEx ;
				// Only regex rows belonging to the rule's own pattern rows are taken. Repeated
				// pattern text is listed once, in first-seen order.
				Iterator regExIter = dataObj.getRows("RaPrimaryRegexPatterns", new Criteria( Column.getColumn("RaPrimaryRegexPatterns","RULE_PATTERN_ID"), rulePatternIds.toArray(),8));
				HashMap <String,Boolean> regexMap = new HashMap<String,Boolean>();
				while( regExIter.hasNext() )
				{
					Row regExRow  = ( Row ) regExIter.next() ;
					regEx = (String) regExRow.get("PATTERN" ) ;
					if( regexMap.containsKey(regEx))	//Skip duplicate patterns.
					{
						continue;
					}
					currentMap = new HashMap< String, Object >() ;
					currentMap.put( "regExValue" , regEx ) ;
					regExList.add( currentMap ) ;
					regexMap.put(regEx, Boolean.TRUE);
				}
				returnListMap.put( "REG_EX_LIST" , regExList ) ;	//Insert all regular expressions under "REG_EX_LIST" key.
			}
			if( dataObj.containsTable( "RaPrimaryKeywordList" ) )		//If there is  keywords-list.
			{
				ArrayList< Map > keywordsList = new ArrayList< Map >() ;
				Map< String , Object > currentMap=null;
				String keyword ;	//A single keyword.
				// Keyword rows are neither filtered by pattern id nor deduplicated, unlike the
				// regex rows above.
				Iterator keywordsIter = dataObj.getRows("RaPrimaryKeywordList", (Criteria) null);
				while( keywordsIter.hasNext() )
				{
					Row keywordRow  = ( Row ) keywordsIter.next() ;
					keyword = (String) keywordRow.get("KEYWORD" ) ;
					currentMap = new HashMap< String, Object >() ;
					currentMap.put( "keywordValue" , keyword ) ;
					keywordsList.add( currentMap ) ;
				}
				returnListMap.put( "KEYWORDS_LIST" , keywordsList ) ;	//Insert all keywords under "KEYWORDS_LIST" key along with proper format.
			}
			if( dataObj.containsTable( "RaRuleTagMapping" ) )	//If tag-mapping is present.
			{
				// The map is keyed by tag id, so each tag gets one entry. A later mapping row for
				// the same tag overwrites the earlier entry.
				HashMap< Long, HashMap<String,Object>> tagListMap = new HashMap<Long, HashMap<String,Object>>(); 
				Iterator< Row > tagMappingIter = dataObj.getRows( "RaRuleTagMapping" );
				while( tagMappingIter.hasNext() ) 
				{
					Row mappingRow = tagMappingIter.next();
					Long tagId = (Long) mappingRow.getLong( "TAG_ID" );	//Set tagId as the key of the hashMap.
					Boolean isDefaultMap = (Boolean) mappingRow.getBoolean( "IS_DEFAULT" );		//Corresponding value of this tagId in the hashMap.
					HashMap<String , Object> tagInfo = new HashMap<String, Object>();
					tagInfo.put( "TAG_ID", tagId );
					tagInfo.put( "IS_DEFAULT_MAP", isDefaultMap);
					tagListMap.put( tagId , tagInfo );
				}
				returnListMap.put( "TAG_LIST" , tagListMap);		//Put the hashMap. Key:TagId, Value:"2nd level Hash Map of TAG_ID, IS_DEFAULT_MAP" 
			}
		}catch( Exception ex )
		{
			ex.printStackTrace();
		}
		return returnListMap;
	}
	/**
	 * @param ruleId
	 * @return the i18n key of the result message.
	 * @throws Exception 
	 */
	public static String deleteRule(Long ruleId) throws Exception{
		
		DataObject dataObject = CommonUtil.getPersistence().get("RARules", new Criteria( Column.getColumn("RARules", "RULE_ID"), ruleId, 0 ) );
		Row mainRow = dataObject.getFirstRow( "RARules" );
		Boolean isDefault = (Boolean) mainRow.get( "IS_DEFAULT" );
		// Default rules can't be deleted, and this check runs before the delete is attempted.
		if( isDefault == true )	//If default rule
		{
			throw new Exception( "fap.risk_assessment.rule.this_operation_not_allowed_for_default" );
		}
		try
		{
			DataObject dataObj = CommonUtil.getPersistence().get("RARules", new Criteria( Column.getColumn("RARules", "RULE_ID"), ruleId, 0 ) );
			if( !dataObj.isEmpty())		//If the rule exists, delete it.
			{
				Row row = dataObj.getRow( "RARules" );
				dataObj.deleteRow(row);
				CommonUtil.getPersistence().update(dataObj);
			}
			else
			{
				int i=1;
			}
			// The success key is returned even when the second read finds no row.
			return "fap.risk_assessment.rule.rule_deleted_successfully";
		}catch( Exception ex )
		{
			ex.printStackTrace();
			// Unlike the other failures, this message is plain text, not an i18n key.
			throw new Exception("Coudn't able to delete. Some internal errors occurred"); 
		}
	}

	public static Integer getAllRulesTableCount(Criteria searchCriteria) {
    	Table baseTable = Table.getTable("RARules");
		SelectQuery sq = new SelectQueryImpl(baseTable);
		if(searchCriteria != null) {
			sq.setCriteria(searchCriteria);
		}
		// The count applies searchCriteria in the query, against the stored RULE_NAME values.
		sq.addSelectColumn( Column.getColumn( null, "*" ).count() );
		int count = QueryUtil.getCount( sq );
		return count;
	}

	public static ArrayList getAllRulesTableData(Criteria tagFilterCriteria, Criteria searchCriteria ,  String  sortColumn, 
			Boolean isAscending , int startIndex , int rangeValue , Properties navigationProp)
	{
		ArrayList< Map > resultList = new ArrayList< Map >() ;
		Table baseTable = Table.getTable("RARules");
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		SelectQuery sq = new SelectQueryImpl(baseTable);
		sq.addSelectColumn( Column.getColumn( null, "*" ) );
		// tagFilterCriteria is null when no tag is selected.
		sq.setCriteria( tagFilterCriteria ) ;
		try
		{
			DataObject dataObj = CommonUtil.getPersistence().get( sq );
			Iterator iterator =  dataObj.getRows("RARules");
			 
			// Names are replaced with their bundle text only in the in-memory DataObject, since no
			// update call follows. This happens before sorting and searching, so both act on the
			// displayed name, not the stored key.
			while( iterator.hasNext() ) 
			{
				Row keyRow = (Row)iterator.next();
				String ruleNameKey =  (String)keyRow.get("RULE_NAME");
				keyRow.set( "RULE_NAME", rb.getString( ruleNameKey ) );
				dataObj.updateRow( keyRow );
			}
			SortColumn sortCol = new SortColumn("RARules",sortColumn,isAscending);
			dataObj.sortRows("RARules", new SortColumn[]{sortCol});  
	        Iterator iter;
	        if(searchCriteria!=null){
	        	iter = dataObj.getRows("RARules",searchCriteria);
	        }else{
	        	iter = dataObj.getRows("RARules");
	        }
			while(iter.hasNext()){
				Map<String,Object> returnListMap = new HashMap<String,Object>();
				Row dataRow = (Row)iter.next();
				returnListMap.put( "RULE_ID", dataRow.get("RULE_ID") );
				returnListMap.put( "RULE_DESCRIPTION", rb.getString(  dataRow.get("RULE_DESCRIPTION").toString() ) );
				returnListMap.put( "RULE_TYPE", rb.getString(  dataRow.get("RULE_TYPE").toString() ) );
				returnListMap.put( "RULE_NAME", dataRow.get("RULE_NAME") );
				// OCCURRENCE_FROM is read as an Integer and placed into the bundle text by
				// replacing "{0}" directly.
				Integer occurrenceFrom = (Integer)dataRow.get("OCCURRENCE_FROM");
				returnListMap.put( "THRESHOLD",rb.getString("dsp.risk_analysis.rule_table.threshold").replace("{0}", occurrenceFrom.toString()) );
				resultList.add(returnListMap);
			}
			int count = resultList.size();
			// This stores the number of matching rows after searchCriteria is applied, not a
			// number of pages.
			navigationProp.put("total_pages",count); 
			int endValue;
			// startIndex is 1-based and rangeValue is the page size. For example, count 25,
			// startIndex 21 and rangeValue 10 give endValue min(25, 30) = 25, so subList(20, 25)
			// returns the last 5 rows.
			if(count <= (startIndex-1)+rangeValue) {
				endValue =  count ;
			}
			else {
				endValue = (startIndex-1)+rangeValue ;
			}
			if(count!=0)
				resultList = new ArrayList( resultList.subList((startIndex-1) ,endValue) ) ;
			else
				navigationProp.put("start_value", 0);
			
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return resultList ;
	}

	/**
	 * Creates a Criteria on RARules.RULE_ID from the selected tags.
	 * 
	 * Tags selected within the same tag group are combined with OR: a rule having any of them matches.
	 * The rule sets of the different tag groups are then combined with AND: only rules matching every
	 * group are kept.
	 * @return the criteria, or null if no tag is selected
	 */
	public static Criteria getTagFilterCriteria(JSONObject tagFilterData) {
		Criteria tagFilterCriteria = null;
		// An empty filter object, or one with no selected tags, gives null.
		if( !tagFilterData.isEmpty() ) {
			JSONObject selectedTagLists = tagFilterData.getJSONObject("selectedTagLists");		//Get only selected tag-lists.
			if(!selectedTagLists.isEmpty()) {		//if any tag is selected.	
				try
				{
					// All tag mappings are loaded once and filtered in memory for each group.
					DataObject ruleTagDataObject = CommonUtil.getPersistence().get("RaRuleTagMapping", (Criteria)null);
					Iterator<String> tagGroupIds = selectedTagLists.keys();
					ArrayList<Long> filteredRuleList = new ArrayList<Long>();
					boolean isFirst= true;
					while(tagGroupIds.hasNext()) {
						//Keys are the tag groups, values are the selected tag ids of that group.
						JSONArray taglistArray =  selectedTagLists.getJSONArray(tagGroupIds.next());
						ArrayList<Long> tagList = new ArrayList<Long>();
						for(Object tagId : taglistArray)
						{
							// Tag ids may arrive as JSON numbers or strings. Going through
							// String.valueOf accepts both.
							tagList.add(Long.parseLong(String.valueOf(tagId)));
						}
						// Comparator 8 with an array matches any of the listed tag ids, which
						// gives the OR within one group.
						Criteria taglistCriteria = new Criteria(Column.getColumn("RaRuleTagMapping","TAG_ID"), tagList.toArray(),8);
						Iterator<Row> tagListObjIterator = ruleTagDataObject.getRows("RaRuleTagMapping", taglistCriteria);
						ArrayList<Long> ruleList = new ArrayList<Long>();
						while(tagListObjIterator.hasNext()) { 
							ruleList.add(tagListObjIterator.next().getLong("RULE_ID"));
						}
						if(isFirst)
						{
							isFirst = false;
							filteredRuleList = ruleList;
						}
						else
						{
							// Groups are intersected. For example, group A {1,2} matching rules
							// [10,11,12] and group B {5} matching [11,13] leaves [11]. An empty
							// result still yields a criteria with an empty id list.
							filteredRuleList.retainAll(ruleList);
						}
					}
					tagFilterCriteria =  new Criteria(Column.getColumn("RARules","RULE_ID"), filteredRuleList.toArray(), 8);
				}
				catch(DataAccessException dae) {
					dae.printStackTrace();
				}
			}
			
		}
		return tagFilterCriteria;
	}
	
	
}
