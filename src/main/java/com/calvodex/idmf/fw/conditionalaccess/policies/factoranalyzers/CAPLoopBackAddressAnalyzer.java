/*
 * Decides a conditional-access factor by asking CAPUtil whether the current request comes from a
 * loopback address. Only isMatches gives a computed answer; the configuration, condition and
 * creation methods return null, and the usage-statistics hook adds nothing.
 */
package com.calvodex.idmf.fw.conditionalaccess.policies.factoranalyzers;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.idmf.fw.conditionalaccess.policies.CAPUtil;

import java.util.Properties;

import org.json.JSONObject;

public class CAPLoopBackAddressAnalyzer implements CAPFactorAnalyzerInterface{

    /*
     * This Class will analyze whether the current user's request is from a loop back address
     */

    private Integer factorTagId ;

    /**
     * Keeps the tag id the caller passed in for this factor.
     */
    public CAPLoopBackAddressAnalyzer( Integer factorTagId ) {
        this.factorTagId = factorTagId ;
    }


    @Override
    public JSONObject getConfigurationDetails() {
        return null;
    }

    @Override
    public JSONObject getConditionDetails() {
        return null;
    }

    @Override
    public Object createCondition(DataObject accessPolicyCondDO, JSONObject conditionData) throws DataAccessException {
        return null;
    }


    @Override
    public boolean isMatches() {
        // No field or argument is read, so every instance gives the same answer for the same
        // request.
        return CAPUtil.isLoopBackAddress();
    }


    @Override
    public Integer getFactorTagId() {
        return null ;
    }

    @Override
    public void setUsageStatisticsData(Properties usageProp){

    }
}
