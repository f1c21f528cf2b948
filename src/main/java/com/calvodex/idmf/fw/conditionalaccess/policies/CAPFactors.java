/*
 * Holds and evaluates the factor conditions of one conditional-access policy, and offers static
 * helpers for storing and describing factors. An instance maps each factor id to analyzer
 * instances, loaded from the enabled IDMFConditionalAccessPoliciesVsFactors rows or supplied by
 * the caller. isMatches hands that map to CAPExpressionParser, whose numeric tokens are these
 * factor ids. Analyzers are built through getInstance, which takes the implementation class from
 * the factor's enabled row in IDMFConditionalAccessFactors. createFactors adds new factor rows to
 * a caller's DataObject, while getFactorsDetail and getFactorsDetailForPolicy render factors as
 * JSON.
 */
package com.calvodex.idmf.fw.conditionalaccess.policies;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.idmf.fw.conditionalaccess.policies.factoranalyzers.CAPFactorAnalyzerInterface;
import com.calvodex.idmf.fw.error.IDMErrorCode;
import com.calvodex.idmf.fw.error.IDMException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CAPFactors{
    private static Logger logger = Logger.getLogger(CAPFactors.class.getName());
    private int policyId;
    /**
     * Maps a factor id to its analyzers, one per tag row, and the parser treats the list as
     * matching when any of them does.
     */
    private HashMap<Integer, List<CAPFactorAnalyzerInterface>> mappedFactors;

    public CAPFactors(int policyId){
        this.policyId = policyId;
        constructFactorsMap();
    }

    /**
     * Factors given by the caller instead of the policy's stored ones, e.g. for a built-in policy.
     */
    public CAPFactors(int policyId, HashMap<Integer, List<CAPFactorAnalyzerInterface>> mappedFactors){
        // The caller's map is kept by reference, not copied, and no database read happens.
        this.policyId = policyId;
        this.mappedFactors = mappedFactors;
    }

    /**
     * Adds one IDMFConditionalAccessPoliciesVsFactors row per tag to dataObject and returns the
     * enabled factor ids as strings, one entry per tag. Example: group "3" with IS_ENABLED true
     * and two tags adds two rows and returns ["3", "3"]. A group without IS_ENABLED counts as
     * disabled, because optBoolean defaults to false.
     */
    public static List<String> createFactors(Object policyId, DataObject dataObject, JSONObject factorGroups)
    throws DataAccessException{
        // Null or empty factor groups are rejected before any row is added.
        if(factorGroups == null || factorGroups.length() == 0){
            throw new IDMException(IDMErrorCode.INVALID_FACTORS);
        }
        List<String> enabledFactors = new ArrayList<String>();
        Iterator factorGroupsIterator = factorGroups.keys();
        while(factorGroupsIterator.hasNext()){
            // Keys must be numeric strings; Integer.parseInt throws NumberFormatException
            // otherwise.
            Integer factorId = Integer.parseInt((String)factorGroupsIterator.next());
            JSONObject factorGroup = factorGroups.getJSONObject(factorId.toString());
            JSONArray tags = factorGroup.getJSONArray("TAGS");
            for(int i = 0; i < tags.length(); i++){
                JSONObject factorTagDetails = tags.getJSONObject(i);
                // The analyzer is built without a tag id, and its createCondition returns the
                // value stored as FACTOR_TAG_ID.
                Object factorTagId = getInstance(factorId.intValue(), null).createCondition(dataObject, factorTagDetails);
                Row row = new Row("IDMFConditionalAccessPoliciesVsFactors");
                row.set("FACTOR_ID", factorId);
                row.set("FACTOR_TAG_ID", factorTagId);
                row.set("POLICY_ID", policyId);
                boolean isEnabled = factorGroup.optBoolean("IS_ENABLED");
                if(isEnabled){
                    enabledFactors.add(Integer.toString(factorId.intValue()));
                }
                row.set("IS_ENABLED", isEnabled);
                dataObject.addRow(row);
            }
        }
        return enabledFactors;
    }

    /**
     * Returns null when the factor is absent or disabled, or when the lookup throws.
     */
    public static JSONObject getFactorDetails(Integer factorId){
        try{
            return getAvailableFactors().optJSONObject(factorId.toString());
        }
        catch(Exception e){
            logger.log(Level.WARNING, "Exception", e);
        }
        return null;
    }

    /**
     * Keys are FACTOR_ID strings and values are the whole factor row as JSON. Only IS_ENABLED
     * factors are included, and an empty object is returned on any failure.
     */
    public static JSONObject getAvailableFactors(){
        try{
            JSONObject factorDetails = new JSONObject();
            DataObject dataObject = DBUtil.getDataObject("IDMFConditionalAccessFactors", "IS_ENABLED", Boolean.valueOf(true));
            dataObject.sortRows("IDMFConditionalAccessFactors", new SortColumn[] {
                new SortColumn("IDMFConditionalAccessFactors", "FACTOR_ID", true)
            });
            if(!dataObject.isEmpty()){
                Iterator factorsIterator = dataObject.getRows("IDMFConditionalAccessFactors");
                while(factorsIterator.hasNext()){
                    Row factorsRow = (Row) factorsIterator.next();
                    Integer factId = (Integer) factorsRow.get("FACTOR_ID");
                    factorDetails.put(factId.toString(), com.calvodex.ads.fw.db.util.DBUtil.getRowAsJSON(factorsRow));
                }
            }
            return factorDetails;
        }
        catch(Exception e){
            logger.log(Level.WARNING, "Exception while fetching available factors", e);
        }
        return new JSONObject();
    }

    public static String getImplementationClass(int factorId){
        return getFactorDetails(Integer.valueOf(factorId)).optString("IMPL_CLASS");
    }

    /**
     * Builds the analyzer through CAPUtil.getInstance with the factor's IMPL_CLASS name, a single
     * Integer parameter type and the tag id as argument. A null tag id is passed as is, as
     * createFactors does.
     */
    public static CAPFactorAnalyzerInterface getInstance(int factorId, Integer factorTagId){
        return (CAPFactorAnalyzerInterface) CAPUtil.getInstance(getImplementationClass(factorId), new Class[]{Integer.class},
                                                                new Object[]{factorTagId});
    }

    public void constructFactorsMap(){
        // The map is replaced before the query, so a failure leaves it holding only the analyzers
        // added before the exception.
        mappedFactors = new HashMap<Integer, List<CAPFactorAnalyzerInterface>>();
        try{
            Criteria criteria = new Criteria(Column.getColumn("IDMFConditionalAccessPoliciesVsFactors", "POLICY_ID"),
                                             Integer.valueOf(this.policyId), QueryConstants.EQUAL);
            // Disabled factor rows are left out, so they take no part in isMatches.
            criteria = criteria.and(new Criteria(Column.getColumn("IDMFConditionalAccessPoliciesVsFactors", "IS_ENABLED"),
                                                 Boolean.valueOf(true), QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistenceLite().get("IDMFConditionalAccessPoliciesVsFactors", criteria);
            if(!dataObject.isEmpty()){
                Iterator factorsIterator = dataObject.getRows("IDMFConditionalAccessPoliciesVsFactors");
                while(factorsIterator.hasNext()){
                    Row factorRow = (Row) factorsIterator.next();
                    Integer factorId = (Integer) factorRow.get("FACTOR_ID");
                    Integer factorTagId = (Integer) factorRow.get("FACTOR_TAG_ID");
                    // Rows of the same factor collect in one list, one analyzer per tag.
                    List<CAPFactorAnalyzerInterface> factorGroups = this.mappedFactors.get(factorId);
                    if(factorGroups == null){
                        factorGroups = new ArrayList<CAPFactorAnalyzerInterface>();
                        this.mappedFactors.put(factorId, factorGroups);
                    }
                    factorGroups.add(getInstance(factorId.intValue(), factorTagId));
                }
            }
        }
        catch(Exception e){
            logger.log(Level.WARNING, "Exception", e);
        }
    }

    /**
     * Renders each factor id to an object keyed by tag id that holds each analyzer's condition
     * details. An exception is logged and the part built so far is returned.
     */
    public JSONObject getFactorsDetail(){
        JSONObject factors = new JSONObject();
        try{
            Iterator<Integer> factorsIterator = this.mappedFactors.keySet().iterator();
            while(factorsIterator.hasNext()){
                Integer factorId = (Integer) factorsIterator.next();
                JSONObject factorGroups = new JSONObject();
                for(CAPFactorAnalyzerInterface factorInstance : this.mappedFactors.get(factorId)){
                    factorGroups.put(factorInstance.getFactorTagId().toString(), factorInstance.getConditionDetails());
                }
                factors.put(factorId.toString(), factorGroups);
            }
        }
        catch(Exception e){
            logger.log(Level.WARNING, "Exception", e);
        }
        return factors;
    }

    public boolean isMatches(String postfixExpresion){
        return CAPExpressionParser.parsePostfixNotation(postfixExpresion, this.mappedFactors);
    }

    /**
     * Unlike constructFactorsMap, this reads every row of the policy, enabled or not.
     */
    public static JSONObject getFactorsDetailForPolicy(int policyId){
        JSONObject factorGroups = new JSONObject();
        try{
            Criteria criteria = new Criteria(Column.getColumn("IDMFConditionalAccessPoliciesVsFactors", "POLICY_ID"),
                                             Integer.valueOf(policyId), QueryConstants.EQUAL);

            DataObject dataObject = CommonUtil.getPersistenceLite().get("IDMFConditionalAccessPoliciesVsFactors", criteria);
            JSONObject availableFactors = getAvailableFactors();
            // Every available factor starts with an empty TAGS array, so factors the policy does
            // not use still appear.
            Iterator availableFactorsIterator = availableFactors.keys();
            while(availableFactorsIterator.hasNext()){
                factorGroups.put(availableFactorsIterator.next().toString(), new JSONObject().put("TAGS", new JSONArray()));
            }
            if(!dataObject.isEmpty()){
                Iterator factorsIterator = dataObject.getRows("IDMFConditionalAccessPoliciesVsFactors");
                while(factorsIterator.hasNext()){
                    Row factorRow = (Row) factorsIterator.next();
                    Integer factorId = (Integer) factorRow.get("FACTOR_ID");
                    Integer factorTagId = (Integer) factorRow.get("FACTOR_TAG_ID");
                    // A row whose factor is not among the available ones makes getJSONObject
                    // throw, which ends the loop and returns the groups built so far.
                    JSONObject factorGroup = factorGroups.getJSONObject(factorId.toString());
                    // A group is marked enabled when any of its rows is; the OR keeps an earlier
                    // true from being overwritten by a later disabled row.
                    factorGroup.put("IS_ENABLED", ((Boolean) factorRow.get("IS_ENABLED")).booleanValue() || factorGroup.optBoolean("IS_ENABLED"));
                    factorGroup.getJSONArray("TAGS").put(getInstance(factorId.intValue(), factorTagId).getConditionDetails());
                    factorGroups.put(factorId.toString(), factorGroup);
                }
            }
        }
        catch(Exception e){
            logger.log(Level.WARNING, "Exception", e);
        }
        return factorGroups;
    }

    /**
     * Passes the same Properties object to every analyzer so each can add its own usage data.
     */
    public void setUsageStatisticsData(Properties usageProp){
        try{
            Iterator<Integer> factorsIterator = this.mappedFactors.keySet().iterator();
            while(factorsIterator.hasNext()){
                Integer factorId = (Integer) factorsIterator.next();
                for(CAPFactorAnalyzerInterface factorInstance : this.mappedFactors.get(factorId)){
                    factorInstance.setUsageStatisticsData(usageProp);
                }
            }
        }
        catch(Exception e){
            logger.log(Level.WARNING, "Exception", e);
        }
    }

}
