/*
 * Serves classification profiles by delegating storage to the profile and file-scan repository
 * singletons and reshaping what they return. getProfilesList sorts, optionally reverses and pages
 * the repository's profiles, then flattens each one into a map with keys NAME, PROFILE_ID,
 * PRIORITY_ID, LABEL_NAME, SOURCE_NAME and ENABLED_STATUS. Building LABEL_NAME may query the
 * repository once for each label ancestor. createProfile builds an unsaved template that holds the
 * label list, the scan-source list and the DATA_CLASSIFICATION rule sets. Save, delete and
 * enable/disable wrap a repository call in a ResponseMessage whose text is either a resource key
 * or literal English.
 */
package com.calvodex.dsp.riskanalysis.classification.functions.profiles;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.rules.RulesManager;
import com.calvodex.dsp.riskanalysis.classification.functions.repository.FileScanRepository;
import com.calvodex.dsp.riskanalysis.classification.functions.repository.FileScanResourceRepoImpl;
import com.calvodex.dsp.riskanalysis.classification.functions.repository.ProfileRepository;
import com.calvodex.dsp.riskanalysis.classification.functions.repository.ProfileRepositoryImpl;
import com.calvodex.dsp.riskanalysis.classification.objects.FileScanSource;
import com.calvodex.dsp.riskanalysis.classification.objects.profiles.ClassificationLabel;
import com.calvodex.dsp.riskanalysis.classification.objects.profiles.ClassificationProfile;
import com.calvodex.dsp.riskanalysis.classification.objects.profiles.ResponseMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;

public class ProfileMangerImpl implements ProfileManager {

    /**
     * volatile makes a thread that sees a non-null instance also see it fully constructed, which
     * the double-checked locking in getInstance relies on.
     */
    private static volatile ProfileMangerImpl instance = null;
    /**
     * Both repository references are fetched once, when the singleton is constructed.
     */
    private ProfileRepository profileRepository = ProfileRepositoryImpl.getInstance();
    private FileScanRepository fileScanRepository = FileScanResourceRepoImpl.getInstance();

    private ProfileMangerImpl() {
    }

    /**
     * The outer check skips locking once the instance exists. The inner check stops a second
     * thread that waited on the lock from building another instance.
     */
    public static ProfileMangerImpl getInstance() {
        if (instance == null) {
            synchronized (ProfileMangerImpl.class) {
                if (instance == null) {
                    instance = new ProfileMangerImpl();
                }
            }
        }
        return instance;
    }

    public ArrayList<HashMap> getProfilesList(Properties navigationObject, String sortColumn, String orderType) throws Exception {
        ArrayList<HashMap> profileListMap = new ArrayList<>();
        List<ClassificationProfile> profileList = profileRepository.getProfilesList();
        // NAME sorts case-insensitively. Any other sortColumn, or null, keeps the repository's
        // order.
        if (sortColumn != null && sortColumn.equalsIgnoreCase("NAME")) {
            profileList.sort(Comparator.comparing(ClassificationProfile::getProfileName, String.CASE_INSENSITIVE_ORDER));
        }else if(sortColumn!=null && sortColumn.equalsIgnoreCase("PRIORITY_ID")){
            profileList.sort((o1, o2) -> (int) (o1.getPriorityId()-o2.getPriorityId()));
        }
        // Descending order is produced by reversing the ascending sort, so orderType values such
        // as "DESC" or "descending" both match. With no recognised sortColumn, this reverses the
        // repository order.
        if (orderType != null && orderType.toLowerCase().contains("desc")) {
            Collections.reverse(profileList);
        }

        // The cast unboxes an Integer, so a missing key fails with a NullPointerException.
        int startValue = (int) navigationObject.get("start_value");
        int range = (int) navigationObject.get("start_range_value");

        // end is both the 1-based last index and the exclusive 0-based subList bound. With 25
        // profiles, start 11 and range 10: 10 > 14 is false, so end = 20 and profiles 11 to 20 are
        // kept. With start 21: 10 > 4, so end = 25 and profiles 21 to 25 are kept.
        int end = range > (profileList.size() - startValue) ? profileList.size() : (startValue + range) - 1;

        // An empty list skips slicing. Otherwise a start above 1 would give subList(start-1, 0)
        // and throw.
        if (profileList.size() > 0) {
            profileList = profileList.subList(startValue - 1, end);
        }
        for (ClassificationProfile  classificationProfile: profileList) {
            HashMap<String, Object> profileMap = new HashMap<>();
            profileMap.put("NAME", classificationProfile.getProfileName());
            profileMap.put("PROFILE_ID",classificationProfile.getProfile_id());
            profileMap.put("PRIORITY_ID", classificationProfile.getPriorityId());
            profileMap.put("LABEL_NAME", getFullLabelPath(classificationProfile.getLabel()));
            profileMap.put("SOURCE_NAME",filescanSourceListAsString(classificationProfile.getFileScansourceList()));
            profileMap.put("ENABLED_STATUS",classificationProfile.isEnabled());
            profileListMap.add(profileMap);
        }
        return profileListMap;

    }

    /**
     * Each selected source's name is prefixed with a space. For example, selected sources A and B
     * give " A B", and no selection gives "".
     */
    private String filescanSourceListAsString(List<FileScanSource> fileScanSourceList) throws Exception {
        String fileScansource="";
        for (FileScanSource fileScan:fileScanSourceList){
            if(fileScan.isSelected())
                fileScansource+=" "+fileScan.getSourceName();
        }
        return fileScansource;
    }

    /**
     * Builds the path from the root down, joined with the platform File.separator. For example,
     * label C under B under A gives "A/B/C" on Unix. A label with no parent returns just its own
     * name.
     */
    public String getFullLabelPath(ClassificationLabel label) throws Exception {
        String labelName=label.getName();
        ClassificationLabel parentLabel=label.getParentLabel();
        while (parentLabel!=null){
            labelName=parentLabel.getName()+ File.separator+labelName;
            // Stopping here avoids a repository lookup once the topmost ancestor is reached.
            if(parentLabel.getParentLabel()==null) break;
            // Ancestors above the first are reloaded by id from the repository, each time with a
            // fresh empty visited map, rather than taken from the in-memory chain.
            parentLabel=profileRepository.getClassificationLabel(parentLabel.getParentLabel().getProfLabelId(),new HashMap<>());
        }
        return labelName;
    }

    @Override
    public ClassificationProfile createProfile() throws Exception {
        ClassificationProfile classificationProfile=new ClassificationProfile();
        // The new profile's priority is placed after the current count. For example, 4 existing
        // profiles give priority 5. Nothing is stored by this method.
        int count=profileRepository.getCount()+1;
        classificationProfile.setPriorityId(count);
        classificationProfile.setEnabled(Boolean.TRUE);
        classificationProfile.setLabelList(profileRepository.getClassificationlabelsList());
        classificationProfile.setFileScansourceList(fileScanRepository.getScanSourceLists());
        classificationProfile.setProfTypeMap(RulesManager.getInstance().getRuleSets(null,"DATA_CLASSIFICATION"));
        return classificationProfile;
    }

    @Override
    public int getCount() throws Exception {
        return profileRepository.getCount();
    }

    @Override
    public ClassificationProfile getProfile(long profileId) throws Exception {
        ClassificationProfile classificationProfile=profileRepository.getClassificationProfile(profileId);
        return classificationProfile;
    }

    @Override
    public ResponseMessage saveorUpdateProfile(ClassificationProfile classificationProfile) throws Exception {
        ResourceBundleMgr resourceBundleMgr=ResourceBundleMgr.getInstance();
        resourceBundleMgr.getBundle();
        ResponseMessage responseMessage = new ResponseMessage();
        // Failures are caught and their message replaces the success resource key, so callers can
        // tell the outcome only from the message. Delete and enable/disable let exceptions
        // propagate instead.
        try {
            profileRepository.saveOrUpdateProfile(classificationProfile);
            responseMessage.setMessage("dsp.risk_analysis.classification.profile_saved_successfully");
        } catch (Exception e) {
            responseMessage.setMessage(e.getMessage());
        }
        return responseMessage;
    }

    @Override
    public ResponseMessage deleteProfile(Object ProfileId) throws Exception {
        ResourceBundleMgr resourceBundleMgr=ResourceBundleMgr.getInstance();
        resourceBundleMgr.getBundle();
        ResponseMessage responseMessage = new ResponseMessage();
        profileRepository.deleteOldProfileRows(ProfileId);
        responseMessage.setMessage("dsp.risk_analysis.classification.successfully_deleted_profile");
        return responseMessage;
    }

    @Override
    public ResponseMessage enableDisableProfile(Object ProfileId, boolean status) throws Exception {
        ResponseMessage responseMessage=new ResponseMessage();
        profileRepository.enableDisableProfile(ProfileId,status);
        // Produces the literal "Successfully enabled Profile" or "Successfully disabled Profile",
        // not a resource key.
        responseMessage.setMessage("Successfully " + (status?"enabl":"disabl")+"ed Profile");
        return responseMessage;
    }

    @Override
    public ClassificationLabel addLabel(ClassificationLabel classificationLabel) throws Exception {
        return profileRepository.addClassLabel(classificationLabel);
    }

    @Override
    public void updatePriorityId(JSONArray jsonArray) throws Exception {
        profileRepository.updateProfilePriorities(jsonArray);
    }

}
