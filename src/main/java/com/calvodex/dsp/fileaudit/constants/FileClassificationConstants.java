/*
 * String keys for file classification data, such as the classification, risk level, file name and
 * user name.
 */
package com.calvodex.dsp.fileaudit.constants;

public class FileClassificationConstants {
	
	public static final String SERVER_ID="SERVER_ID";
	public static final String CLASSIFICATION="ClassificationValue";
	public static final String CLASSIFICATION_ID="ClassificationId";
	public static final String RISK_LEVEL="RiskLevel";
	public static final String FILE_NAME="FileName";
	public static final String USER_NAME="UserName";
	public static final String ENFORCE = "Enforce";
	/**
	 * Unlike the other values, this one is a phrase with a space and lower-case letters.
	 */
	public static final String RISK_ASSESSMENT = "Risk assessment";
	public static final String CLASSIFICATION_DATA = "ClassificationData";
	

}
