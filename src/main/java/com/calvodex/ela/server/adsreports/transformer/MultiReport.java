/*
 * Builds a summary table over several sub-reports. For each configured report id that the user has
 * enabled and may access, a fresh ELAReports copies the parent's time range and filters and is
 * queried for its hit count. Each row shows the report name and count, an optional comparison with
 * an earlier period, and optional action links. The export path walks the same ids in one call of
 * getNextList and produces name and count rows or CSV lines. It needs setReportDataSource and
 * setFileType first.
 */
package com.calvodex.ela.server.adsreports.transformer;

import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.export.itext.ExportDataList;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.reports.util.ComparisonRange;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ela.server.adsreports.ELAReports;
import com.calvodex.ela.server.adsreports.adapter.ELAReportsDataFetchAdapter;
import com.calvodex.ela.server.adsreports.export.handler.ExportHandler;
import com.calvodex.ela.server.adsreports.query.ReportsQueryBuilder;
import com.calvodex.ela.server.adsreports.query.ReportsQueryExecutor;
import com.calvodex.ela.server.adsreports.util.ELAReportsUtil;
import com.calvodex.ela.server.adsreports.util.ExportUtil;
import com.calvodex.itsf.common.delegation.info.RoleInfoUtil;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiReport extends ELAReportsDataFetchAdapter implements ExportDataList, ExportHandler {

  /**
   * One-shot flag for getNextList: after the first call every further call returns null.
   */
  private boolean isFilled = false;

  /**
   * To store the export params.
   */
  private JSONObject exportParams = new JSONObject();

  /**
   * Set by getExportData to the number of entries in the returned array.
   */
  private long totalCount = 0;

  /**
   * Dereferenced without a null check on the export path, so setReportDataSource must come first.
   */
  protected ELAReports elaReports;

  /**
   * Compared with "CSV" via equalsIgnoreCase, so it must be set before getNextList.
   */
  protected String fileType;

  @Override
  public JSONObject transform(Object queryResponse, Object reportsData)
      throws Exception {
    ELAReports reports = (ELAReports) reportsData;
    ADSResourceBundle i18n = reports.getI18n();
    JSONObject multi = new JSONObject();
    JSONObject data = new JSONObject();
    // The id and display name lists are read by the same index i, so the name list must be at
    // least as long as the id list.
    List<Long> reportIdList = reports.getMultiReportIds();
    List<String> displayNameList = reports.getMultiReportDisplayNames();
    JSONArray rows = new JSONArray();
    boolean isActionNeeded = false;
    // Reports in this list never get a view-report link.
    List<Long> adReportIds = ELAReportsUtil.getADReportIds();
    reports.setComplianceRedirectionURL(ELAReportsUtil.getComplianceURL(reports.getReportId()));
    // Counts the rows actually added and is reported as HITS, unlike MatrixView, which reports
    // document hits.
    int reportsCount=0;
    for (int i = 0; i < reportIdList.size(); i++) {
      JSONArray eachRow = new JSONArray();
      Long reportId = reportIdList.get(i);
      // Disabled reports, and below that reports the user may not access, are skipped without any
      // row.
      if(ELAReportsUtil.isReportEnabled(reports.getUserID(),reportId)) {
        ELAReports tempReport = new ELAReports(reportIdList.get(i));
        if (ELAReportsUtil.hasReportAccess(reports.getUserID(),reportId)) {
          reportsCount++;
          // The sub-report's own settings are replaced by the parent's time range, filters and
          // comparison options before counting.
          long count = copyDetailsAndGetCount(reports, tempReport);
          boolean isComparisionEnabled = tempReport.isComparisionEnabled();
          ComparisonRange comparisonRange = tempReport.getComparisonRange();
          // AUTO is resolved from the sub-report's time range, which at this point is the parent's
          // range.
          if (comparisonRange == ComparisonRange.AUTO) {
            comparisonRange = ComparisonRange
                .getComparisonRange(tempReport.getStartTime(), tempReport.getEndTime());
          }
          JSONObject field = new JSONObject();
          // A configured display name overrides the sub-report's own; either one is then looked up
          // as a resource key.
          String reportName = i18n.getString(
              displayNameList.get(i) != null ? displayNameList.get(i) : tempReport.getDisplayName());
          field.put("VALUE", reportName);
          // The compliance URL is filled with the sub-report's name, but it is left out for
          // dashboard requests, where FIELD is then replaced by the report id.
          if(reports.getComplianceRedirectionURL() != null){
            if(!reports.getISDashboardRequest()) {
              field.put("URL",reports.getComplianceRedirectionURL().replace("${COMP_REPORT_NAME}", tempReport.getReportName()));
            }
            field.put("CLASS","plain-link");
            field.put("FIELD",reportName);
          }
          if (reports.getISDashboardRequest()) {
            field.put("FIELD", tempReport.getReportId());
            field.put("CLASS", "plain-link");
          }
          eachRow.put(field);
          field = new JSONObject();
          JSONObject value = new JSONObject();
          value.put("isComponent", true);
          value.put("COUNT",count);
          field.put("VALUE", count);
          field.put("COMP_DATA",value);
          if (isComparisionEnabled) {
            // The window is shifted back by the comparison offset, which changes tempReport, so
            // the times formatted below describe the earlier period.
            tempReport.setStartTime(tempReport.getStartTime() - comparisonRange.getOffSetInMillis());
            tempReport.setEndTime(tempReport.getEndTime() - comparisonRange.getOffSetInMillis());
            long oldValue = getCountForReport(tempReport);
            // Comparison fields are added only when the earlier count is not negative; otherwise
            // COMP_DATA holds just the current count.
            if (oldValue >= 0) {
              value.put("COMPARISON_REPORT_ENABLED", Boolean.TRUE);
              value.put("OLD_VALUE", oldValue);
              value.put("HAS_INCREASED", count >= oldValue);
              Format format = new DecimalFormat("0.00");
              // With 15 now and 10 before, the result is (5 * 100.0 / 10) = "50.00". Both zero
              // gives "0.00". An earlier count of zero with a non-zero current count gives null,
              // so org.json leaves the key out.
              value.put("PERCENTAGE_CHANGE",count == 0 && oldValue == 0
                  ? format.format(0) : oldValue == 0 ?
                  null : format.format(((count - oldValue) * 100.0 / oldValue)));
              // The change is stored as a magnitude; its direction is in HAS_INCREASED, which is
              // also true when the counts are equal.
              value.put("VALUE_CHANGE",Math.abs(count - oldValue));
              SimpleDateFormat displayFormat = new SimpleDateFormat(DateFormatUtil.getDisplayDateformat());
              Date date = new Date(tempReport.getStartTime());

              value.put("COMPARISON_START_TIME", displayFormat.format(date));
              date = new Date(tempReport.getEndTime());

              value.put("COMPARISON_END_TIME", displayFormat.format(date));
            }

          }
          eachRow.put(field);

          // The action cell links to the sub-report itself or to its compliance page.
          if (reports.isRedirectionAllowed()) {
            field = new JSONObject();
            field.put("FIELD", tempReport.getReportId());
            field.put("VALUE", i18n.handleGetObject("ela.report.viewreport"));
            // The view link needs a visible report, access for the current session user and a
            // report outside the AD list, and is never given on embedded dashboard requests.
            if (tempReport.isVisible() && ELAReportsUtil.hasReportAccess(UserHandler.getUserId(), tempReport.getReportId()) && !adReportIds.contains(tempReport.getReportId()) && !reports.isEmbedDashboardRequest()) {
              if (reports.getISDashboardRequest()) {
                field.put("URL", "?url=emberapp#/adsfreports/" + tempReport.getReportId());
              }
              eachRow.put(field);
              isActionNeeded = true;
            }
            // This reuses the field object built above, so the compliance link carries the same
            // FIELD and VALUE text as the view link.
            if (reports.getComplianceRedirectionURL() !=null && RoleInfoUtil.hasAccessForAction(UserHandler.getUserId(), "VIEW_COMPLIANCE_REPORTS") && !reports.isEmbedDashboardRequest()) {
              field.put("URL",reports.getComplianceRedirectionURL().replace("${COMP_REPORT_NAME}",tempReport.getReportName()));
              eachRow.put(field);
              isActionNeeded = true;
            }
          }
          rows.put(eachRow);
        }
      }
    }
    data.put("ROWS", rows);
    JSONArray columns = new JSONArray();
    columns.put(i18n.handleGetObject("ela.common.table.reportname"));
    columns.put(i18n.handleGetObject("ela.common.table.count"));
    // COLUMNS holds a reference to the array, so the action header appended afterwards still shows
    // up in the table.
    data.put("COLUMNS", columns);
    if (isActionNeeded) {
      columns.put(i18n.handleGetObject("ela.common.table.action"));
    }
    multi.put("TABLE_DATA", data);
    multi.put("HITS",reportsCount);
    return multi;
  }

  /**
   * Copies the parent's time range, time zone, host and app ids, comparison settings, time and day
   * filters and session onto the single report, then counts it under those settings.
   */
  private long copyDetailsAndGetCount(ELAReports multiReport,
      ELAReports singleReport) throws JSONException, DataAccessException {
    singleReport.setStartTime(multiReport.getStartTime());
    singleReport.setEndTime(multiReport.getEndTime());
    singleReport.setTimeZone(multiReport.getTimeZone());
    singleReport.setHostIds(multiReport.getHostIds());
    singleReport.setAppIds(multiReport.getAppIds());
    singleReport.setComparisionEnabled(multiReport.isComparisionEnabled());
    singleReport.setComparisonRange(multiReport.getComparisonRange());
    singleReport.setTimeFilter(multiReport.getTimeFilter());
    singleReport.setDayFilter(multiReport.getDayFilter());
    singleReport.setSessionID(multiReport.getSessionID());
    return getCountForReport(singleReport);
  }

  /**
   * Only the total hit count of the response is used; the returned hits themselves are ignored.
   */
  private long getCountForReport(ELAReports reports) throws DataAccessException {
    return ReportsQueryExecutor
        .executeQueryWithScroll(ReportsQueryBuilder.getQuery(reports).toString(), null,
            reports.getStartTime(), reports.getEndTime(), 0, 10, reports.getSessionID(), true,
            reports.getDisplayName(),reports.getIndexType()).getHits().totalHits;
  }

  public JSONObject getExportParams() {
    return exportParams;
  }

  /**
   *{@inheritdoc}
   */
  @Override
  public void setExportParams(JSONObject exportParams) {
    this.exportParams = exportParams;
  }

  /**
   * {@inheritdoc}
   */
  public boolean isDataFillCompleted() {
    return isFilled;
  }

  /**
   * {@inheritdoc}
   */
  public void setDataFillCompleted() {
    this.isFilled = true;
  }

  /**
   * {@inheritdoc}
   */
  public long getTotalCount() {
    return totalCount;
  }

  /**
   * {@inheritdoc}
   */
  public void setTotalCount(long totalCount) {
    this.totalCount = totalCount;
  }

  /**
   * {@inheritdoc}
   */
  public JSONArray getNextList() throws Exception {
    if (isDataFillCompleted()) {
      return null;
    }
    setDataFillCompleted();
    return getExportData();
  }

  /**
   * Builds one export row per report with its count, as CSV lines when the file type is CSV.
   */
  private JSONArray getExportData() throws Exception {
    ADSResourceBundle i18n = elaReports.getI18n();
    List<Long> reportIdList = elaReports.getMultiReportIds();
    boolean isHeaderRequired = true;
    JSONArray data = new JSONArray();
    // Unlike transform, export ignores the display name list and looks up each sub-report's own
    // display name.
    for (long reportId : reportIdList) {
      if (!ELAReportsUtil.isReportEnabled(elaReports.getUserID(), reportId)
          || !ELAReportsUtil.hasReportAccess(elaReports.getUserID(), reportId)) {
        continue;
      }
      JSONObject row = new JSONObject();
      ELAReports tempReport = new ELAReports(reportId);
      long count = copyDetailsAndGetCount(elaReports, tempReport);
      row.put((String) i18n.handleGetObject("REPORTNAME"), i18n.handleGetObject(tempReport.getDisplayName()));
      row.put((String) i18n.handleGetObject("COUNT"), count);
      // For CSV, each row goes through ExportUtil, and only the first one asks for the header
      // line.
      if (fileType.equalsIgnoreCase("CSV")) {
        ExportUtil.getCSVDataFromData(data, row, getExportHeaders().optJSONObject("headers"), isHeaderRequired);
        isHeaderRequired = false;
      } else {
        data.put(row);
      }
    }
    setTotalCount(data.length());
    return data;
  }

  /**
   * {@inheritdoc}
   */
  @Override
  public void setReportDataSource(ELAReports elaReports) {
    this.elaReports = elaReports;
  }

  /**
   * {@inheritdoc}
   */
  @Override
  public JSONObject getExportHeaders() {
    JSONObject params = new JSONObject();
    JSONObject headers = new JSONObject();
    // The two header keys match the row keys built in getExportData, since both come from the same
    // resource lookups.
    headers.put("1", elaReports.getI18n().handleGetObject("REPORTNAME"));
    headers.put("2", elaReports.getI18n().handleGetObject("COUNT"));
    params.put("headers", headers);
    params.put("tableType", "linear");
    return params;
  }

  @Override
  public String getTitle() throws Exception {
    // Title is the parent report's display name.
    return ExportUtil.getDisplayName(elaReports);
  }

  @Override
  public void setFileType(String fileType) {
    this.fileType = fileType;
  }

}
