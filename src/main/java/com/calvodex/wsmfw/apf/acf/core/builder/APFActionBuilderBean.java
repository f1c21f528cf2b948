/*
 * Holds one action's input together with the URL bean and API bean that a builder makes from it,
 * plus any exception the builder recorded. build() reads a builder class name from the
 * APFActionBuilders table using the input's builder id, creates that class by reflection and
 * passes this bean to its doBuild. The builders shown here catch their own failures and store them
 * with setException, so a caller should check getException after build returns.
 */
package com.calvodex.wsmfw.apf.acf.core.builder;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;

import java.io.Serializable;

public class APFActionBuilderBean implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private APFActionInput actionInput = null;
	private APFAPIURLBean urlBuilder = null;
	private APFAPIBean apiBuilder = null;
	private Exception exception = null;
	
	public APFActionBuilderBean()
	{
		
	}
	
	public APFActionBuilderBean(APFActionInput actionInput)
	{
		this.actionInput = actionInput;
	}
	
	public APFActionBuilderBean build() throws Exception
	{
		// The action input must be set before build is called, because its builder id selects the
		// row.
		Row builderRow = (Row) DBUtil.getRowFromTable("APFActionBuilders", "BUILDER_ID", this.actionInput.getBuilderId());
		// The named class needs a public no-argument constructor and must implement
		// APFActionBuilderInterface; otherwise the reflection or cast exception propagates out of
		// build.
		APFActionBuilderInterface builderClass = (APFActionBuilderInterface) Class.forName((String) builderRow.get("BUILDER_CLASS")).newInstance();
		
		builderClass.doBuild(this);
		
		// Returns this bean so the caller can read its getters straight after the call.
		return this;
	}
	
	//Getters & Setters
	
	public void setActionInput(APFActionInput actionInput) { this.actionInput = actionInput;  }
	
	public void setURLBuilder(APFAPIURLBean urlBuilder) { this.urlBuilder = urlBuilder; }
	
	public void setApiBuilder(APFAPIBean apiBuilder) { this.apiBuilder = apiBuilder; }
	
	public void setException(Exception exception) { this.exception = exception;  }
	
	public APFActionInput getActionInput() { return actionInput; }
	
	public APFAPIURLBean getURLBuilder() { return urlBuilder; }
	
	public APFAPIBean getApiBuilder() { return apiBuilder; }
	
	public Exception getException() { return exception; }
}
