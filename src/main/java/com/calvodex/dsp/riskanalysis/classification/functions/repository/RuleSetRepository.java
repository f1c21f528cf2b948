/*
 * Contract for storing a profile's rule set and for checking a list of argument maps against the
 * criteria of a rule set given by id.
 */
package com.calvodex.dsp.riskanalysis.classification.functions.repository;

import com.calvodex.dsp.riskanalysis.classification.objects.profiles.ClassificationProfile;

import java.util.HashMap;
import java.util.List;

public interface RuleSetRepository {
    void createOrUpdateRuleSet(ClassificationProfile classProfile) throws Exception;
    boolean validateProfile(List<HashMap> arguments, long ruleSetId) throws Exception;
}
