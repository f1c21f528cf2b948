/*
 * Bundles what is needed to classify one file: its name, metadata name and MIME type, the scan
 * source it came from, a domain id, the classification profile, entity findings and a policy
 * broker. Only a no-argument constructor exists, so an instance is filled field by field with
 * setters, and any field left unset stays null, or 0 for the domain id. The setters assign the
 * passed objects directly without copying them. Callers that share a FileScanSource or
 * ClassificationProfile between instances therefore see each other's changes.
 */
package com.calvodex.dsp.riskanalysis.classification.objects;

import com.calvodex.dsp.riskanalysis.analyzer.RAEntityFindings;
import com.calvodex.dsp.riskanalysis.classification.objects.profiles.ClassificationProfile;
import com.calvodex.fap.common.server.dlp.PolicyBroker;

public class FiletoClassifyInfo {
	
	private String fileName;
	private String metaDataName;
	private String mimeType;
	private FileScanSource fileTypeSource;
	private long domainId;
	private ClassificationProfile classificationProfile;
	private RAEntityFindings raEntityFindings;
	/**
	 * This class neither creates nor inspects the PolicyBroker or the RAEntityFindings. It only
	 * stores the references and returns them.
	 */
	private PolicyBroker policyBroker;
	
	/**
	 * @return fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @return metaDataName
	 */
	public String getMetaDataName() {
		return metaDataName;
	}

	/**
	 * @return mimeType
	 */
	public String getMimeType() {
		return mimeType;
	}

	/**
	 * @return fileTypeSource
	 */
	public FileScanSource getFileTypeSource() {
		return fileTypeSource;
	}

	/**
	 * @return domainId
	 */
	public long getDomainId() {
		return domainId;
	}

	/**
	 * @return classificationProfile
	 */
	public ClassificationProfile getClassificationProfile() {
		return classificationProfile;
	}

	/**
	 * @return raEntityFindings
	 */
	public RAEntityFindings getRaEntityFindings() {
		return raEntityFindings;
	}
	
	/**
	 * @return policyBroker
	 */
	public PolicyBroker getPolicyBroker() {
		return policyBroker;
	}

	/**
	 * @param fileName
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @param metaDataName
	 */
	public void setMetaDataName(String metaDataName) {
		this.metaDataName = metaDataName;
	}

	/**
	 * @param mimeType
	 */
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * @param fileTypeSource
	 */
	public void setFileTypeSource(FileScanSource fileTypeSource) {
		this.fileTypeSource = fileTypeSource;
	}

	/**
	 * @param domainId
	 */
	public void setDomainId(long domainId) {
		this.domainId = domainId;
	}

	/**
	 * @param classificationProfile
	 */
	public void setClassificationProfile(ClassificationProfile classificationProfile) {
		this.classificationProfile = classificationProfile;
	}

	/**
	 * @param raEntityFindings
	 */
	public void setRaEntityFindings(RAEntityFindings raEntityFindings) {
		this.raEntityFindings = raEntityFindings;
	}
	
	/**
	 * @param policyBroker
	 */
	public void setPolicyBroker(PolicyBroker policyBroker) {
		this.policyBroker = policyBroker;
	}
	public FiletoClassifyInfo() {}
}
