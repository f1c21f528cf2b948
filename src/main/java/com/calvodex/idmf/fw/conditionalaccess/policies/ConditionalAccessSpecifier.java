/*
 * Binds one feature, by id and name, to the policy that governs it, and captures the current
 * thread's parsed request when created. Both checks resolve the feature's analyzer through the
 * policy and log their outcome.
 */
package com.calvodex.idmf.fw.conditionalaccess.policies;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.idmf.fw.conditionalaccess.policies.features.CAPFeatureAnalyzer;
import com.calvodex.idmf.fw.error.IDMException;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ConditionalAccessSpecifier  implements Serializable {
    private static Logger logger = Logger.getLogger(ConditionalAccessSpecifier.class.getName());

    int featureId;
    String featureName;
    ConditionalAccessPolicy conditionalAccessPolicy;
    ConditionalAccessRequestWrapper parsedRequest;

	public ConditionalAccessSpecifier(int featureId, String featureName,
                                      ConditionalAccessPolicy conditionalAccessPolicy) {
        this.conditionalAccessPolicy = conditionalAccessPolicy;
        this.featureId = featureId;
        this.featureName = featureName;
        // Reads CAPUtil's per-thread cache, so the specifier must be created on the thread that
        // handles the request.
        this.parsedRequest = CAPUtil.getParsedRequest();
    }

    public boolean checkPermission() {
        // Starts as allowed, so a failed analyzer lookup, whether IDMException or
        // DataAccessException, leaves access granted; other runtime exceptions are not caught and
        // propagate.
        boolean result = true;
        try {
            CAPFeatureAnalyzer featureAnalyzer = conditionalAccessPolicy.getFeatureHandler(featureId);
            result = featureAnalyzer.isAllowed();
        } catch (IDMException e) {
            logger.log(Level.INFO, e.getMessage());
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE,"Exception", e);
        } finally {
            logger.log(Level.INFO,"Permission check for the feature {0} is {1}",new Object[]{featureName,result});
        }
        return result;
    }

	public Object getFeatureConfig() {
	   // Any exception, including a failed lookup, leaves this null, and the finally block still
	   // logs it.
	   Object featureConfig = null;
	    try {
	        CAPFeatureAnalyzer analyzer = conditionalAccessPolicy.getFeatureHandler(featureId);
	        featureConfig = analyzer.getFeatureConfig();
	    }catch(Exception e) {
	        logger.log(Level.SEVERE,"Exception",e);
	    }finally {
	        logger.log(Level.INFO,"Conditional Access Specification for the feature {0} - {1}",new Object[]{featureName,featureConfig});
	    }
	    return featureConfig;
	}

    public ConditionalAccessPolicy getConditionalAccessPolicy() {
        return conditionalAccessPolicy;
    }
}
