/*
 * Serves rows held in memory to JasperReports, one row per next() call, and reports progress
 * through an optional ReportStatusUpdater. Rows are added with addRow or setDataList before
 * filling. setStatusUpdater then adds the current row count to the updater's total, and each
 * successful next() marks one entry complete. A force-stop request on the updater makes next() end
 * the iteration early.
 */
package com.calvodex.ela.server.reports.export.jasper;

import com.adventnet.la.Reports.ReportStatusUpdater;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.ArrayList;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.json.JSONArray;

public class ReportDataSource implements JRDataSource{
	protected ArrayList tableData = new ArrayList();
	/**
	 * -1 means "before the first row", so next() must be called before getFieldValue reads a row.
	 */
	protected int index = -1;
	protected ReportStatusUpdater status = null;

	public Object getFieldValue(JRField field) throws JRException {
	    try
	      {
	        // The field name is a 1-based column number: a field named "3" reads element 2 of the
	        // row. A non-numeric name yields an empty string, and a column past the row's end
	        // yields null.
	        int fieldId = Integer.valueOf(field.getName()).intValue();
	        Object obj = tableData.get(index);
	        Object data;
	        if(obj instanceof JSONArray){
                // For a JSONArray row, the whole converted list is returned, stringified below,
                // whatever the field number is.
                data = JSONUtil.convertJSONArrayToList((JSONArray)tableData.get(index));
	        }else{
                data = ((ArrayList)tableData.get(index)).get(fieldId - 1);
	        }

	        if (data instanceof String)
	          return (String)data;
	        
	        // Non-string values, including null, are turned into text with String.valueOf.
	        return String.valueOf(data);
	      }
	      catch (NumberFormatException e)
	      {
	        return "";
	      }
	      catch (IndexOutOfBoundsException e)
	      {
	        return null;
	      }
	      catch (Exception e)
	      {
	        e.printStackTrace();
	      }
	      return null;
	}
	
	public boolean next() throws JRException {
	    if((status != null) && (status.isForceStop())){
	      return false;
	    }
	    index += 1;
	    if (index < tableData.size()){
	      if(status != null){
	        status.incrementCompletedEntries();
	      }
	      return true;
	    }
	    return false;
	  }

	public void addRow(ArrayList list){
		tableData.add(list);
	}
	
	public ArrayList getDataList() {
    	return tableData;
  	}
  	
  	public ArrayList setDataList(ArrayList tableData) {
  		this.tableData = tableData;
    	return tableData;
  	}
    public void setStatusUpdater(ReportStatusUpdater status){
        this.status = status;
        // The updater must be non-null. The total uses tableData.size() at this moment, so rows
        // added afterward are not counted.
        status.updateReportStatus(1);
        Long total = status.getTotalEntries();
        if(total != 0){
          status.setTotalEntries(total + tableData.size());
        }else{
          status.setTotalEntries(tableData.size());
        }
    }
}
