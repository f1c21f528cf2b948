/*
 * Holds the outcome of classifying one file: a classified flag, a result string, the file name and
 * a label name. The constructor and setters store values as given and the getters return them,
 * with no checks or defaults applied.
 */
package com.calvodex.dsp.riskanalysis.classification.objects;

public class ClassifiedTaskInfo
{
	private boolean isFileclassified;
	private String result;
	private String fileName;
	private String labelname;
	
	public boolean isFileclassified() {
		return isFileclassified;
	}
	public String getResult() {
		return result;
	}
	public String getFileName() {
		return fileName;
	}
	public String getLabelname() {
		return labelname;
	}
	public void setFileclassified(boolean isFileclassified) {
		this.isFileclassified = isFileclassified;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public void setLabelname(String labelname) {
		this.labelname = labelname;
	} 
	/** All argument constructor
	 * @param isFileclassified
	 * @param result
	 * @param fileName
	 * @param labelname
	 */
	public ClassifiedTaskInfo(boolean isFileclassified, String result, String fileName, String labelname ) {
		this.isFileclassified = isFileclassified;
		this.result = result;
		this.fileName = fileName;
		this.labelname =labelname;
	}
	/**
	 * Leaves the three strings null and the flag false until setters fill them.
	 */
	public ClassifiedTaskInfo() {}

}
