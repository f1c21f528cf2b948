/*
 * Base report input that holds only an input name. Its hooks for setting values, initializing,
 * export headers and changing criteria do nothing, or record just the name, so subclasses supply
 * the real behaviour.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.reportinputs;

import com.adventnet.ds.query.SelectQueryImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ReportInput {

    private static Logger logger = Logger.getLogger("FileAnalysisLogger");
    protected String inputName = null;

    /**
     * Ignores report_id and returns the input name.
     */
    public Object getInputMap(Long report_id) {
        return getInputName();
    }

    public ReportInput(String inputName) {
        // The name is logged at INFO each time an input is constructed.
        logger.log(Level.INFO, inputName);
        this.inputName = inputName;
    }

    /**
     * Leaves inputName null, so setInputValue would then store its null value under a null key.
     */
    public ReportInput() {
    }

    public String getInputName() {
        return inputName;
    }

    /**
     * Puts this input's name into the map with a null value, overwriting any value already stored
     * under that name. inputDataMap is not read.
     */
    public void setInputValue(Object inputDataMap, Map<String, Object> reportInputMap) {
        reportInputMap.put(inputName, null);
    }

    public void initialize(Object reportInputValue) {
    }

    public void getExportTimeHeader(JSONObject inputDataMap, Map<String, Object> reportInputMap) {
    }

    public void modifyCriteria(SelectQueryImpl sq, HashMap<String, Object> criteriaMap) {
    }
}
