/*
 * A base report input that holds an input name and supplies defaults for subclasses to override.
 * The input map is the name itself, the value written is null under that name, the export header
 * adds nothing and getInputValue returns null.
 */
package com.calvodex.dsp.framework.objects.reports.view.inputs;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ReportViewInput {

    private static Logger logger = Logger.getLogger(ReportViewInput.class.getName());
    private String inputName = null;
    /**
     * Left null here; only a subclass can assign it.
     */
    protected Long reportInputID;

    public ReportViewInput(String inputName) {
        // Each construction logs the input name at INFO.
        logger.log(Level.INFO, inputName);
        this.inputName = inputName;
    }

    public String getInputName() {
        return inputName;
    }
    
    public Long getReportInputID(){
        return reportInputID;
     }
    public Object getInputMap(Long report_id) throws Exception {
        return getInputName();
    }

    public void setInputValue(Object inputDataMap, Map<String, Object> reportInputMap) throws Exception {
        reportInputMap.put(inputName, null);
    }
    
    public void getExportTimeHeader(JSONObject inputDataMap, Map<String, Object> reportInputMap) throws Exception {
       
    }

	public Object getInputValue(JSONObject jsonObject) throws Exception{
		
		return null;
	}
}
