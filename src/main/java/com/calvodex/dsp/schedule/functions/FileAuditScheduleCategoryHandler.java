/*
 * Builds the file-audit report tree for one server. For each sub-tab mapped to module 1, it reads
 * the DspFileAuditReportCategories rows as report groups. It then asks the file-audit
 * ReportHandler to create each group's report list from the server id, group id and user id. The
 * constructor fetches that ReportHandler from the factory; on failure it only prints the error,
 * leaving reportHandler null.
 */
package com.calvodex.dsp.schedule.functions;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.schedule.component.ReportHandlerFactory;
import com.calvodex.dsp.schedule.objects.params.CategoryObjectParams;
import com.calvodex.dsp.schedule.objects.reports.categories.Category;
import com.calvodex.dsp.schedule.objects.reports.categories.CategoryTable;
import com.calvodex.dsp.schedule.objects.reports.categories.Report;
import com.calvodex.dsp.schedule.objects.reports.categories.ReportGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class FileAuditScheduleCategoryHandler extends CategoryHandler {

    /**
     * getCategoryTables uses this value to filter DspScheduleCategorySubTabMapping on MODULE_ID.
     */
    private final long moduleId = 1L;

    public FileAuditScheduleCategoryHandler(){

        try {
            // A failure here is printed and swallowed, so reportHandler stays null and the
            // report-list step later throws NullPointerException.
            reportHandler = ReportHandlerFactory.getInstance("fileAudit");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected List<Category> getNewReportCategories(Object serverId) throws Exception{

        Long serverID = null;
        Long userID = null;

        // Three inputs are handled. A JSONObject supplies "serverId" and an optional "userID". A
        // Long is the server id, and the user is taken from the current credential. Null throws
        // NullPointerException and any other type throws Exception. For example, {"serverId":5}
        // gives serverID 5 and userID null.
        if (serverId == null) {
            throw new NullPointerException("ServerId is null");
        } else if (serverId instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) serverId;
            serverID = jsonObject.getLong("serverId");
            userID = jsonObject.has("userID") ? jsonObject.getLong("userID") : null;
        } else if (serverId instanceof Long) {
            serverID = (Long)serverId;
            // Without a current credential, userID stays null and is passed as null to the report
            // handler.
            Credential credential = AuthUtil.getUserCredential();
            if(credential != null)
                userID = credential.getUserId();
        } else {
            throw new Exception("Given object is not an jsonObject / Long");
        }

      List<Category> categories = new ArrayList<>();
      for(CategoryTable ct : getCategoryTables())
      {
          Category category = new Category();
          List<ReportGroup> reportGroupList = new ArrayList<>();

          category.setName(ct.getSubTabDisplayName());
          // The sub-tab id must be a Long, or the cast throws ClassCastException.
          category.setCategoryId(((Long)ct.getSubTabId()).toString());

          SelectQuery configuredServerQuery = new SelectQueryImpl(Table.getTable("DspFileAuditReportCategories"));
          configuredServerQuery.addSelectColumn(Column.getColumn(null, "*"));
          Criteria c=new Criteria(Column.getColumn("DspFileAuditReportCategories", "SUB_TAB_ID"), ct.getSubTabId(),QueryConstants.EQUAL);
          configuredServerQuery.setCriteria(c);

          // This runs one query per sub-tab, so the number of database calls grows with the number
          // of mapped sub-tabs.
          DataObject fsObj = CommonUtil.getPersistence().get(configuredServerQuery);

          Iterator rowIterator = fsObj.getRows("DspFileAuditReportCategories");

          while(rowIterator.hasNext()){
              Row reportGroupRow = (Row) rowIterator.next();

              ReportGroup reportGroup = new ReportGroup();

              reportGroup.setName((String) reportGroupRow.get("CATEGORY_NAME"));
              reportGroup.setReportGroupId((Long) reportGroupRow.get("CATEGORY_ID"));

              // The group's CATEGORY_ID is passed as read from the row. The same id, cast to Long,
              // is also stored as the group id just above.
              CategoryObjectParams categoryObjectParams = new CategoryObjectParams(serverID,reportGroupRow.get("CATEGORY_ID"),userID);

              // The report handler's result is cast unchecked to a list of reports for this group.
              reportGroup.setReportList((List<Report>) reportHandler.createObject(categoryObjectParams));

              reportGroupList.add(reportGroup);
          }

          category.setReportGroupList(reportGroupList);

          categories.add(category);
      }

          return categories;
    }

    @Override
    protected Long getModuleID() {
        return moduleId;
    }
}
