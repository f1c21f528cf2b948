/*
 * Feeds table rows to a JasperReports export one row at a time, pulling rows in JSON batches from
 * a table data source's iterator. The constructor picks the data source, loads the first batch and
 * records the total in the ReportStatusUpdater. Each next() call advances through the batch and
 * the updater's completed count, and the run stops on a force stop or once completed reaches
 * total. Field reads then use the row and column structure that the last move stored.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.export;

import com.adventnet.la.Reports.ReportStatusUpdater;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.export.BaseDBTableDataSource;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.export.BaseTableDataSource;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.export.TableRowExportIterator;

import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.data.JRAbstractBeanDataSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a datasource
 */
public class TableDynamicDataSource extends JRAbstractBeanDataSource {
    /**
     * Batch iterator from the data source; replaced on every moveFirst.
     */
    private TableRowExportIterator<JSONArray> iter = null;
    /**
     * Current batch; stays null when the iterator had no first batch, which makes next() return
     * false.
     */
    private JSONArray rows = null;
    private JSONObject currentRow = null;
    private List<Map.Entry<String, String>> structure = null;
    /**
     * Position of the next unread row in rows.
     */
    private int index = 0;
    /**
     * Lets an export with zero rows still yield one record, once.
     */
    private boolean isStarted = true;
    private BaseTableDataSource baseTableDataSource = null;
    private ReportStatusUpdater statusUpdater = null;

    /**
     * Exceptions while choosing the data source or loading the first batch are printed and not
     * rethrown.
     */
    public TableDynamicDataSource(JSONObject request, ReportStatusUpdater statusUpdater) {
        super(true);
        try {
            this.statusUpdater = statusUpdater;
            statusUpdater.setStatus(2);
            // A request may carry a ready data source object under EXPORT_HANDLER; otherwise one
            // is built from the request.
            if(request.has("EXPORT_HANDLER")){
                baseTableDataSource = (BaseTableDataSource)request.get("EXPORT_HANDLER");
            }else {
                baseTableDataSource = BaseDBTableDataSource.getDataSource(request);
            }
            moveFirst();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Starts over with a new iterator, loads the first batch if there is one, and stores the
     * iterator's total count as the expected number of entries.
     */
    public void moveFirst() throws JRException {
        iter = baseTableDataSource.iterator();
        index = 0;
        if (iter.hasNext()) {
            rows = iter.next();
        }
        statusUpdater.setTotalEntries(iter.getTotalCount());
    }

    public boolean next() throws JRException {
        // With a total of zero, the first call returns true with no current row, so every field
        // reads null. The next call finds completed 0 >= total 0 and returns false.
        if (iter.getTotalCount() == 0 && isStarted) {
            isStarted = false;
            return true;
        }
        // Example with batches of two rows and total 3: calls one and two read batch one, call
        // three loads batch two, and call four stops because completed 3 >= 3.
        if (rows == null || statusUpdater.isForceStop() || (statusUpdater.getCompletedEntries() >= statusUpdater.getTotalEntries())) {
            return false;
        }
        if (index < rows.length()) {
            moveCurrentObject();
            return true;
        }
        if (iter.hasNext()) {
            index = 0;
            rows = iter.next();
            // An empty batch from the iterator ends the run.
            if (rows.length() == 0) {
                return false;
            }
            moveCurrentObject();
            return true;
        }
        return false;
    }

    /**
     * The current row's value of the field's name (the column's table and column name, as the
     * table's report and the rows both name it), as text.
     */
    public Object getFieldValue(JRField jrField) throws JRException {
        // The combined row text is given only when a row and a structure are both set; a report
        // field of any other name reads that key from the row.
        if (currentRow != null && "ROW".equals(jrField.getName()) && structure != null) {
            return getRowText();
        }
        // Absent keys and an unset row read as null; other values are turned into text with
        // toString.
        Object value = currentRow == null ? null : currentRow.opt(jrField.getName());
        return value == null ? null : value.toString();
    }

    /**
     * The whole row as one line, each exported column as "display name: value" (the field ROW of the
     * packaged row report, on which a table without a report of its own is printed).
     */
    private String getRowText() {
        // For the structure [(A, Host), (B, IP)] and the row {A: x}, the result is "Host: x    IP:
        // ", with four spaces between columns and an empty text for a missing value.
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> column : structure) {
            Object value = currentRow.opt(column.getKey());
            text.append(text.length() == 0 ? "" : "    ").append(column.getValue()).append(": ").append(value == null ? "" : value);
        }
        return text.toString();
    }

    /**
     * Keeps the row whose values the fields read next, and the column structure that names them.
     */
    protected void setCurrentObject(JSONObject row, List<Map.Entry<String, String>> structure) throws JSONException {
        currentRow = row;
        this.structure = structure;
    }

    /**
     * Counts the row as completed before reading it; next() compares this count with the total.
     * The index moves on only after the row is stored.
     */
    private void moveCurrentObject(){
        try {
            statusUpdater.incrementCompletedEntries();
            setCurrentObject(rows.getJSONObject(index),baseTableDataSource.getStructure());
            index++;
        }catch(JSONException exception){
            exception.printStackTrace();
        }
    }
}
