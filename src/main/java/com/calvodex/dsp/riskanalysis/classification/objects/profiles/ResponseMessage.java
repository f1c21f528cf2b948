/*
 * Pairs a text message with a ClassificationLabel so that one value can carry both. Either part
 * may be null, because the constructor and setters store values as given and nothing checks them.
 */
package com.calvodex.dsp.riskanalysis.classification.objects.profiles;

public class ResponseMessage {
	private String message;
	private ClassificationLabel classificationLabel;
	
	/**
	 * @return message
	 */
	public String getMessage() {
		return message;
	}
	/**
	 * @return classificationLabel
	 */
	public ClassificationLabel getClassificationLabel() {
		return classificationLabel;
	}
	/**
	 * @param message
	 */
	public void setMessage(String message) {
		this.message = message;
	}
	/**
	 * @param classificationLabel
	 */
	public void setClassificationLabel(ClassificationLabel classificationLabel) {
		this.classificationLabel = classificationLabel;
	}
	
	/**
	 * All field Construtor
	 * @param message
	 * @param classificationLabel
	 */
	public ResponseMessage(String message, ClassificationLabel classificationLabel) {
		this.message = message;
		this.classificationLabel = classificationLabel;
	}
	
	public ResponseMessage() {}
	
	
}
