/*
 * Declares the service operations for classification profiles: a paged, sortable listing shaped as
 * maps, building an unsaved template profile, reading, saving, deleting, enabling or disabling and
 * reordering profiles, and adding labels and rendering a label's ancestor path. Every method
 * declares Exception, and the save, delete and enable calls return a ResponseMessage.
 */
package com.calvodex.dsp.riskanalysis.classification.functions.profiles;

import com.calvodex.dsp.riskanalysis.classification.objects.profiles.ClassificationLabel;
import com.calvodex.dsp.riskanalysis.classification.objects.profiles.ClassificationProfile;
import com.calvodex.dsp.riskanalysis.classification.objects.profiles.ResponseMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONArray;

public interface ProfileManager {
    /**
     * In ProfileMangerImpl, navigationObject must hold Integer values under "start_value"
     * (1-based) and "start_range_value" (page size). sortColumn accepts NAME or PRIORITY_ID, and
     * an orderType containing "desc" reverses the order.
     */
    ArrayList<HashMap> getProfilesList(Properties navigationObject, String sortColumn, String orderType) throws Exception;

    ClassificationProfile createProfile() throws Exception;

    public int getCount() throws Exception;
    public ClassificationProfile getProfile(long profileId) throws Exception;
    public ResponseMessage saveorUpdateProfile(ClassificationProfile classificationProfile) throws Exception;
    /**
     * The id is typed Object and ProfileMangerImpl hands it to the repository unchanged.
     */
    public ResponseMessage deleteProfile(Object ProfileId) throws Exception;
    public ResponseMessage enableDisableProfile(Object ProfileId, boolean status) throws Exception;
    public ClassificationLabel addLabel(ClassificationLabel classificationLabel) throws Exception;
    public String getFullLabelPath(ClassificationLabel label) throws Exception;

    public void updatePriorityId(JSONArray jsonArray) throws Exception;
}
