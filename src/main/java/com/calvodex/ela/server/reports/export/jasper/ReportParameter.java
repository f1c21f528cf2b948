/*
 * Acts both as the report's parameter map (it is a HashMap) and as a data source whose rows are
 * sub-reports. Each next() takes the next registered data handler. When that handler is an
 * ExportDataModel, its getExportData result for the stored SearchQueryParams and status becomes
 * the current JasperResponseDetails, and getFieldValue hands out its JRXML, parameters and data
 * source. setSearchQueryParams and setStatus should therefore run before filling starts.
 */
package com.calvodex.ela.server.reports.export.jasper;

import com.adventnet.la.Reports.ReportStatusUpdater;
import com.calvodex.ela.server.common.export.ExportDataModel;

import java.util.ArrayList;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class ReportParameter extends HashMap implements JRDataSource{
    private JasperResponseDetails jrd = null;
    private ArrayList<Object> dataHandlers = new ArrayList<Object>();
    private int processingIndex = 0;
    private ReportStatusUpdater status = null;
    private SearchQueryParams sqp = null;

    public ReportParameter(){
        super();
    }

    public void setSearchQueryParams(SearchQueryParams sqp){
        this.sqp = sqp;
    }

    public void setStatus(ReportStatusUpdater status){
        this.status = status;
    }

    public void addDataHandler(Object dataHandler){
        dataHandlers.add(dataHandler);
    }

    /**
     * Returns handlers in insertion order, and null once all have been used. processingIndex only
     * moves forward, so the list is read once.
     */
    public Object getDataHandler(){
        Object handler = null;
        if(processingIndex < dataHandlers.size()){
            handler = dataHandlers.get(processingIndex);
            processingIndex++;
        }
        return handler;
    }

    public boolean next() throws JRException{
        Object handler = getDataHandler();
        // A handler that is not an ExportDataModel ends the iteration, and handlers after it are
        // never reached.
        if(handler != null &&  handler instanceof ExportDataModel){
            ExportDataModel exportDataModel = (ExportDataModel)handler;
            jrd = exportDataModel.getExportData(sqp,status);
            return true;
        }
        return false;
    }

    public Object getFieldValue(JRField field) throws JRException{
        String name = field.getName();
            if(name.equals("REPORT")){
                // processingIndex has already moved past the current handler, so this is its
                // 1-based position, for example "1" for the first row.
                return String.valueOf(processingIndex);
            }else if(name.equals("SUB_JRXML")){
                // jrd is null until a next() call succeeds, so these fields need a successful
                // next() first.
                return jrd.getReportJasperXML();
            }else if(name.equals("SUB_PARAM")){
                return jrd.getReportParam();
            }else if(name.equals("SUB_DATA")){
                return jrd.getReportDS();
            } else {
                return null;
            }
    }
}
