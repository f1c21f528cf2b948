/*
 * Contract for deciding whether a file to classify satisfies a classification profile's rule set.
 */
package com.calvodex.dsp.riskanalysis.classification.functions.criteria;

import com.calvodex.dsp.riskanalysis.classification.objects.FiletoClassifyInfo;
import com.calvodex.dsp.riskanalysis.classification.objects.profiles.ClassificationProfile;

public interface ProfileCriteriaMatcher {

    boolean matchProfile(FiletoClassifyInfo fileToClassifyInfo, ClassificationProfile profile) throws Exception;

}
