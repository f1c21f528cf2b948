/*
 * Describes one source that files are scanned from, by object name, source name, a numeric
 * data-source id and a selection flag. It only holds values: the constructor and setters store
 * them as given and the getters return them unchanged.
 */
package com.calvodex.dsp.riskanalysis.classification.objects;

public class FileScanSource
{
	private String object_name;
	private String sourceName;
	/**
	 * A primitive long, so an instance built with the no-argument constructor reports id 0 rather
	 * than null.
	 */
	private long datSourceId;
	private boolean isSelected;
	
	
	public String getObject_name() {
		return object_name;
	}
	public String getSourceName() {
		return sourceName;
	}
	public long getDatSourceId() {
		return datSourceId;
	}
	public boolean isSelected() {
		return isSelected;
	}
	public void setObject_name(String object_name) {
		this.object_name = object_name;
	}
	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}
	public void setDatSourceId(long datSourceId) {
		this.datSourceId = datSourceId;
	}
	/**
	 * The boolean property follows the JavaBean pattern, read by isSelected() and written by
	 * setSelected().
	 */
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	
	/**
	 * All argument constructor
	 * @param object_name
	 * @param sourceName
	 * @param datSourceId
	 * @param isSelected
	 */
	public FileScanSource(String object_name, String sourceName, long datSourceId, boolean isSelected) {
		this.object_name = object_name;
		this.sourceName = sourceName;
		this.datSourceId = datSourceId;
		this.isSelected = isSelected;
	}
	
	public FileScanSource() {}
	
}
