/*
 * Holds one form's identity inside its owning CreatorApp: link name, private link key and id, all
 * set once by the constructor. addRecord always throws NotImplementedException, so records cannot
 * be added through a form.
 */
package com.calvodex.dsp.framework.component.base.creator.app.form;

import com.calvodex.dsp.framework.component.base.creator.app.CreatorApp;
import com.calvodex.dsp.framework.component.base.creator.app.processor.CreatorDataProcessor;

import org.apache.commons.lang3.NotImplementedException;
import org.json.JSONObject;

public class CreatorForm {
	private String privateKey;
	private String formLinkName;
	private CreatorApp creatorApp;
	private String processorClassName;
	private CreatorDataProcessor processor;
	private Long formId;
	
	private CreatorForm(){}

	/**
	 * Stores the values as given, with no null checks. CreatorApp passes a row's
	 * FORM_OR_REPORT_NAME, PRIVATE_LINK and FORM_OR_REPORT_ID.
	 */
	public CreatorForm(CreatorApp creatorApp, String formLinkName, String privateKey, Long formId) {
		this.creatorApp = creatorApp;
		this.formLinkName = formLinkName;
		this.privateKey = privateKey;
		this.formId = formId;
	}
	
	public boolean addRecord(JSONObject record) throws Exception{
		
		throw new NotImplementedException("Adding Data is yet to implement");
	}
}
