/*
 * Base class for per-module handlers that build a Category → ReportGroup → Report tree for
 * schedule reports. Subclasses supply the module id and the tree-building step. This class offers
 * the sub-tab lookup those subclasses use, merges previously saved report choices into a fresh
 * tree, and, as an observer, turns selected reports into DspScheduleCategoryReport rows.
 * reportHandler must be set by the subclass before getObject is used.
 */
package com.calvodex.dsp.schedule.functions;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.schedule.objects.Server;
import com.calvodex.dsp.schedule.objects.reports.categories.Category;
import com.calvodex.dsp.schedule.objects.reports.categories.CategoryTable;
import com.calvodex.dsp.schedule.objects.reports.categories.Report;
import com.calvodex.dsp.schedule.objects.reports.categories.ReportGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public abstract class CategoryHandler implements Handler,Observer{

    /**
     * This stays null unless a subclass constructor assigns it; getObject dereferences it.
     */
    protected ReportHandler reportHandler = null;
    /**
     * The logger is looked up by name, so every handler of every module writes to the same logger.
     */
    protected static Logger logger = Logger.getLogger("ScheduleReportLogger");

    protected abstract List<Category> getNewReportCategories(Object serverId) throws Exception;
    protected abstract  Long getModuleID();

    /**
     * Returns one CategoryTable (display name and id) per DspTotalSubTabs row mapped to this
     * module. Any exception is only printed, so a failure returns an empty or partial list rather
     * than throwing.
     */
    protected List<CategoryTable> getCategoryTables() throws Exception{
        List<CategoryTable> categoryTables = new ArrayList<>();
        try{
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspTotalSubTabs"));
        selectQuery.addSelectColumn(Column.getColumn("DspTotalSubTabs", "*"));
        selectQuery.addSelectColumn(Column.getColumn("DspScheduleCategorySubTabMapping", "*"));

        Criteria c = new Criteria(Column.getColumn("DspTotalSubTabs","SUB_TAB_ID"),Column.getColumn("DspScheduleCategorySubTabMapping","SUB_TAB_ID"),QueryConstants.EQUAL);
        Criteria moduleCriteria = new Criteria(Column.getColumn("DspScheduleCategorySubTabMapping","MODULE_ID"),getModuleID(),QueryConstants.EQUAL);

        Join J = new Join("DspTotalSubTabs","DspScheduleCategorySubTabMapping",c,1);

        selectQuery.addJoin(J);
        // The criteria repeats the join condition and ANDs it with the module filter, so only
        // sub-tabs mapped to getModuleID() come back.
        selectQuery.setCriteria(c.and(moduleCriteria));

        DataObject dataObj = DataAccess.get(selectQuery);
        // Only DspTotalSubTabs rows are read here; the mapping table's selected columns are not
        // used.
        Iterator<Row> rowIterator = dataObj.getRows("DspTotalSubTabs");

        while(rowIterator.hasNext()){
            Row row = rowIterator.next();
            CategoryTable cTable = new CategoryTable((String)row.get("SUB_TAB_DISPLAY_NAME"),row.get("SUB_TAB_ID"));
            categoryTables.add(cTable);
        }

        }catch(Exception ex){
            ex.printStackTrace();
        }

        return categoryTables;

    }

    public List<Category> getCategoryForSelectedReports(){
        return null;
    }

    public List<Category> getCategoryForAvailableReports(){
        return null;
    }


    @Override
    public Object createObject(Object serverId) throws Exception {

        // The argument is passed through unchanged, so its accepted types are whatever the
        // subclass's getNewReportCategories allows.
        List<Category> categories = getNewReportCategories(serverId);

        return categories;
    }

    @Override
    public Object getObject(Object serverObj) throws Exception {

        // serverObj must be a Server; any other type throws ClassCastException.
        Server server = (Server) serverObj;

        // These are the reports stored for this server and schedule, which the fresh tree is
        // matched against.
        List<Report> reportIdList = reportHandler.getSelectedReports(server.getServerId(),server.getDspScheduleId());
        /*
        * After getting the old selected report Id create category and reportGroup with CreateObject and compare report with old report to check whether it is selected previously or not
        */
        List<Category> categories = (List<Category>) getNewReportCategories(server.getServerId());

        for(Category category : categories){
            logger.info("category"+category.getCategoryId());
            for(ReportGroup reportGroup : category.getReportGroupList()){
                logger.info("reportgroup"+reportGroup.getReportGroupId());
                for(Report report : reportGroup.getReportList()){
                    logger.info("report"+report.getReportId());
                    // Matching uses Report.equals through contains and indexOf, so the first equal
                    // entry in the saved list is the one used.
                    if(reportIdList.contains(report)) {
                        logger.info("selectedreport"+ report.getReportId()+"time"+report.getTimePeriodId());
                        Report sourceReport = reportIdList.get(reportIdList.indexOf(report));
                        logger.info("selectedreportfromhandler" + sourceReport.getReportId()+ "time"+report.getTimePeriodId());
                        // setAll is called on the newly built report with the saved match as its
                        // argument. Reports with no saved match are left as built.
                        report.setAll(sourceReport);

                        logger.info("selectedreport"+ report.getReportId()+"time"+report.getTimePeriodId());
                    }
                }
            }
        }
        return categories;
    }


    @Override
    public Object deleteObject(Object schedule_id) throws Exception {
        return null;
    }

    @Override
    public Object saveObject(Object schedule_id) throws Exception {
        return null;
    }

    @Override
    public Object updateObject(Object schedule_id) throws Exception {
        return null;
    }

    @Override
    public void update(DataObject dataObject, Object object) throws Exception {

        Server server = (Server) object;
        for(Category category : server.getCategories()){
            for(ReportGroup reportGroup : category.getReportGroupList()){
                for(Report report : reportGroup.getReportList()){
                    if(report.isSelected()){
                        Row row = constructNewCategoryReportRow(report,dataObject);
                        row.set("SERVER_ID",server.getServerId());
                        dataObject.addRow(row);
                    }
                }
            }
        }

    }

    /**
     * REPORT_ID and TIME_PERIOD_ID are always set. The other columns are set only when their value
     * is positive or non-null. For example, days 0 and size 0 leave DAYS and SIZE unset on the
     * row.
     */
    protected Row constructNewCategoryReportRow(Report report,DataObject dobj){

        Row row = new Row("DspScheduleCategoryReport");
        row.set("REPORT_ID",report.getReportId());
        row.set("TIME_PERIOD_ID",report.getTimePeriodId());
        if(report.getDays() > 0)
            row.set("DAYS",report.getDays());

        if(report.getSize() > 0)
            row.set("SIZE",report.getSize());

        // Sublevel and permission are map-like objects; only their FOLDER_SUBLEVEL_ID and
        // ACCESSRIGHTS_ID entries are stored.
        if(report.getSublevel() != null)
            row.set("SUBLEVEL",report.getSublevel().get("FOLDER_SUBLEVEL_ID"));

        if(report.getPermission() != null)
            row.set("PERMISSION",report.getPermission().get("ACCESSRIGHTS_ID"));

        if(report.getMonitorType() > 0)
            row.set("MONITOR_TYPE",report.getMonitorType());

        return row;
    }
}
