/*
 * Reads and writes classification profiles and their labels in the RAClassifficationProfile and
 * RAClasProfLabels tables through the persistence layer from CommonUtil, as a lazily created
 * singleton. One private row mapper turns each profile row into a ClassificationProfile, pulling
 * in scan sources from the file-scan repository, the full label list, the profile's label chain
 * and the rule-set map from RulesManager. Saving checks for a duplicate name first, then creates
 * or updates the rule set so its id can go on the profile row, and only then adds or updates that
 * row. Priorities live in PRIORITY_ID and are renumbered after a delete or set in bulk from JSON.
 */
package com.calvodex.dsp.riskanalysis.classification.functions.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.framework.component.rules.RulesManager;
import com.calvodex.dsp.riskanalysis.classification.objects.profiles.ClassificationLabel;
import com.calvodex.dsp.riskanalysis.classification.objects.profiles.ClassificationProfile;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileRepositoryImpl implements ProfileRepository {

    /**
     * Collaborating singletons resolved when this singleton is built: scan sources feed the row
     * mapper and rule-set storage is used by saves.
     */
    private FileScanRepository fileScanRepository = FileScanResourceRepoImpl.getInstance();

    private RuleSetRepository ruleSetRepository = RuleSetRepositoryImpl.getInstance();

    private ProfileRepositoryImpl() {
    }

    private static volatile ProfileRepositoryImpl instance = null;

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and the second check inside the lock stops two threads that both saw null
     * from each creating one.
     */
    public static ProfileRepositoryImpl getInstance() {
        if (instance == null) {
            synchronized (ProfileRepositoryImpl.class) {
                if (instance == null) {
                    instance = new ProfileRepositoryImpl();
                }
            }
        }
        return instance;
    }

    @Override
    public List<ClassificationProfile> getProfilesList() throws Exception {
        List<ClassificationProfile> profileList = new ArrayList<ClassificationProfile>();
        // A not-equal-to-null criterion on the key matches every row that has a PROFILE_ID, so it
        // acts as a select-all.
        Criteria c = new Criteria(Column.getColumn("RAClassifficationProfile", "PROFILE_ID"), null, QueryConstants.NOT_EQUAL);
        DataObject dob = CommonUtil.getPersistence().get("RAClassifficationProfile", c);
        Iterator<Row> iter = dob.getRows("RAClassifficationProfile");
        while (iter.hasNext()) {
            Row row = iter.next();
            profileList.add(getClassificationProfile(row));
        }
        return profileList;
    }

    @Override
    public List<ClassificationLabel> getClassificationlabelsList() throws Exception {
        List<ClassificationLabel> classLabelsList = new ArrayList<ClassificationLabel>();
        Criteria c = new Criteria(Column.getColumn("RAClasProfLabels", "PROFILE_LABEL_ID"), null, QueryConstants.NOT_EQUAL);
        DataObject dob = CommonUtil.getPersistence().get("RAClasProfLabels", c);
        Iterator<Row> iter = dob.getRows("RAClasProfLabels");
        while (iter.hasNext()) {
            Row row = iter.next();
            ClassificationLabel classificationLabel = new ClassificationLabel();
            // Each label's parent chain is resolved with a fresh visited map, so ids followed for
            // an earlier label do not cut this one short.
            if (row.get("PARENT_PROFILE_LABEL_ID") != null) {
                classificationLabel.setParentLabel(getClassificationLabel((long) row.get("PARENT_PROFILE_LABEL_ID"), new HashMap<>()));
            }
            classificationLabel.setProfLabelId((Long) row.get("PROFILE_LABEL_ID"));
            classificationLabel.setName((String) row.get("LABEL_NAME"));
            classLabelsList.add(classificationLabel);
        }
        return classLabelsList;
    }

    @Override
    public int getCount() throws Exception {
        Criteria c = new Criteria(Column.getColumn("RAClassifficationProfile", "PROFILE_ID"), null, QueryConstants.NOT_EQUAL);
        DataObject dob = CommonUtil.getPersistence().get("RAClassifficationProfile", c);
        int count = dob.size("RAClassifficationProfile");

        // Any non-positive size from the DataObject is reported as zero.
        return count <= 0 ? 0 : count;
    }

    /**
     * Loads one label by id and recursively attaches its parent, building a chain. visitedMap
     * records parent ids already followed so a cycle ends. For label 5 whose parent is 5, the call
     * marks 5 and recurses once, and that visit finds 5 marked and stops, giving 5→5. For 5→6→5 it
     * marks 6, then 5, then finds 6 marked, giving 5→6→5. The starting id is never marked, which
     * is why one repeat appears.
     */
    @Override
    public ClassificationLabel getClassificationLabel(Object prof_label_id, Map<Long, Boolean> visitedMap) throws Exception {
        ClassificationLabel classificationLabel = new ClassificationLabel();
        Criteria c = new Criteria(Column.getColumn("RAClasProfLabels", "PROFILE_LABEL_ID"), prof_label_id, QueryConstants.EQUAL);
        DataObject dob = CommonUtil.getPersistence().get("RAClasProfLabels", c);
        Row row = dob.getFirstRow("RAClasProfLabels");
        classificationLabel.setName((String) row.get("LABEL_NAME"));
        if (row.get("PARENT_PROFILE_LABEL_ID") != null && visitedMap.get((Long) row.get("PARENT_PROFILE_LABEL_ID")) == null) { //If not checked then it may cause infinite looping if parent label points to the same label
            visitedMap.put((Long) row.get("PARENT_PROFILE_LABEL_ID"), true);
            classificationLabel.setParentLabel(getClassificationLabel((long) row.get("PARENT_PROFILE_LABEL_ID"), visitedMap));
        }
        classificationLabel.setProfLabelId((Long) row.get("PROFILE_LABEL_ID"));
        return classificationLabel;

    }

    @Override
    public ClassificationLabel addClassLabel(ClassificationLabel classificationLabel) throws Exception {
        DataObject dob = CommonUtil.getPersistence().constructDataObject();
        ClassificationLabel parentLabel = classificationLabel.getParentLabel();

        Row row = new Row("RAClasProfLabels");
        row.set("LABEL_NAME", classificationLabel.getName());
        // Without a parent the column is left unset, so the new label is a root.
        if (parentLabel != null) {
            row.set("PARENT_PROFILE_LABEL_ID", parentLabel.getProfLabelId());
        }
        dob.addRow(row);
        CommonUtil.getPersistence().add(dob);
        // The generated key is read from the row after the add, so the caller gets back the same
        // object with its PROFILE_LABEL_ID filled in.
        classificationLabel.setProfLabelId((Long) row.get("PROFILE_LABEL_ID"));
        return classificationLabel;

    }

    /**
     * Order matters: checkForErrors runs before anything is written, so a duplicate name changes
     * nothing, and the rule set is created or updated before the row is built because a new rule
     * set's id exists only after createOrUpdateRuleSet sets it on the profile.
     */
    @Override
    public boolean saveOrUpdateProfile(ClassificationProfile classificationProfile) throws Exception {
        DataObject dataObj = new WritableDataObject();
        checkForErrors(classificationProfile);
        Row row = new Row("RAClassifficationProfile");
        long profileId = -1;
        if (classificationProfile.getProfile_id() != null) {
            profileId = (int) classificationProfile.getProfile_id();
            row.set("PROFILE_ID", profileId);
            // For an existing profile the current row is loaded, so that updateRow with the new
            // row, which carries the same PROFILE_ID, replaces its values in place.
            dataObj = getDataObjByProfId(profileId);
        }
        ruleSetRepository.createOrUpdateRuleSet(classificationProfile);
        row.set("RULESET_ID", classificationProfile.getRuleSetId());
        row.set("PRIORITY_ID", Long.valueOf(classificationProfile.getPriorityId()));
        // The name is trimmed here and in checkForErrors, so " A " and "A" count as the same name.
        row.set("NAME", classificationProfile.getProfileName().trim());
        row.set("DESCRIPTION", classificationProfile.getDescription());
        row.set("PROFILE_LABEL_ID", classificationProfile.getLabel().getProfLabelId());
        row.set("IS_ENABLED", classificationProfile.isEnabled());
        if (classificationProfile.getProfile_id() != null) {
            dataObj.updateRow(row);
            CommonUtil.getPersistence().update(dataObj);
        } else {
            dataObj.addRow(row);
            CommonUtil.getPersistence().add(dataObj);
        }
        // Copies the key back, so a newly added profile leaves with its generated PROFILE_ID.
        classificationProfile.setProfile_id(row.get("PROFILE_ID"));
        return true;
    }

    /**
     * Throws, rather than returning false, when another profile already has the trimmed name. On
     * update the profile's own id is excluded, so saving it under its unchanged name passes.
     */
    private boolean checkForErrors(ClassificationProfile classificationProfile) throws Exception {
        //Check if the name already exists
        Criteria cri = new Criteria(Column.getColumn("RACLASSIFFICATIONPROFILE", "NAME"), classificationProfile.getProfileName().trim(), QueryConstants.EQUAL);
        if (classificationProfile.getProfile_id() != null) {
            cri = cri.and(new Criteria(Column.getColumn("RACLASSIFFICATIONPROFILE", "PROFILE_ID"), classificationProfile.getProfile_id(), QueryConstants.NOT_EQUAL));
        }
        DataObject dataDO = CommonUtil.getPersistence().get("RACLASSIFFICATIONPROFILE", cri);
        if (!dataDO.isEmpty()) {
            throw new Exception("dsp.risk_analysis.classification.duplicate_name");
        }
        return true;
    }

    @Override
    public ClassificationProfile getClassificationProfile(long profId) throws Exception {
        Criteria c = new Criteria(Column.getColumn("RAClassifficationProfile", "PROFILE_ID"), profId, QueryConstants.EQUAL);
        DataObject dataObj = CommonUtil.getPersistence().get("RAClassifficationProfile", c);
        Row row = dataObj.getFirstRow("RAClassifficationProfile");
        return getClassificationProfile(row);
    }

    /**
     * Builds a full profile from one row, issuing further queries for scan sources, every label in
     * the table, the profile's own label chain and the rule-set map, so each profile in a list
     * reloads the whole label list.
     */
    private ClassificationProfile getClassificationProfile(Row row) throws Exception {
        ClassificationProfile classificationProfile = new ClassificationProfile();
        classificationProfile.setEnabled((Boolean) row.get("IS_ENABLED"));
        classificationProfile.setPriorityId((int) row.get("PRIORITY_ID"));
        classificationProfile.setProfile_id((Long) row.get("PROFILE_ID"));
        classificationProfile.setProfileName((String) row.get("NAME"));
        classificationProfile.setFileScansourceList(fileScanRepository.getScanSourceListsForProfile((Long) row.get("PROFILE_ID")));
        classificationProfile.setLabelList(getClassificationlabelsList());
        classificationProfile.setDescription((String) row.get("DESCRIPTION"));
        classificationProfile.setLabel(getClassificationLabel(row.get("PROFILE_LABEL_ID"), new HashMap<>()));
        classificationProfile.setRuleSetId((Long) row.get("RULESET_ID"));
        classificationProfile.setProfTypeMap(RulesManager.getInstance().getRuleSets(classificationProfile.getRuleSetId(), "DATA_CLASSIFICATION"));
        return classificationProfile;
    }

    @Override
    public void deleteOldProfileRows(Object classProfId) throws Exception {
        Criteria c = new Criteria(Column.getColumn("RAClassifficationProfile", "PROFILE_ID"), classProfId, QueryConstants.EQUAL);
        CommonUtil.getPersistence().delete(c);
        // After the delete, the remaining profiles are renumbered 1, 2, 3 and so on in the order
        // getProfilesList returns them, closing the gap; deleting one of four profiles leaves
        // priorities 1 to 3. Each update finds its row by name, which checkForErrors keeps unique.
        int priorityId = 1;
        //After deleting an entry update the list
        for (ClassificationProfile classificationProfile : getProfilesList()) {
            updatePriorityIdByProfile(classificationProfile.getProfileName(), priorityId++);
        }
    }

    @Override
    public void enableDisableProfile(Object classProfId, boolean status) throws Exception
    {
        // Reads the current row so only IS_ENABLED changes before it is written back.
        Criteria c = new Criteria(Column.getColumn("RAClassifficationProfile", "PROFILE_ID"), classProfId, QueryConstants.EQUAL);
        DataObject dataObj = CommonUtil.getPersistence().get("RAClassifficationProfile", c);
        Row row = dataObj.getFirstRow("RAClassifficationProfile");
        row.set("IS_ENABLED", status);
        dataObj.updateRow(row);
        CommonUtil.getPersistence().update(dataObj);
    }

    /**
     * Both overloads do a read-modify-write of PRIORITY_ID on one row, matched by name here and by
     * id in the other.
     */
    @Override
    public void updatePriorityIdByProfile(String profileName, long priorityId) throws Exception {
        Criteria c = new Criteria(Column.getColumn("RAClassifficationProfile", "NAME"), profileName, QueryConstants.EQUAL);
        DataObject dataObj = CommonUtil.getPersistence().get("RAClassifficationProfile", c);
        Row row = dataObj.getFirstRow("RAClassifficationProfile");
        row.set("PRIORITY_ID", priorityId);
        dataObj.updateRow(row);
        CommonUtil.getPersistence().update(dataObj);
    }

    @Override
    public void updatePriorityIdByProfile(long profileId, long priorityId) throws Exception {
        Criteria c = new Criteria(Column.getColumn("RAClassifficationProfile", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
        DataObject dataObj = CommonUtil.getPersistence().get("RAClassifficationProfile", c);
        Row row = dataObj.getFirstRow("RAClassifficationProfile");
        row.set("PRIORITY_ID", priorityId);
        dataObj.updateRow(row);
        CommonUtil.getPersistence().update(dataObj);
    }

    /**
     * Sets many priorities in one write. Entries such as {PROFILE_ID: 7, PRIORITY_ID: 2} are ORed
     * into one criterion that fetches all their rows in a single query. Each entry's own criterion
     * is kept as a map key to pick its row out of that result, and all rows are then written by
     * one persistence call.
     */
    @Override
    public void updateProfilePriorities(JSONArray jsonArray) throws Exception
    {
        HashMap<Criteria, Long> profileIdCriteriaToPriorityList = new HashMap<>();
        Criteria overAllCriteria = null;
        for(int i =0;i<jsonArray.length();i++)
        {
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
            Long profileId = jsonObject.getLong("PROFILE_ID");
            Long priority = jsonObject.getLong("PRIORITY_ID");
            Criteria c = new Criteria(Column.getColumn("RAClassifficationProfile", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
            profileIdCriteriaToPriorityList.put(c,priority);
            if (overAllCriteria != null)
            {
                overAllCriteria = overAllCriteria.or(c);
            }
            else
            {
                overAllCriteria = c;
            }
        }
        DataObject dataObj = CommonUtil.getPersistence().get("RAClassifficationProfile", overAllCriteria);
        for(Map.Entry<Criteria,Long> map : profileIdCriteriaToPriorityList.entrySet())
        {
            Criteria cri = map.getKey();
            Long priorityId = map.getValue();
            Row row = dataObj.getRow("RAClassifficationProfile",cri);
            row.set("PRIORITY_ID", priorityId);
            dataObj.updateRow(row);
        }
        CommonUtil.getPersistence().update(dataObj);
    }


    /**
     * Fetches the DataObject holding the profile's current row, for saveOrUpdateProfile to update.
     */
    private DataObject getDataObjByProfId(long profId) throws Exception {
        Criteria c = new Criteria(Column.getColumn("RAClassifficationProfile", "PROFILE_ID"), profId, QueryConstants.EQUAL);
        DataObject dataObj = CommonUtil.getPersistence().get("RAClassifficationProfile", c);
        return dataObj;
    }
}
