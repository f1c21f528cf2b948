/*
 * Names a classification label with a numeric profile-label id, an optional parent label and the
 * scan sources tied to it. Labels can form a chain through parentLabel. Nothing in this class
 * walks that chain, so any traversal, and any guard against a label becoming its own ancestor,
 * lies with callers.
 */
package com.calvodex.dsp.riskanalysis.classification.objects.profiles;

import com.calvodex.dsp.riskanalysis.classification.objects.FileScanSource;

import java.util.List;

public class ClassificationLabel {
	
	private String name;
	private long profLabelId;
	private ClassificationLabel parentLabel;
	/**
	 * The list reference is stored as given, not copied, so later changes to the caller's list
	 * show up here.
	 */
	private List<FileScanSource> fileScanSourceList;
	
		
	public String getName() {
		return name;
	}
	public long getProfLabelId() {
		return profLabelId;
	}
	public ClassificationLabel getParentLabel() {
		return parentLabel;
	}
	public List<FileScanSource> getFileScanSourceList() {
		return fileScanSourceList;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setProfLabelId(long profLabelId) {
		this.profLabelId = profLabelId;
	}
	public void setParentLabel(ClassificationLabel parentLabel) {
		this.parentLabel = parentLabel;
	}
	public void setFileScanSourceList(List<FileScanSource> fileScanSourceList) {
		this.fileScanSourceList = fileScanSourceList;
	}
	
	/**
	 * All field constructor
	 * @param name
	 * @param profLabelId
	 * @param parentLabel
	 * @param fileScanSourceList
	 */
	public ClassificationLabel(String name, long profLabelId, ClassificationLabel parentLabel,
			List<FileScanSource> fileScanSourceList) {
		this.name = name;
		this.profLabelId = profLabelId;
		this.parentLabel = parentLabel;
		this.fileScanSourceList = fileScanSourceList;
	}
	
	public ClassificationLabel() {}
	
	/**
	 * Returns only the name, so a label prints as its name, and a label with no name set yields
	 * null.
	 */
	@Override
	public String toString() {
		return this.name;
		}
	
}
