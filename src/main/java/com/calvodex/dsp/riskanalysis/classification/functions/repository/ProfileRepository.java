/*
 * Declares persistence for classification profiles and their labels: listing, counting, loading
 * and saving profiles, adding and fetching labels, changing priority by profile name, by profile
 * id or in bulk from a JSONArray, deleting a profile's rows, and setting its enabled flag.
 */
package com.calvodex.dsp.riskanalysis.classification.functions.repository;

import com.calvodex.dsp.riskanalysis.classification.objects.profiles.ClassificationLabel;
import com.calvodex.dsp.riskanalysis.classification.objects.profiles.ClassificationProfile;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public interface ProfileRepository {
    public List<ClassificationProfile> getProfilesList() throws Exception;

    public boolean saveOrUpdateProfile(ClassificationProfile classProfile) throws Exception;

    public ClassificationProfile getClassificationProfile(long profileId) throws Exception;

    public ClassificationLabel addClassLabel(ClassificationLabel classLabel) throws Exception;

    public List<ClassificationLabel> getClassificationlabelsList() throws Exception;

    /**
     * ProfileMangerImpl passes a new empty map on every call when walking label ancestors.
     */
    public ClassificationLabel getClassificationLabel(Object labelId, Map<Long, Boolean> visitedLabels) throws Exception;

    /**
     * ProfileMangerImpl uses this count plus one as the priority of a newly built profile.
     */
    public int getCount() throws Exception;

    public void updatePriorityIdByProfile(String profileName, long priorityId) throws Exception;

    public void updatePriorityIdByProfile(long profileId, long priorityId) throws Exception;

    public void updateProfilePriorities(JSONArray jsonArray) throws Exception;

    public void deleteOldProfileRows(Object profileId) throws Exception;

    public void enableDisableProfile(Object profileId,boolean status) throws Exception;
}
