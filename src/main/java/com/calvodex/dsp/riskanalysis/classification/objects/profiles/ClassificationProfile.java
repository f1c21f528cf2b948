/*
 * Describes one classification profile. It holds a name and description, a single label plus a
 * list of labels, scan sources, a criteria list with one further criteria entry kept apart, an
 * untyped map, priority and rule-set ids and an enabled flag. The class does no work of its own:
 * the twelve-argument constructor or the setters fill the fields and the getters return them.
 * Lists and the map are stored by reference rather than copied. Nothing ties label to labelList or
 * newCriteria to criteriaList, so keeping them consistent is up to the code that fills the
 * profile.
 */
package com.calvodex.dsp.riskanalysis.classification.objects.profiles;

import com.calvodex.dsp.riskanalysis.classification.objects.FileScanSource;

import java.util.HashMap;
import java.util.List;

public class ClassificationProfile {
	private String profileName;
	private String description;
	private ClassificationLabel label;
	/**
	 * Typed as Object, so readers must know the real id type and cast the value that getProfile_id
	 * returns.
	 */
	private Object profile_id;
	private List<ClassificationLabel> labelList;
	private List<FileScanSource> fileScansourceList;
	private List<Criteria> criteriaList;
	private Criteria newCriteria;
	/**
	 * A raw HashMap with no key or value types, so entries are not type-checked and values read
	 * from it need casts.
	 */
	private HashMap profTypeMap;
	/**
	 * Both ids are primitive longs and default to 0 when the no-argument constructor is used.
	 */
	private long priorityId;
	private long ruleSetId;
	/**
	 * Exposed as the boolean property enabled, through isEnabled() and setEnabled().
	 */
	private boolean isEnabled;
	
	/**
	 * 
	 * @param profileName
	 */
	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}
	/**
	 * 
	 * @param description
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * 
	 * @param label
	 */
	public void setLabel(ClassificationLabel label) {
		this.label = label;
	}
	/**
	 * 
	 * @param profile_id
	 */
	public void setProfile_id(Object profile_id) {
		this.profile_id = profile_id;
	}
	/**
	 * 
	 * @param labelList
	 */
	public void setLabelList(List<ClassificationLabel> labelList) {
		this.labelList = labelList;
	}
	/**
	 * 
	 * @param fileScansourceList
	 */
	public void setFileScansourceList(List<FileScanSource> fileScansourceList) {
		this.fileScansourceList = fileScansourceList;
	}
	/**
	 * 
	 * @param criteriaList
	 */
	public void setCriteriaList(List<Criteria> criteriaList) {
		this.criteriaList = criteriaList;
	}
	/**
	 * 
	 * @param newCriteria
	 */
	public void setNewCriteria(Criteria newCriteria) {
		this.newCriteria = newCriteria;
	}
	/**
	 * 
	 * @param profTypeMap
	 */
	public void setProfTypeMap(HashMap profTypeMap) {
		this.profTypeMap = profTypeMap;
	}
	/**
	 * 
	 * @param priorityId
	 */
	public void setPriorityId(long priorityId) {
		this.priorityId = priorityId;
	}
	/**
	 * 
	 * @param ruleSetId
	 */
	public void setRuleSetId(long ruleSetId) {
		this.ruleSetId = ruleSetId;
	}
	/**
	 * 
	 * @param isEnabled
	 */
	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}
	
	public String getProfileName() {
		return profileName;
	}
	public String getDescription() {
		return description;
	}
	public ClassificationLabel getLabel() {
		return label;
	}
	public Object getProfile_id() {
		return profile_id;
	}
	public List<ClassificationLabel> getLabelList() {
		return labelList;
	}
	public List<FileScanSource> getFileScansourceList() {
		return fileScansourceList;
	}
	public List<Criteria> getCriteriaList() {
		return criteriaList;
	}
	public Criteria getNewCriteria() {
		return newCriteria;
	}
	public HashMap getProfTypeMap() {
		return profTypeMap;
	}
	public long getPriorityId() {
		return priorityId;
	}
	public long getRuleSetId() {
		return ruleSetId;
	}
	/**
	 * @return isEnabled
	 */
	public boolean isEnabled() {
		return isEnabled;
	}
	
	/**
	 *  All field constructor
	 * @param profileName
	 * @param desc
	 * @param selectedLabel
	 * @param profile_id
	 * @param labelList
	 * @param fileScansourceList
	 * @param criteriaList
	 * @param newCriteria
	 * @param profTypeMap
	 * @param priorityId
	 * @param ruleSetId
	 * @param isEnabled
	 */
	public ClassificationProfile(String profileName, String desc, ClassificationLabel selectedLabel,
			Object profile_id, List<ClassificationLabel> labelList, List<FileScanSource> fileScansourceList,
			List<Criteria> criteriaList, Criteria newCriteria, HashMap profTypeMap, long priorityId, long ruleSetId,
			boolean isEnabled) {
		this.profileName = profileName;
		// The desc and selectedLabel parameters fill the description and label fields, whose names
		// differ from theirs.
		this.description = desc;
		this.label = selectedLabel;
		this.profile_id = profile_id;
		this.labelList = labelList;
		this.fileScansourceList = fileScansourceList;
		this.criteriaList = criteriaList;
		this.newCriteria = newCriteria;
		this.profTypeMap = profTypeMap;
		this.priorityId = priorityId;
		this.ruleSetId = ruleSetId;
		this.isEnabled = isEnabled;
	}
	
	public ClassificationProfile() {}
	
}
