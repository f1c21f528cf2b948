package com.calvodex.idmf.fw.conditionalaccess.policies.factoranalyzers;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.Properties;

import org.json.JSONObject;

/**
 * Each implementation is bound to one FACTOR_TAG_ID given at construction. createCondition adds
 * one configuration row and returns that row's FACTOR_TAG_ID.
 */
public interface CAPFactorAnalyzerInterface {
    
    /**
     * returns the configuration details of the factorTag preferences
     * @return
     */
    public JSONObject getConfigurationDetails();
    
    /**
     * returns existing FactorTag rules
     * @return 
     */
    public JSONObject getConditionDetails();
    
    /**
     * adds new ConditionalAcess rule
     * @param dobj
     * @param fctrDetails
     * @throws DataAccessException
     */
    public Object createCondition(DataObject dobj,JSONObject fctrDetails)throws DataAccessException;
    
    /**
     * returns whether the current request is matched with factorTag or not.
     * @return
     */
    public boolean isMatches();
    
    /**
     * Returns the factorTag Id
     * @return 
     */
    public Integer getFactorTagId();

    /**
     * Implementations only add entries to usageProp. They never clear what other factors have put
     * there.
     */
    public void setUsageStatisticsData(Properties usageProp);
    
}
